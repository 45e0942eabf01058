/*
 * Defines an application error that wraps a failed stream IOException as its cause and keeps the
 * name of the operation that failed.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

import java.io.IOException;

/**
 * Holder of the I/O error of file streams.
 */
public class FileStreamWrapper {

    public static class GeneralIOException extends ApplicationException {
        public final String operation;

        public GeneralIOException(String operation, IOException cause) {
            super(cause);
            this.operation = operation;
        }
    }
}
