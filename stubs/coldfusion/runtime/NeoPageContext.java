// Stand-in for the CFML page context (a JSP page context): finds url.x / form.x in the request's scopes, holds the
// page attributes, and gives the request and response; the other members do nothing.
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;

import java.util.Enumeration;

public class NeoPageContext extends PageContext {
    private final FusionContext context;
    private final Struct attributes = new Struct();

    public NeoPageContext(FusionContext context) {
        this.context = context;
    }

    /**
     * Unlike the JSP PageContext contract, which searches page, request, session and application
     * scopes in turn, this stub looks only at request attributes when a name has no url. or form.
     * prefix. Values stored through setAttribute are never found here.
     */
    public Object findAttribute(String name) {
        int dot = name.indexOf('.');
        String scope = (dot > 0) ? name.substring(0, dot) : "";
        String key = name.substring(dot + 1);
        if (scope.equalsIgnoreCase("url")) {
            LocalScope url = (LocalScope) context.hiddenScope.get("URL");
            return (url == null) ? null : url.get(key);
        }
        if (scope.equalsIgnoreCase("form")) {
            return (context.formScope == null) ? null : context.formScope.get(key);
        }
        return context.request.getAttribute(name);
    }

    public ServletRequest getRequest() {
        return context.request;
    }

    public ServletResponse getResponse() {
        return context.response;
    }

    public ServletContext getServletContext() {
        return context.request.getServletContext();
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) { }

    public void release() { }

    public HttpSession getSession() { return null; }

    public Object getPage() { return null; }

    public Exception getException() { return null; }

    public ServletConfig getServletConfig() { return null; }

    public void forward(String relativeUrlPath) { }

    public void include(String relativeUrlPath) { }

    public void include(String relativeUrlPath, boolean flush) { }

    public void handlePageException(Exception e) { }

    public void handlePageException(Throwable t) { }

    /**
     * This stub ignores every scoped set and get. In the JSP PageContext, PAGE_SCOPE reaches the
     * same attributes as the unscoped calls.
     */
    public void setAttribute(String name, Object value, int scope) { }

    public Object getAttribute(String name, int scope) { return null; }

    public void removeAttribute(String name) { }

    public void removeAttribute(String name, int scope) { }

    public int getAttributesScope(String name) { return 0; }

    public Enumeration<String> getAttributeNamesInScope(int scope) { return null; }

    public JspWriter getOut() { return null; }

    public ExpressionEvaluator getExpressionEvaluator() { return null; }

    public VariableResolver getVariableResolver() { return null; }

    public ELContext getELContext() { return null; }
}
