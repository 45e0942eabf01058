// Stand-in for the ColdFusion "pdf" package bundle (the PDF engine): its activator registers a plain PDFService.
package coldfusion.osgi.bundles.pdf;

import coldfusion.osgi.services.PDFService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        context.registerService(PDFService.class.getName(), new PDFService() {}, null);
    }

    public void stop(BundleContext context) {
    }
}
