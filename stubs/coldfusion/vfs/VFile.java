// Stand-in for the virtual file system (ram:// and s3:// files): never created here, since
// VFSFileFactory serves plain files only.
package coldfusion.vfs;

import java.io.File;

public class VFile extends File {

    public VFile(String path) {
        super(path);
    }

    public Object getFileObject() {
        return null;
    }

    public String getFriendlyName() {
        return getPath();
    }
}
