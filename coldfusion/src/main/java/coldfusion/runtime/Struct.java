package coldfusion.runtime;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * A CFML struct: a map with case-insensitive String keys; null values are allowed.
 */
public class Struct extends TreeMap<String, Object> {

    public Struct() {
        // Keys are case-insensitive: "Name" and "NAME" are one key, and the spelling put first is
        // kept.
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * For subclasses that need another key order, such as CaseSensitiveStruct.
     */
    protected Struct(Comparator<? super String> keyOrder) {
        super(keyOrder);
    }

    public Enumeration keys() {
        return Collections.enumeration(keySet());
    }
}
