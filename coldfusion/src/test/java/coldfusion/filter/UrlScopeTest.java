/*
 * Reads the URL scope that a FusionContext builds from the proxied request's query string,
 * covering repeated names, decoding and character set, script protection per scope and the query
 * string of an included page.
 */
package coldfusion.filter;

import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The URL scope from a query string. */
class UrlScopeTest {

    /**
     * The optional names choose which scopes get script protection; the URL scope is read from the
     * context's hidden scope map.
     */
    static UrlScope url(String query, String... scriptProtect) {
        ServiceFactory.setSecurityService(() -> { });
        Http h = new Http("GET", "/a.cfm", query, null);
        return (UrlScope) new FusionContext(h.request(), h.response(), scriptProtect).hiddenScope.get("URL");
    }

    @Test
    void repeatedNamesAreJoined() {
        // Repeated "a" values are joined with a comma, "+" decodes to a space, the lookup of "B"
        // ignores case and "c=" gives an empty string.
        UrlScope u = url("a=1&b=x+y&a=2&c=");
        assertEquals("1,2", u.get("a"));
        assertEquals("x y", u.get("B"));
        assertEquals("", u.get("c"));
        assertTrue(u.isFilled("a"));
        assertFalse(u.isFilled("d"));
    }

    @Test
    void charsetChange() {
        // The bytes are decoded as UTF-8 by default, so %C3%A9 becomes é.
        UrlScope u = url("name=%C3%A9t%C3%A9");
        assertEquals("\u00e9t\u00e9", u.get("name"));
        // Re-decoding as ISO-8859-1 turns each byte into its own character, so é becomes the two
        // characters Ã and ©.
        u.setEncoding("ISO-8859-1");
        assertEquals("\u00c3\u00a9t\u00c3\u00a9", u.get("name"));
        UrlScope.UnsupportedCharacterEncodingException e = assertThrows(UrlScope.UnsupportedCharacterEncodingException.class,
                () -> u.setEncoding("no-such-charset"));
        assertEquals("no-such-charset", e.charset);
    }

    @Test
    void scriptProtection() {
        String q = "q=%3Cscript%3Ealert(1)%3C/script%3E&r=%3C%20META%20x";
        // A script tag is replaced by InvalidTag, and "< META" with a space after "<" is caught as
        // well.
        assertEquals("<InvalidTag>alert(1)</script>", url(q, "URL").get("q"));
        assertEquals("<InvalidTag x", url(q, "URL").get("r"));
        // Protection for FORM only leaves the URL scope untouched.
        assertEquals("<script>alert(1)</script>", url(q, "FORM").get("q"));
    }

    @Test
    void includedPageHasItsOwnQueryString() {
        ServiceFactory.setSecurityService(() -> { });
        Http h = new Http("GET", "/a.cfm", "x=outer", null);
        // The include query string attribute takes the place of the outer query string.
        h.attributes.put("jakarta.servlet.include.query_string", "x=inner");
        assertEquals("inner", ((UrlScope) new FusionContext(h.request(), h.response()).hiddenScope.get("URL")).get("x"));
    }
}
