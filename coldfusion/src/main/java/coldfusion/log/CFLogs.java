/*
 * Three shared loggers, writing to server, application and usagedata logs once Logger has a
 * folder.
 */
package coldfusion.log;

public class CFLogs {
    public static final Logger SERVER_LOG = Logger.getLogger("coldfusion.server", "server");
    public static final Logger APPLICATION_LOG = Logger.getLogger("coldfusion.application", "application");
    public static final Logger USAGEDATA_LOG = Logger.getLogger("coldfusion.usagedata", "usagedata");
}
