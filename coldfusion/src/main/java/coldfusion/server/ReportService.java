package coldfusion.server;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ReportInterface;

/**
 * The report engine (a module): runs .cfr reports.
 */
public interface ReportService {

    ReportInterface createReportHandler(NeoPageContext pageContext);
}
