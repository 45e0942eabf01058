/*
 * Marker type for the "OrmSearch" slot, separate from "Orm".
 */
package coldfusion.server;

public interface ORMSearchService extends Service {
}
