// Stand-in for the RAM file system configuration of the virtual file system: no size limit is set.
package coldfusion.vfs;

import org.apache.commons.vfs2.FileSystemOptions;

public class ApplicationRamFileSystemConfigBuilder {
    private static final ApplicationRamFileSystemConfigBuilder INSTANCE = new ApplicationRamFileSystemConfigBuilder();

    public static ApplicationRamFileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    public int getMaxSize(FileSystemOptions options) {
        return Integer.MAX_VALUE;
    }
}
