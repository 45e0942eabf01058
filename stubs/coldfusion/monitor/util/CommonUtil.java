// Stand-in for the server monitor's helpers: no null-parameter support, so no URL key stands for null.
package coldfusion.monitor.util;

public class CommonUtil {

    public static boolean checkNullKey(String key) {
        return false;
    }
}
