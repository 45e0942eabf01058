// Stand-in for the ColdFusion "mail" package bundle (mail spooler and mail tags): its activator registers a plain
// MailSpoolService whose start and stop do nothing.
package coldfusion.osgi.bundles.mail;

import coldfusion.server.MailSpoolService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        context.registerService(MailSpoolService.class.getName(), new MailSpoolService() {}, null);
    }

    public void stop(BundleContext context) {
    }
}
