package coldfusion.server;

import coldfusion.centralconfig.client.CentralConfigClientUtil;

import java.io.File;
import java.util.UUID;

/**
 * Base of the services that keep their settings in a file under lib. store(true) writes the file and pushes it to
 * the Central Config Server; store(false) only writes it, which is what CentralConfigClientUtil.delayStore does
 * after settings were pulled from the server.
 */
public abstract class ServiceBase implements Service {
    /**
     * One random id per class load, so it differs after every restart.
     */
    public static String serverId = UUID.randomUUID().toString();

    /** Writes the settings to the service's file and returns that file. */
    protected abstract File storeSettings() throws ServiceException;

    /**
     * The settings file is always written first; a failed push is rethrown with the file name, and
     * the local write stays.
     */
    public void store(boolean pushToCCS) throws ServiceException {
        File file = storeSettings();
        if (pushToCCS) {
            try {
                CentralConfigClientUtil.pushToCCS(file);
            } catch (Exception e) {
                throw new ServiceException(file.getName(), e);
            }
        }
    }
}
