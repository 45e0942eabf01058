package coldfusion.runtime;

/**
 * Thrown when a request runs past its time limit. The argument names what was running (may be null).
 */
public class RequestTimedOutException extends NeoException {

    public RequestTimedOutException(String what) {
        // null gives the bare sentence. Otherwise ": " and the name follow it.
        super(what == null ? "The request has exceeded the allowable time limit." : "The request has exceeded the allowable time limit: " + what);
    }
}
