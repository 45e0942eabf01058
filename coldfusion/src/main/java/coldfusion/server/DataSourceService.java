package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceService extends Service {
    /**
     * This form takes the caching controls directly (cacheType, cacheAge, useQueryCache, isCached,
     * collectStats) and has no data-source argument.
     */
    coldfusion.sql.Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, int cacheType, int cacheAge, boolean useQueryCache, boolean isCached, boolean collectStats, Struct column_types) throws SQLException;

    /**
     * These three overloads differ only in the data-source argument's type. String and
     * DataSourceDef are both narrower than Object, so a bare null there is ambiguous and will not
     * compile; cast it.
     */
    coldfusion.sql.Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, String cfusion_ds, Struct column_types) throws SQLException;

    coldfusion.sql.Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, DataSourceDef ds, Struct column_types) throws SQLException;

    coldfusion.sql.Table executeQuery(Connection conn, String query, ParameterList params, Integer returnType, Integer returnTypeDim, Integer maxRows, int[] paramTypes, Object ds, Struct column_types) throws SQLException;

    /**
     * Here types comes before returnType, unlike executeQuery, and the cache settings are passed
     * directly.
     */
    coldfusion.sql.Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer returnType, Integer returnTypeDim, int[] paramTypes, int cacheType, int cacheAge, boolean useQueryCache, boolean isCached, Struct column_types) throws SQLException;

    /**
     * In this and the next two overloads the two Integers are maxRows and flags, not returnType
     * and returnTypeDim. Swapped arguments still compile. A bare null for the data source is
     * ambiguous here too.
     */
    coldfusion.sql.Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[]paramTypes, String cfusion_ds, Struct column_types) throws SQLException;

    coldfusion.sql.Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[]paramTypes, DataSourceDef dataSourceDef, Struct column_types) throws SQLException;

    coldfusion.sql.Table executeCall(Connection conn, String query, ParameterList params, int[] types, Integer maxRows, Integer flags, int[]paramTypes, Object ds, Struct column_types) throws SQLException;

    Map getDatasources();

    Map getDrivers();

    List getNames();

    Map getDefaults();

    void setDefaults(Map defaults);

    Number getMaxQueryCount();

    void setMaxQueryCount(Number maxQueryCount);

    String encryptPassword(String input);

    String checkAllowedFileExtensions(String extensions);

    boolean verifyDatasource(String datasource) throws SQLException;

    DataSource getDatasource(String datasource) throws SQLException;

    String getDbdir();

    //QueryCache methods
    Object getCachedQuery(QueryDetails qDetails, String currentUser, Long expiration);

    void setCachedQuery(QueryDetails qDetails, int cacheType, CachedQuery result, Long expiration, boolean cachedAfter, String currentUser, String qKey, Long minDate);

    void removeCachedQuery(QueryDetails qDetails, String currentUser, String queryKey);

    /**
     * Identifies the cached entry by raw query text, data source name and parameters instead of a
     * QueryDetails.
     */
    void removeCachedQuery(String query, String dsn, Array parameters, String currentUser);

    void purgeQueryCache();

    void purgeQueryCache(boolean removeAllCachedQueries);

    List getCachedQueries();

    /**
     * Disables a Connection from the database List in the Instance
     * @param DataSource_name DataSource Name of the database
     * @return Boolean Value (True) Datasource Disabled
     * @return Boolean Value (False) Datasource not Disabled
     */
    public boolean disableConnection(String DataSource_name);

    /**
     * Removes a Database Datasource from Database List
     * @param dsn Datasource ID to identify the database
     */
    public void removeDatasource(String dsn) throws SQLException;

    /**
     * Re-encrypts datasource passwords using a new key for migration
     */
    public Map reEncryptPasswordForMigration(Map heldCF, String oldEncryptKey, String newEncryptKey, int oldKeyLength, int newKeyLength) throws Exception;

    /**
     * Checks if a datasource exists by name
     * @param datasourceName The name of the datasource to check
     * @return true if datasource exists, false otherwise
     */
    public boolean datasourceExists(final String datasourceName);

    /**
     * Returns a Map with the details of SMDatasources
     * @return Map containing datasource details
     */
    public Map getSMDatasources();

    /**
     * Validates blocked properties for a datasource
     * @param dataSourceName The name of the datasource to validate
     * @throws SQLException if validation fails
     */
    public void validateBlockedProperties(final String dataSourceName) throws SQLException;
}
