/*
 * Lifecycle base type: start and stop both default to empty bodies.
 */
package coldfusion.server;

public interface Service {
    default void start() throws ServiceException {}

    default void stop() throws ServiceException {}
}
