package coldfusion.log;

import coldfusion.server.Service;
import coldfusion.server.ServiceException;

import java.io.File;

/**
 * Sends the server's logs (CFLogs) to files in the log folder: server.log, application.log, ...
 * The log settings file (neo-logging.xml) is kept for the administrator; it is not read here.
 */
public class LogService implements Service {
    private final File logDir;

    public LogService(File neoLoggingXml, String logDir) {
        this.logDir = new File(logDir);
    }

    public void start() throws ServiceException {
        // An existing folder is used as it is. Start fails only when the folder is missing and
        // cannot be created, and then every logger stays on stderr.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            throw new ServiceException("The log folder " + logDir + " could not be created.");
        }
        // From this point on, log lines go to files in this folder.
        Logger.configure(logDir);
    }

    public void stop() {
        // log files are opened per line, so there is nothing to close; the last lines of a stop still reach the files
    }
}
