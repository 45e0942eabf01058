package coldfusion.server;

import java.util.regex.Pattern;

/**
 * The security service: sandboxes, secure profile, and the cross-site-scripting protection of request values.
 */
public interface SecurityService extends Service {

    /**
     * Only the opening is matched, case-insensitively and with optional spaces after '<': "<
     * SCRIPT" is caught, "</script" is not.
     */
    Pattern XSS_TAGS = Pattern.compile("<\\s*(object|embed|script|applet|meta)", Pattern.CASE_INSENSITIVE);

    void loadSecureProfileHelper();

    /** Turns the opening of object, embed, script, applet and meta tags into {@code <InvalidTag}. */
    default String crossSiteProtectString(String s) {
        return (s == null) ? null : XSS_TAGS.matcher(s).replaceAll("<InvalidTag");
    }
}
