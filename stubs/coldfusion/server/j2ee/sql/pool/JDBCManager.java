// Stand-in for the JDBC connection pools: there are no pools to clear.
package coldfusion.server.j2ee.sql.pool;

public class JDBCManager {
    private static final JDBCManager INSTANCE = new JDBCManager();

    public static JDBCManager getInstance() {
        return INSTANCE;
    }

    public void clearPools() {
    }
}
