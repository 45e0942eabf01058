// Stand-in for the app-server detection of the bootstrap: no known app server (type and version 0).
package coldfusion.bootstrap;

public class AppServerUtils {
    public static int getAppServerType() {
        return 0;
    }

    public static int getAppServerVersion() {
        return 0;
    }
}
