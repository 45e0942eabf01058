/*
 * Marker type for the "Sqs" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface SQSService extends Service {
}
