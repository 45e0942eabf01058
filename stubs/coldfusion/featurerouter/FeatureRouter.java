// Stand-in for the feature router: the archive/deploy service it creates is a plain no-op service.
package coldfusion.featurerouter;

import coldfusion.server.ArchiveDeployService;

import java.io.File;

public class FeatureRouter {
    private static final FeatureRouter INSTANCE = new FeatureRouter();

    public static FeatureRouter getInstance() {
        return INSTANCE;
    }

    public ArchiveDeployService createArchiveDeployService(File config, String rootDir) {
        return new ArchiveDeployService() {};
    }
}
