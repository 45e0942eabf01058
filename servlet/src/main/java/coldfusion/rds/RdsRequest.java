package coldfusion.rds;

/**
 * An RDS request: its meta strings are the command and its arguments (for ModulesServlet: 0 command, 1 packages,
 * 2 version).
 */
public class RdsRequest {
    private final String[] meta;

    public RdsRequest(String... meta) {
        this.meta = meta;
    }

    /**
     * An index past the end or a null entry gives "", never null.
     */
    public String getMetaString(int index) {
        return index < meta.length && meta[index] != null ? meta[index] : "";
    }
}
