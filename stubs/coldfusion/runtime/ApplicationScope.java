// Stand-in for the CFML application scope: only the settings of the application, the defaults.
package coldfusion.runtime;

public class ApplicationScope {
    public ApplicationSettings getApplicationSettings() {
        return new ApplicationSettings();
    }
}
