/*
 * Reads os.name once at class load, lowercased; a missing property fails both tests.
 */
package coldfusion.server;

public class SystemInfo {
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isAIX() {
        return OS.startsWith("aix");
    }
}
