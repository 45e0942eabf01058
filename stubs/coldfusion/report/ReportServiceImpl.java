// Stand-in for the report engine module: runs a .cfr by calling its "report" method with the request's
// arguments and writes the result as the HTML page.
package coldfusion.report;

import coldfusion.filter.FilterUtils;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ReportInterface;
import coldfusion.server.ReportService;

public class ReportServiceImpl implements ReportService {

    public ReportInterface createReportHandler(NeoPageContext pageContext) {
        return (report, pc) -> {
            Object body = report.invoke("report", FilterUtils.GetArgumentCollection(FusionContext.getCurrent()), pc);
            pc.getResponse().setContentType("text/html");
            pc.getResponse().getWriter().print(Cast._String(body));
        };
    }
}
