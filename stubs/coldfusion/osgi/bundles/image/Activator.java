// Stand-in for the ColdFusion "image" package bundle (the imaging engine): its activator registers a plain ImageService.
package coldfusion.osgi.bundles.image;

import coldfusion.osgi.services.ImageService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        context.registerService(ImageService.class.getName(), new ImageService() {}, null);
    }

    public void stop(BundleContext context) {
    }
}
