// Stand-in for the NoSQL data-source service: reads nothing and starts without doing anything.
package coldfusion.nosql;

import coldfusion.server.Service;

import java.io.File;

public class NoSQLServiceImpl implements Service {
    public NoSQLServiceImpl(File config, String rootDir) {
    }
}
