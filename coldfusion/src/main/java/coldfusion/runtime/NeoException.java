package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of all ColdFusion exceptions. Unchecked, so CFML errors pass through code without throws clauses.
 */
public class NeoException extends RuntimeException {

    public NeoException() {
        super();
    }

    public NeoException(String message) {
        super(message);
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    /** With no message given: the class name and its public fields, e.g. "InvalidReturnFormatException returnFormat=xml". */
    public String getMessage() {
        String message = super.getMessage();
        // A cause-only constructor sets the cause's toString() as the message. The field list
        // therefore appears only when there is neither a message nor a cause.
        if (message != null) {
            return message;
        }
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        // getFields includes inherited public fields, and static ones are skipped below.
        for (Field f : getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    sb.append(' ').append(f.getName()).append('=').append(f.get(this));
                } catch (IllegalAccessException e) {
                }
            }
        }
        return sb.toString();
    }
}
