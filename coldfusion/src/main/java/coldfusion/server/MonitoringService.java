package coldfusion.server;

/**
 * Service with one setter for a standalone flag, beside start/stop.
 */
public interface MonitoringService extends Service {
    void setStandaloneCF(boolean standalone);
}
