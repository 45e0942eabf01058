/*
 * Marker type for the "JaxRs" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface JaxRsService extends Service {
}
