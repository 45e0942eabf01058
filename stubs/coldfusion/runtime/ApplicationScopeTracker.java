// Stand-in for the tracker of running applications (started by Application.cfc): a map from name to scope.
package coldfusion.runtime;

public class ApplicationScopeTracker {
    private static final Struct scopes = new Struct();

    public static synchronized ApplicationScope getApplicationScope(String name) {
        return (name == null) ? null : (ApplicationScope) scopes.get(name);
    }

    public static synchronized void setApplicationScope(String name, ApplicationScope scope) {
        scopes.put(name, scope);
    }
}
