package coldfusion.util;

/**
 * Matching of MIME types against accept tokens.
 */
public class MimeTypeUtils {

    /**
     * True when the token accepts the type: the same type, "type/*" for any subtype, or "*" + "/*" for any type.
     * Case is ignored, and so are parameters such as "; charset=...".
     */
    public static boolean canAccept(String acceptToken, String mimeType) {
        // A null token or type never matches.
        if (acceptToken == null || mimeType == null) {
            return false;
        }
        String token = base(acceptToken);
        String type = base(mimeType);
        if (token.equals("*/*") || token.equals(type)) {
            return true;
        }
        return token.endsWith("/*") && type.startsWith(token.substring(0, token.length() - 1));
    }

    private static String base(String s) {
        int semi = s.indexOf(';');
        return (semi >= 0 ? s.substring(0, semi) : s).trim().toLowerCase();
    }
}
