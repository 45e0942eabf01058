/*
 * Form-encodes text as UTF-8, so a space becomes + and é becomes %C3%A9.
 */
package coldfusion.util;

import java.nio.charset.StandardCharsets;

public class URLEncoder {
    public static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
