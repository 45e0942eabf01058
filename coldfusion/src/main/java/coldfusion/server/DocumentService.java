/*
 * Marker type for the ServiceFactory slot keyed "Document"; no methods.
 */
package coldfusion.server;

public interface DocumentService extends Service {
}
