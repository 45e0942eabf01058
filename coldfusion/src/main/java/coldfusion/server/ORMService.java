package coldfusion.server;

/**
 * Adds an init step separate from Service's start and stop.
 */
public interface ORMService extends Service {
    void init();
}
