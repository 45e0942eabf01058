/*
 * Marker type for the "Metrics" slot; CFServer registers an anonymous one.
 */
package coldfusion.server;

public interface MetricsService extends Service {
}
