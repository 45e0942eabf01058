/*
 * Marker type for the "Solr" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface SolrService extends Service {
}
