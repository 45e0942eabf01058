/*
 * Carries one request's state and binds it to the serving thread through a ThreadLocal, so static
 * code such as FormScope.getFormScope and getApplicationSettings reaches it with getCurrent. The
 * constructor must bind the context before it builds the form scope, because getFormScope reads it
 * back through getCurrent. The page context is built last, once the URL and form scopes exist. A
 * context stays bound until another one is constructed on the same thread.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The state of one request as it goes down the filter chain; bound to the thread that serves it.
 */
public class FusionContext {

    /**
     * One context per thread; getCurrent returns null on a thread where no context has been
     * constructed.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public NeoPageContext pageContext;
    public ServletRequest request;
    public ServletResponse response;
    public Struct hiddenScope = new Struct();
    public FormScope formScope;
    public String applicationName;
    public List scriptProtect = new ArrayList();
    public SecureTable secureTable;

    private String pagePath;
    private boolean useMappings;
    private boolean remoteCfcCall;
    private boolean hasNullParamInURL;

    /**
     * Sets up a request and binds it to this thread: the URL scope from its query string (values of the scopes
     * named in scriptProtect, e.g. "URL", are protected), the form scope from a posted form, and its page context.
     */
    public FusionContext(HttpServletRequest request, HttpServletResponse response, String... scriptProtect) {
        this.request = request;
        this.response = response;
        this.scriptProtect.addAll(Arrays.asList(scriptProtect));
        UrlScope url = new UrlScope();
        hiddenScope.put("URL", url);
        current.set(this);
        url.fillUrl(request);
        formScope = FormScope.getFormScope();
        pageContext = new NeoPageContext(this);
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    public static ApplicationSettings getApplicationSettings() {
        FusionContext context = getCurrent();
        // Null when no context is bound or no application scope is tracked under the name;
        // applicationName has no setter here and starts as null.
        ApplicationScope scope = (context == null) ? null : ApplicationScopeTracker.getApplicationScope(context.getApplicationName());
        return (scope == null) ? null : scope.getApplicationSettings();
    }

    public HttpServletRequest getRequest() {
        // Casts the stored request, so it throws ClassCastException if the public field holds a
        // non-HTTP request.
        return (HttpServletRequest) request;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getPagePath() {
        // Computed on the first call and cached; e.g. servlet path /app/index.cfm with path info
        // /x resolves /app/index.cfm/x, and the servlet container may return null for it.
        if (pagePath == null) {
            HttpServletRequest req = getRequest();
            String uri = req.getServletPath();
            if (req.getPathInfo() != null) {
                uri = uri + req.getPathInfo();
            }
            pagePath = getRealPath(uri);
        }
        return pagePath;
    }

    public String getRealPath(String uri) {
        return request.getServletContext().getRealPath(uri);
    }

    public List getScriptProtect() {
        return scriptProtect;
    }

    /**
     * Returns the previous value, which lets a caller put it back after a nested step.
     */
    public boolean setUseMappings(boolean useMappings) {
        boolean old = this.useMappings;
        this.useMappings = useMappings;
        return old;
    }

    public void setRemoteCfcCall(boolean remoteCfcCall) {
        this.remoteCfcCall = remoteCfcCall;
    }

    public boolean isAJaxCall() {
        // The header is compared ignoring case, and a missing header gives false.
        return "XMLHttpRequest".equalsIgnoreCase(getRequest().getHeader("X-Requested-With"));
    }

    public void setHasNullParamInURL(boolean hasNullParamInURL) {
        this.hasNullParamInURL = hasNullParamInURL;
    }

    public SecureTable getSecureTable() {
        return secureTable;
    }

    /** The logged-in user of the request (cflogin). */
    public static class SecureTable {
        private final String userName;

        public SecureTable(String userName) {
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }
    }
}
