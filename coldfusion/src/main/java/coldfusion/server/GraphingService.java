/*
 * Type of the ServiceFactory slot keyed "NewGraphing"; no extra methods.
 */
package coldfusion.server;

public interface GraphingService extends Service {
}
