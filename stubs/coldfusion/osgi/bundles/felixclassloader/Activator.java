// Stand-in for the ColdFusion "felixclassloader" package bundle (the class loader over the packages' bundles that
// CFService hands to BootstrapClassLoader at every start): its activator registers a plain FelixClassloader.
package coldfusion.osgi.bundles.felixclassloader;

import coldfusion.bootstrap.FelixClassloader;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        context.registerService(FelixClassloader.class.getName(), new FelixClassloader() {}, null);
    }

    public void stop(BundleContext context) {
    }
}
