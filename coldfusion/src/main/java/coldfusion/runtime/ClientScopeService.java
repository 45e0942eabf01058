/*
 * Adds nothing to Service; it only names a Service subtype.
 */
package coldfusion.runtime;

import coldfusion.server.Service;

public interface ClientScopeService extends Service {
}
