/*
 * Groups the errors of the file operations as nested ApplicationException subclasses. Each one
 * carries, in public final fields, the paths, operation or action names a handler needs to build
 * its message. The two that take an IOException pass it to the superclass as the cause, so the
 * underlying failure stays reachable. The others have no cause and rely on their fields alone.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

import java.io.IOException;

/**
 * Holder of the errors of the file tag (the operations themselves are in FileUtils).
 */
public class FileTag {

    public static class SourceEqualsDestinationException extends ApplicationException {
        public final String source;

        public SourceEqualsDestinationException(String source) {
            this.source = source;
        }
    }

    public static class InvalidSourceException extends ApplicationException {
        public final String source;

        public InvalidSourceException(String source) {
            this.source = source;
        }
    }

    public static class MultipleFileOperationException extends ApplicationException {
        public final String operation;
        public final String source;
        public final String destination;

        /**
         * Used when an operation has both a source and a destination. The IOException becomes the
         * cause, and operation, source and destination are kept for the message.
         */
        public MultipleFileOperationException(String operation, IOException cause, String source, String destination) {
            super(cause);
            this.operation = operation;
            this.source = source;
            this.destination = destination;
        }
    }

    public static class DirFileIsReadOnlyException extends ApplicationException {
        public final String path;
        public final String action;
        public final String which;

        /**
         * All three strings are stored exactly as the caller passes them, with no checks and no
         * change.
         */
        public DirFileIsReadOnlyException(String path, String action, String which) {
            this.path = path;
            this.action = action;
            this.which = which;
        }
    }

    public static class SingleFileOperationException extends ApplicationException {
        public final String operation;
        public final String file;

        /**
         * The single-path counterpart of MultipleFileOperationException: one file, the operation
         * name and the cause.
         */
        public SingleFileOperationException(String operation, IOException cause, String file) {
            super(cause);
            this.operation = operation;
            this.file = file;
        }
    }
}
