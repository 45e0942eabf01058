// Stand-in for the cloud service configurations service: reads nothing and starts without doing anything.
package coldfusion.cloud.config;

import coldfusion.server.ServiceException;

import java.io.File;

public class CloudConfigService {
    public CloudConfigService(File config) {
    }

    public void start() throws ServiceException {
    }
}
