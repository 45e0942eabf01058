// Stand-in for the bootstrap class loader: a plain URLClassLoader over the server's own loader.
package coldfusion.bootstrap;

import java.net.URL;
import java.net.URLClassLoader;

public class BootstrapClassLoader extends URLClassLoader {
    private static final BootstrapClassLoader INSTANCE = new BootstrapClassLoader();

    private BootstrapClassLoader() {
        super(new URL[0], BootstrapClassLoader.class.getClassLoader());
    }

    public static BootstrapClassLoader instance() {
        return INSTANCE;
    }

    public static void setFelixClassloader(FelixClassloader loader) {
    }
}
