// Stand-in for the CFML application scope: only the settings of the application.
package coldfusion.runtime;

public class ApplicationScope {
    private final ApplicationSettings settings;

    public ApplicationScope(ApplicationSettings settings) {
        this.settings = settings;
    }

    public ApplicationSettings getApplicationSettings() {
        return settings;
    }
}
