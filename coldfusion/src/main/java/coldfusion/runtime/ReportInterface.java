package coldfusion.runtime;

/**
 * A report handler of the report engine.
 */
public interface ReportInterface {

    /**
     * This is declared to throw Throwable, so callers must handle any kind of failure.
     */
    void runReport(TemplateProxy report, NeoPageContext pageContext) throws Throwable;
}
