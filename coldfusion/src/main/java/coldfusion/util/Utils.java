package coldfusion.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Small request, path and charset helpers.
 */
public class Utils {

    public static String stripCRLF(String s) {
        // Removes every CR and LF anywhere in the string, not only at the ends. Null passes
        // through as null.
        return (s == null) ? null : s.replace("\r", "").replace("\n", "");
    }

    /** The query string of the request; inside an include, the query string of the included page. */
    public static String getQueryString(HttpServletRequest request) {
        // The container sets this attribute during a RequestDispatcher include. There,
        // getQueryString() would still give the outer request's query.
        String qs = (String) request.getAttribute("jakarta.servlet.include.query_string");
        return (qs != null) ? qs : request.getQueryString();
    }

    /** Throws an unchecked UnsupportedCharsetException (or IllegalCharsetNameException) for an unknown charset. */
    public static void checkEncoding(String charset) {
        if (!Charset.isSupported(charset)) {
            throw new UnsupportedCharsetException(charset);
        }
    }

    public static String getTempDir(PageContext pageContext) {
        // The page context is not read. Every caller gets the JVM's java.io.tmpdir.
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * An absolute path is kept; a relative one is taken from the folder of the current page
     * (when relativeToPage and there is a page), else from the working folder.
     */
    public static String getFileFullPath(String path, PageContext pageContext, boolean relativeToPage) {
        File file = new File(path);
        if (file.isAbsolute()) {
            // getPath keeps the path as given, so . and .. segments are not resolved.
            return file.getPath();
        }
        if (relativeToPage && pageContext != null) {
            HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
            // getRealPath returns null when the content is not on the file system. new File(null)
            // then throws NullPointerException.
            String page = pageContext.getServletContext().getRealPath(req.getServletPath());
            // For example, page /site/a.cfm with path data/x.txt gives <real folder of
            // /site>/data/x.txt.
            return new File(new File(page).getParentFile(), path).getPath();
        }
        // Resolved against the JVM's user.dir, not the web root.
        return file.getAbsolutePath();
    }
}
