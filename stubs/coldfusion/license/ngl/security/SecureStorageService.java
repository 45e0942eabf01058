// Stand-in for the licensing secure storage: reads nothing and starts without doing anything.
package coldfusion.license.ngl.security;

import coldfusion.server.ServiceException;

import java.io.File;

public class SecureStorageService {
    public SecureStorageService(File store) {
    }

    public void setBackup(boolean backup) {
    }

    public void start() throws ServiceException {
    }
}
