package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date value (date part is what counts).
 */
public class OleDate extends Date {

    /**
     * time is in milliseconds since the epoch, as for java.util.Date.
     */
    public OleDate(long time) {
        super(time);
    }
}
