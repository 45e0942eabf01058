/*
 * Service that hands out a ProxyFactory through getCorbaProxyFactory.
 */
package coldfusion.server;

import coldfusion.runtime.ProxyFactory;

public interface CorbaService extends Service {
    ProxyFactory getCorbaProxyFactory();
}
