package coldfusion.util;

/**
 * Query-string parsing.
 */
public class HTMLTools {

    /**
     * Splits a query string into name -> String[] of values (in order). %XX becomes the char of that byte
     * (ISO-8859-1, so the caller can re-decode in the real charset) and + becomes a space.
     */
    public static FastHashtable parseQueryString(String qs) {
        FastHashtable result = new FastHashtable();
        for (String pair : qs.split("&")) {
            // Empty pairs, as from "a=1&&b=2", are skipped.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            // A pair without '=' gets the empty string as its value.
            String value = (eq < 0) ? "" : decode(pair.substring(eq + 1));
            // A repeated name appends in order: "a=1&a=2" gives {"1", "2"}.
            String[] old = (String[]) result.get(name);
            String[] values;
            if (old == null) {
                values = new String[] { value };
            } else {
                values = new String[old.length + 1];
                System.arraycopy(old, 0, values, 0, old.length);
                values[old.length] = value;
            }
            result.put(name, values);
        }
        return result;
    }

    private static String decode(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                sb.append(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                // "%41" gives 4 * 16 + 1 = 65, the char 'A'.
                sb.append((char) (hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2))));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
