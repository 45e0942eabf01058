// Stand-in for the SQL Executive (data sources, drivers, query cache): no data source is configured, so every
// query call refuses and every listing is empty.
package coldfusion.sql;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class Executive implements DataSourceService {
    private Map defaults = new HashMap();
    private Number maxQueryCount = 100;

    /**
     * This stub ignores the drivers and data-source files, whereas ColdFusion loads its drivers
     * and data sources from them. Every listing below is a new empty collection.
     */
    public Executive(File driversXml, File datasourceXml, String rootDir) {
    }

    private static SQLException noDatasources() {
        return new SQLException("No data sources are configured on this server.");
    }

    public Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, int cacheType, int cacheAge, boolean useQueryCache, boolean isCached, boolean collectStats, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, String cfusion_ds, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, DataSourceDef ds, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, Object ds, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer returnType, Integer returnTypeDim, int[] paramTypes, int cacheType, int cacheAge, boolean useQueryCache, boolean isCached, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[] paramTypes, String cfusion_ds, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[] paramTypes, DataSourceDef dataSourceDef, Struct column_types) throws SQLException { throw noDatasources(); }

    public Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[] paramTypes, Object ds, Struct column_types) throws SQLException { throw noDatasources(); }

    public Map getDatasources() { return new HashMap(); }

    public Map getDrivers() { return new HashMap(); }

    public List getNames() { return new ArrayList(); }

    public Map getDefaults() { return defaults; }

    public void setDefaults(Map defaults) { this.defaults = defaults; }

    public Number getMaxQueryCount() { return maxQueryCount; }

    public void setMaxQueryCount(Number maxQueryCount) { this.maxQueryCount = maxQueryCount; }

    /**
     * This stub returns passwords as given, with no encryption, whereas ColdFusion stores
     * data-source passwords encrypted. reEncryptPasswordForMigration likewise returns the held map
     * untouched.
     */
    public String encryptPassword(String input) { return input; }

    public String checkAllowedFileExtensions(String extensions) { return extensions; }

    public boolean verifyDatasource(String datasource) throws SQLException { throw noDatasources(); }

    public DataSource getDatasource(String datasource) throws SQLException { throw noDatasources(); }

    public String getDbdir() { return null; }

    /**
     * This stub's query cache keeps nothing: a lookup always gives null, and every set, remove and
     * purge call is ignored.
     */
    public Object getCachedQuery(QueryDetails qDetails, String currentUser, Long expiration) { return null; }

    public void setCachedQuery(QueryDetails qDetails, int cacheType, CachedQuery result, Long expiration, boolean cachedAfter, String currentUser, String qKey, Long minDate) { }

    public void removeCachedQuery(QueryDetails qDetails, String currentUser, String queryKey) { }

    public void removeCachedQuery(String query, String dsn, Array parameters, String currentUser) { }

    public void purgeQueryCache() { }

    public void purgeQueryCache(boolean removeAllCachedQueries) { }

    public List getCachedQueries() { return new ArrayList(); }

    public boolean disableConnection(String DataSource_name) { return false; }

    public void removeDatasource(String dsn) throws SQLException { throw noDatasources(); }

    public Map reEncryptPasswordForMigration(Map heldCF, String oldEncryptKey, String newEncryptKey, int oldKeyLength, int newKeyLength) throws Exception { return heldCF; }

    public boolean datasourceExists(final String datasourceName) { return false; }

    public Map getSMDatasources() { return new HashMap(); }

    public void validateBlockedProperties(final String dataSourceName) throws SQLException { }
}
