// Stand-in for the option factory of the virtual file system: there are no RAM file system options.
package coldfusion.vfs;

import coldfusion.runtime.ApplicationException;

import org.apache.commons.vfs2.FileSystemOptions;

public class VFSFileSystemOptionFactory {

    public static FileSystemOptions getRAMFileSystemOptions() {
        return null;
    }

    public static class ApplicationInMemoryLimitException extends ApplicationException {
        public final int limitMB;

        public ApplicationInMemoryLimitException(int limitMB) {
            this.limitMB = limitMB;
        }
    }
}
