package coldfusion.server;

import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract of a store module (e.g. s3): the files it serves are VFiles of that store.
 */
public interface StoreService {
    /** The store services by scheme, e.g. "s3". */
    Map<String, StoreService> STORES = Collections.synchronizedMap(new HashMap<String, StoreService>());

    /**
     * A second register for the same scheme replaces the first. The map is synchronized per call
     * only.
     */
    static void register(String scheme, StoreService service) {
        STORES.put(scheme, service);
    }

    boolean isInstanceOfS3FileObject(Object fileObject);

    void copyFile(File source, VFile destination) throws IOException;
}
