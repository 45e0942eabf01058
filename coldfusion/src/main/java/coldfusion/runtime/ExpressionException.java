package coldfusion.runtime;

/**
 * An error while evaluating an expression (bad value, bad cast, bad charset).
 */
public class ExpressionException extends NeoException {

    public ExpressionException() {
        super();
    }

    /**
     * Cast and JSONUtils throw this for values and JSON text they cannot use.
     */
    public ExpressionException(String message) {
        super(message);
    }
}
