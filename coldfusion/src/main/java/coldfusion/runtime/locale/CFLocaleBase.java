package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * Holder of the locale errors the file operations use.
 */
public class CFLocaleBase {

    public static class InvalidDateTimeException extends ApplicationException {
        /**
         * With no messages entry, getMessage lists this field as value=<text>, since no message is
         * set.
         */
        public final String value;

        public InvalidDateTimeException(String value) {
            this.value = value;
        }
    }
}
