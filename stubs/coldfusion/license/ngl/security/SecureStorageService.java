// Stand-in for the licensing secure storage: keeps its file and starts without doing anything.
package coldfusion.license.ngl.security;

import coldfusion.server.ServiceException;

import java.io.File;

public class SecureStorageService {
    private final File store;
    private boolean backup;

    public SecureStorageService(File store) {
        this.store = store;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void start() throws ServiceException {
    }
}
