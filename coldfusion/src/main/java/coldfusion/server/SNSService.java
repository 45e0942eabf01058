/*
 * Marker type for the "Sns" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface SNSService extends Service {
}
