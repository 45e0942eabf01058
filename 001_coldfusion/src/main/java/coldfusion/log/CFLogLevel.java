package coldfusion.log;

public class CFLogLevel {
    /** The Felix framework log level, "0" (none) to "4" (debug); the property felix.log.level overrides it. */
    public static String getFelixLogLevel() {
        return System.getProperty("felix.log.level", "1");
    }
}
