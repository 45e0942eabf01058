/*
 * Supplies an HTML encoder that escapes six markup characters and passes every other character
 * through unchanged.
 */
package coldfusion.runtime;

/**
 * The base of compiled CFML pages; here only the built-in function the server core uses.
 */
public class CFPage {

    /**
     * Null gives an empty string; e.g. a<b/"c becomes a&lt;b&#x2f;&quot;c.
     */
    public static String EncodeForHTML(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#x27;"); break;
                case '/': sb.append("&#x2f;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
