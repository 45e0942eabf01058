/*
 * Reports Docker by checking whether the file /.dockerenv exists.
 */
package coldfusion.license;

import java.io.File;

public class SystemInfo {
    public static boolean isRunningInsideDocker() {
        return new File("/.dockerenv").exists();
    }
}
