/*
 * Marker type for the "Scheduler" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface SchedulerService extends Service {
}
