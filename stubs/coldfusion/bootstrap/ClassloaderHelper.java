// Stand-in for the bootstrap class-loader helper: turns comma-separated folders into their jar URLs.
package coldfusion.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ClassloaderHelper {
    private static final ClassloaderHelper INSTANCE = new ClassloaderHelper();

    public static ClassloaderHelper getInstance() {
        return INSTANCE;
    }

    public URL[] getURLs(String commaDirs) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String dir : commaDirs.split(",")) {
            File[] jars = new File(dir).listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
