package coldfusion.runtime;

/**
 * A .cfr report that cannot be loaded.
 */
public class MalformedReportException extends ApplicationException {
    /**
     * With no cause and no messages entry, NeoException.getMessage lists this field as
     * path=<value>.
     */
    public String path;

    public MalformedReportException(String path, Throwable cause) {
        super(cause);
        this.path = path;
    }
}
