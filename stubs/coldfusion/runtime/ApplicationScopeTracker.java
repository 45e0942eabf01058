// Stand-in for the tracker of running applications (started by Application.cfc): none runs here.
package coldfusion.runtime;

public class ApplicationScopeTracker {
    public static ApplicationScope getApplicationScope(String name) {
        return null;
    }
}
