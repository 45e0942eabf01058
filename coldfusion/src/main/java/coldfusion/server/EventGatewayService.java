/*
 * Registered under the key "EventProcessor"; declares nothing beyond Service.
 */
package coldfusion.server;

public interface EventGatewayService extends Service {
}
