package coldfusion.util;

import java.util.Hashtable;

/**
 * A Hashtable; keys() and elements() walk the entries in the same order.
 */
public class FastHashtable extends Hashtable<Object, Object> {
}
