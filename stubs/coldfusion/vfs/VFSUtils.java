// Stand-in for the RAM-disk accounting of the virtual file system: no application has a RAM disk.
package coldfusion.vfs;

public class VFSUtils {

    public static boolean isVFSEnabled(String applicationName) {
        return false;
    }

    public static long getUsedSize(String applicationName) {
        return 0;
    }
}
