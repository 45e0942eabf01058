// Stand-in for the cloud vendor credentials service: reads nothing and starts without doing anything.
package coldfusion.cloud;

import coldfusion.server.ServiceException;

import java.io.File;

public class VendorCredentialService {
    public VendorCredentialService(File config) {
    }

    public void start() throws ServiceException {
    }
}
