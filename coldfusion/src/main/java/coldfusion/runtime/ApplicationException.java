package coldfusion.runtime;

import coldfusion.util.RB;

import java.util.Locale;

/**
 * Base of the errors a CF application sees. Its text comes from the messages file under the key
 * "<SimpleClassName>.message" (and ".detail"); with no such key NeoException's message stands for it.
 */
public class ApplicationException extends NeoException {
    /**
     * Holds the cached text, which is filled on the first getMessage call.
     */
    protected String msg;
    protected Locale locale = Locale.getDefault();

    public ApplicationException() {
        super();
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public String getString(Object ctx, String key, Locale locale) {
        // ctx may be a Class or an instance. A subclass uses its own simple name, for example
        // "MalformedReportException.message".
        Class<?> c = ctx instanceof Class ? (Class<?>) ctx : ctx.getClass();
        String fullKey = c.getSimpleName() + "." + key;
        String s = RB.getString(c, fullKey);
        // A result equal to the key means there is no entry, and it is reported as null.
        return fullKey.equals(s) ? null : s;
    }

    public String getMessage() {
        // The text is looked up once. With no messages entry, NeoException's message is used and
        // kept instead.
        if (msg == null) {
            msg = getString(this, "message", locale);
            if (msg == null) {
                msg = super.getMessage();
            }
        }
        return msg;
    }

    public String getDetail() {
        String d = getString(this, "detail", locale);
        // A missing detail entry gives "" rather than null.
        return d == null ? "" : d;
    }
}
