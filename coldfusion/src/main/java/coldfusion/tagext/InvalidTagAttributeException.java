package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/**
 * A tag attribute holds a value the tag cannot use.
 */
public class InvalidTagAttributeException extends ApplicationException {
    /**
     * The tag, attribute and rejected value are set once at construction and read directly.
     */
    public final String tag;
    public final String attribute;
    public final String value;

    public InvalidTagAttributeException(String tag, String attribute, String value) {
        this.tag = tag;
        this.attribute = attribute;
        this.value = value;
    }
}
