// Stand-in for the cloud vendor credentials service: keeps its config file and starts without doing anything.
package coldfusion.cloud;

import coldfusion.server.ServiceException;

import java.io.File;

public class VendorCredentialService {
    private final File config;

    public VendorCredentialService(File config) {
        this.config = config;
    }

    public void start() throws ServiceException {
    }
}
