/*
 * Command-line entry point that builds a CFService over an absolute root path, starts it,
 * registers stop as a JVM shutdown hook, then parks the main thread for good. Its two setup hooks
 * put the runtime and metrics services into ServiceFactory.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.util.RB;

import java.io.File;

/**
 * The server program: java coldfusion.server.CFServer &lt;server root folder&gt;.
 * Starts every service of CFService and stops them when the process is asked to end.
 */
public class CFServer extends CFService {
    public CFServer(String rootPath) {
        super(rootPath);
    }

    public void setupRuntime() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "runtime"));
        RuntimeServiceImpl runtime = new RuntimeServiceImpl(getRoot());
        // Registered only after start returns, so isRuntimeServiceInitialized stays false if start
        // throws.
        runtime.start();
        ServiceFactory.setRuntimeService(runtime);
    }

    public void setupMetrics() throws Exception {
        // An anonymous MetricsService that keeps Service's empty start and stop.
        ServiceFactory.setMetricsService(new MetricsService() {});
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java coldfusion.server.CFServer <server root folder>");
            // Exit code 2 marks a usage error; exit code 1 below marks a failed start.
            System.exit(2);
        }
        CFServer server = new CFServer(new File(args[0]).getAbsolutePath());
        try {
            server.start();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        // The hook is added only after a successful start, so a failed start never runs stop.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(RB.getString(server, "CFService.server.start") + " (log: " + getPath() + "logs" + File.separator + "server.log)");
        // A thread can never finish while it is joining itself, so main waits here until the JVM
        // ends, which runs the hook above.
        Thread.currentThread().join();
    }
}
