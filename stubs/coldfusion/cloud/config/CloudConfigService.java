// Stand-in for the cloud service configurations service: keeps its config file and starts without doing anything.
package coldfusion.cloud.config;

import coldfusion.server.ServiceException;

import java.io.File;

public class CloudConfigService {
    private final File config;

    public CloudConfigService(File config) {
        this.config = config;
    }

    public void start() throws ServiceException {
    }
}
