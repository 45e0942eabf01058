package coldfusion.runtime;

import java.util.ArrayList;

/**
 * A CFML array (0-based from Java).
 */
public class Array extends ArrayList<Object> {
}
