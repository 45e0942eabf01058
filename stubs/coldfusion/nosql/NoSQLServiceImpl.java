// Stand-in for the NoSQL data-source service: keeps its config and starts without doing anything.
package coldfusion.nosql;

import coldfusion.server.Service;

import java.io.File;

public class NoSQLServiceImpl implements Service {
    private final File config;
    private final String rootDir;

    public NoSQLServiceImpl(File config, String rootDir) {
        this.config = config;
        this.rootDir = rootDir;
    }
}
