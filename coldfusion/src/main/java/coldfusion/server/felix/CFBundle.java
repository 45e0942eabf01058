/*
 * Immutable catalogue data with a single mutable installed flag, read through plain getters.
 */
package coldfusion.server.felix;

import java.util.Collections;
import java.util.List;

/**
 * One entry of the package catalogue (bundlesdependency.json): a package name at one version.
 * getVersions() holds that version; ModulesServlet.listAllBundlesByName joins the entries of one name.
 */
public class CFBundle {
    private final String name;
    private final String currentVersion;
    private final String description;
    private final String category;
    private final boolean lambdaSupport;
    private final int minimumCoreServerUpdateRequired;
    private final List<DependentBundle> dependentBundles;
    /**
     * The only non-final field; it stays false until setInstalled is called.
     */
    private boolean installed;

    public CFBundle(String name, String currentVersion, String description, String category, boolean lambdaSupport,
            int minimumCoreServerUpdateRequired, List<DependentBundle> dependentBundles) {
        this.name = name;
        this.currentVersion = currentVersion;
        this.description = description;
        this.category = category;
        this.lambdaSupport = lambdaSupport;
        this.minimumCoreServerUpdateRequired = minimumCoreServerUpdateRequired;
        this.dependentBundles = dependentBundles;
    }

    public String getName() {
        return name;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Returns a new unmodifiable one-element list on each call, so callers cannot add versions to
     * it.
     */
    public List<String> getVersions() {
        return Collections.singletonList(currentVersion);
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isLambdaSupport() {
        return lambdaSupport;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the constructor's list itself rather than a copy, so changes through either
     * reference show in both, and a null list comes back as null.
     */
    public List<DependentBundle> getDependentBundles() {
        return dependentBundles;
    }

    /**
     * A plain int stored as given; the constructor makes no range check.
     */
    public int getMinimumCoreServerUpdateRequired() {
        return minimumCoreServerUpdateRequired;
    }
}
