// Stand-in for the CFML compiler: it owns no executor, so shutting it down does nothing.
package coldfusion.compiler;

public class NeoTranslator {
    public static void shutDownExecutorService() {
    }
}
