package coldfusion.log;

/**
 * Supplies the level that startFelixContainer stores under felix.log.level when it builds the
 * container.
 */
public class CFLogLevel {
    /** The Felix framework log level, "0" (none) to "4" (debug): "1", errors only. */
    public static String getFelixLogLevel() {
        return "1";
    }
}
