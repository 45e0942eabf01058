/*
 * Service adding registerServices to the inherited start/stop lifecycle.
 */
package coldfusion.server;

public interface WatchService extends Service {
    void registerServices();
}
