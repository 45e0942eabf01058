/*
 * Marker type for the "ServiceBus" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface ServiceBusService extends Service {
}
