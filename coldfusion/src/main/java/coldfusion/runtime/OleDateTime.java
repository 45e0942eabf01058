package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date-time value.
 */
public class OleDateTime extends Date {

    /**
     * time is in milliseconds since the epoch, as for java.util.Date.
     */
    public OleDateTime(long time) {
        super(time);
    }
}
