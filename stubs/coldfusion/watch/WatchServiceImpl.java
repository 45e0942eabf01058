// Stand-in for the file-watch service: a plain no-op service.
package coldfusion.watch;

import coldfusion.server.WatchService;

import java.io.File;

public class WatchServiceImpl implements WatchService {
    public WatchServiceImpl(File config, String libDir) {
    }

    public void registerServices() {
    }
}
