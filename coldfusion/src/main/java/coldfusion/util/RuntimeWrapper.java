package coldfusion.util;

/**
 * Carries a checked exception through code that has no throws clause.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(Throwable cause) {
        // The checked exception is kept as the cause, so a caller can unwrap it with getCause().
        super(cause);
    }
}
