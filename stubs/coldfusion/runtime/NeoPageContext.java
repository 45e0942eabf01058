// Stand-in for the CFML page context: finds url.x / form.x in the request's scopes, and the request and response.
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

public class NeoPageContext {
    private final FusionContext context;

    public NeoPageContext(FusionContext context) {
        this.context = context;
    }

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
}
