/*
 * Marker type for a ServiceFactory slot; adds nothing to Service.
 */
package coldfusion.server;

public interface ArchiveDeployService extends Service {
}
