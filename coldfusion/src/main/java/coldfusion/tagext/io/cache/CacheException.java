/*
 * A cache error that has no message or cause of its own.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

public class CacheException extends ApplicationException {
    public CacheException() {
        super();
    }
}
