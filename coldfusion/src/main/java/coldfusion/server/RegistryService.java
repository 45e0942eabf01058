/*
 * Marker type for the "Registry" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface RegistryService extends Service {
}
