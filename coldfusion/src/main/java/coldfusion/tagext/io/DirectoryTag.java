package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * Holder of the errors of the directory tag (the operations themselves are in FileUtils).
 */
public class DirectoryTag {

    /**
     * Thrown for a type other than dir, file or all, compared trimmed and ignoring case.
     */
    public static class InvalidTypeAttributeException extends ApplicationException {
        public final String type;

        public InvalidTypeAttributeException(String type) {
            this.type = type;
        }
    }
}
