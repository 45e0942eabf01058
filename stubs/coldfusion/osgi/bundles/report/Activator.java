// Stand-in for the ColdFusion "report" package bundle (the report engine): its activator registers the report
// engine stand-in coldfusion.report.ReportServiceImpl, which the bundle carries, as the ReportService.
package coldfusion.osgi.bundles.report;

import coldfusion.report.ReportServiceImpl;
import coldfusion.server.ReportService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        context.registerService(ReportService.class.getName(), new ReportServiceImpl(), null);
    }

    public void stop(BundleContext context) {
    }
}
