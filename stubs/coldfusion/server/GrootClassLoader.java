// Stand-in for the API Manager (Groot) class loader: a URLClassLoader over the given jars (used only with -Dapim.home).
package coldfusion.server;

import java.net.URL;
import java.net.URLClassLoader;

public class GrootClassLoader extends URLClassLoader {
    public GrootClassLoader(URL[] urls, ClassLoader parent, ClassLoader cfLoader) {
        super(urls, parent);
    }
}
