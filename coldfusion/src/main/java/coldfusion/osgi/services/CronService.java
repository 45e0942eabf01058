/*
 * Declares start and stop, each allowed to throw any Exception.
 */
package coldfusion.osgi.services;

public interface CronService {
    void start() throws Exception;

    void stop() throws Exception;
}
