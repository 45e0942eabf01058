/*
 * Builds a request and a response as dynamic proxies whose handlers switch on the method name and
 * read or write this object's fields. Tests set headers, attributes or the body, hand request()
 * and response() to a FusionContext and afterwards read the output, content type and redirect
 * captured here. Any method that is not handled returns null.
 */
package coldfusion.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A hand-written request and response (java.lang.reflect.Proxy) for one call; the web root is /www. */
class Http {
    /**
     * Backs both getAttribute and setAttribute, so attributes set by the code under test can be
     * checked afterwards.
     */
    final Map<String, Object> attributes = new HashMap<>();
    final Map<String, String> headers = new HashMap<>();
    final String method, servletPath, query, body;
    String contentType, responseType, redirect;
    final StringWriter out = new StringWriter();

    Http(String method, String servletPath, String query, String body) {
        this.method = method;
        this.servletPath = servletPath;
        this.query = query;
        this.body = body;
        // A body is only sent as a form post, so giving one also sets the form content type.
        if (body != null) contentType = "application/x-www-form-urlencoded";
    }

    HttpServletRequest request() {
        // getRealPath maps a path under /www, for example "/Calc.cfc" to "/www/Calc.cfc"; every
        // other context call returns null.
        ServletContext sc = proxy(ServletContext.class, (name, a) -> name.equals("getRealPath") ? "/www" + a[0] : null);
        // With no body the stream is empty, and isFinished reports true once no bytes are left.
        ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream sin = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        return proxy(HttpServletRequest.class, (name, a) -> switch (name) {
            case "getMethod" -> method;
            case "getServletPath" -> servletPath;
            case "getQueryString" -> query;
            case "getContentType" -> contentType;
            case "getInputStream" -> sin;
            case "getAttribute" -> attributes.get(a[0]);
            // put's previous value is returned to the proxy and ignored, as setAttribute returns
            // nothing.
            case "setAttribute" -> attributes.put((String) a[0], a[1]);
            case "getHeader" -> headers.get(a[0]);
            // Only reports whether the name appears with "=" in the query string: "method=add"
            // makes getParameter("method") return "", never the value itself.
            case "getParameter" -> query != null && query.contains(a[0] + "=") ? "" : null;
            case "getServletContext" -> sc;
            case "getScheme" -> "http";
            case "getServerName" -> "127.0.0.1";
            // The host, port and context path give the base of the redirect URL that the explorer
            // test expects.
            case "getServerPort" -> 8500;
            case "getContextPath" -> "";
            default -> null;
        });
    }

    HttpServletResponse response() {
        // The PrintWriter writes straight into the StringWriter, so out shows what was written as
        // soon as the filter returns.
        PrintWriter writer = new PrintWriter(out, true);
        return proxy(HttpServletResponse.class, (name, a) -> switch (name) {
            case "getWriter" -> writer;
            // URLs pass through unchanged, so the captured redirect is exactly the one the filter
            // built.
            case "encodeRedirectURL" -> a[0];
            case "sendRedirect" -> redirect = (String) a[0];
            case "setContentType" -> responseType = (String) a[0];
            default -> null;
        });
    }

    interface Handler { Object call(String name, Object[] args); }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler h) {
        // Each call, including toString or hashCode, goes to the handler by method name alone,
        // whatever its parameter types.
        return (T) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> h.call(m.getName(), a));
    }
}
