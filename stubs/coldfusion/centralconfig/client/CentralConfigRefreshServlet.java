// Stand-in for the CCS refresh servlet: reloading the modules' settings only counts the calls.
package coldfusion.centralconfig.client;

public class CentralConfigRefreshServlet {
    public static int reloads;

    public static void reloadAllModules() {
        reloads++;
    }
}
