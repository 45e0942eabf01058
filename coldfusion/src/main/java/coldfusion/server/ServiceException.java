/*
 * Checked error for service lifecycle and storage failures; the two-argument form keeps the cause.
 */
package coldfusion.server;

public class ServiceException extends Exception {
    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
