package coldfusion.runtime;

import java.util.Comparator;

/**
 * A struct whose keys keep their case and are compared with it.
 */
public class CaseSensitiveStruct extends Struct {

    public CaseSensitiveStruct() {
        // Natural String order compares case, so "a" and "A" are separate keys.
        super(Comparator.naturalOrder());
    }
}
