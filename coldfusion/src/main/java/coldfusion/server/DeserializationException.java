/*
 * Unchecked error carrying only a message, so callers need no throws clause.
 */
package coldfusion.server;

public class DeserializationException extends RuntimeException {
    public DeserializationException(String message) {
        super(message);
    }
}
