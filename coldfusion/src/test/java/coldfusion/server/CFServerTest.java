/*
 * Runs the server program from a fresh copy of the build's cf folder for each test. The first test
 * starts it in a separate JVM and checks that the licence gate stops it with exit code 3. The
 * others call the same startup steps in-process in a fixed order: logger, runtime, bundle list and
 * then Felix or package loading. They check the deployed services, the bundle files and the state
 * after stop. Felix is static, so each test stops it if it is still active and clears it.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

// The server program started from a server root (the template and the package folders the build lays out
// under <build folder>/cf), stopped, and a package activated on demand.
class CFServerTest {
    @TempDir
    File dir;

    // a fresh copy of <build folder>/cf: cfusion (the server root), bundles and repository
    private File newRoot() throws Exception {
        // The build folder is the parent of the folder or jar the test classes load from, and cf
        // sits inside it.
        Path cf = Path.of(CFServerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("cf");
        // Files.walk visits a directory before its contents, so each target folder exists before
        // its files are copied in.
        try (Stream<Path> files = Files.walk(cf)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(cf.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return new File(dir, "cfusion");
    }

    private Process startServer(File root) throws IOException {
        // The child JVM uses the same Java and classpath as the test, and its output goes to files
        // so that it can be read after exit.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                CFServer.class.getName(), root.getPath())
                .redirectOutput(new File(dir, "out.txt")).redirectError(new File(dir, "err.txt")).start();
    }

    private static String read(File f) throws IOException {
        // A file that was never written reads as "".
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    /**
     * Returns null when the file or the key is missing.
     */
    private static String prop(File f, String key) throws IOException {
        Properties p = new Properties();
        if (f.exists()) {
            try (Reader r = new FileReader(f)) {
                p.load(r);
            }
        }
        return p.getProperty(key);
    }

    @Test
    void eulaGateStopsAFreshRoot() throws Exception {
        File root = newRoot();
        Process server = startServer(root);
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        // Exit code 3 and the EULA message naming root/bin come from a root whose licence has not
        // been accepted.
        assertEquals(3, server.exitValue());
        String message = RB.getString(CFService.class, "CFService.eula.accept", root.getPath() + "/bin");
        assertTrue(read(new File(dir, "err.txt")).contains(message), read(new File(dir, "err.txt")));
        assertTrue(read(new File(root, "logs/server.log")).contains("\"Fatal\""));
        // The gate stops the server before it writes a status file.
        assertFalse(new File(root, "lib/serverstatus.properties").exists());
    }

    // the steps after the gate, called directly: installed packages deployed, queued ones picked up, then stop
    @Test
    void loadsInstalledAndQueuedPackagesThenStops() throws Throwable {
        File root = newRoot();
        File lib = new File(root, "lib");
        // Two packages are marked installed and one is queued for installation, so the test can
        // check both paths.
        Files.writeString(new File(lib, "installedBundles.txt").toPath(), "packages=image:2025.0.0,report:2025.0.0\n");
        Files.writeString(new File(lib, "toInstallBundles.txt").toPath(), "packages=mail:2025.0.0\n");
        CFServer server = new CFServer(root.getPath());
        CFService.setupLogger();
        server.setupRuntime();
        FelixUtil.loadCFBundles(CFService.getLibPath(), true);
        CFService.loadingServicesAtStartup = true;
        try {
            server.loadPackageInTopologicalOrder();
            String log = read(new File(root, "logs/server.log"));
            assertNotNull(ServiceFactory.getReportService(), log);
            assertNotNull(ServiceFactory.getMailSpoolService(), log);
            // Checks the log for the absence of a felixclassloader initialisation failure.
            assertFalse(log.contains(RB.getString(CFService.class, "CFService.server.initfailed", "felixclassloader", "")), log);
            // caching is not listed, and the log says it was not deployed.
            assertTrue(log.contains(RB.getString(CFService.class, "CFService.notdeployed", "caching")), log);
            // the queued package is now installed and the queue is empty
            assertTrue(prop(new File(lib, "installedBundles.txt"), "packages").contains("mail:2025.0.0"));
            assertEquals("", prop(new File(lib, "toInstallBundles.txt"), "packages"));

            server.stop();
            // Stopping records "stopped", removes the report service and leaves Felix RESOLVED
            // rather than ACTIVE.
            assertEquals("stopped", prop(new File(lib, "serverstatus.properties"), "status"));
            assertNull(ServiceFactory.getReportService());
            assertEquals(Bundle.RESOLVED, CFService.felix.getState());
        } finally {
            CFService.loadingServicesAtStartup = false;
            // Felix is stopped only if it is still running, and it is always cleared so that the
            // next test starts its own container.
            if (CFService.felix.getState() == Bundle.ACTIVE) {
                CFService.felix.stop();
            }
            CFService.felix = null;
        }
    }

    @Test
    void packageOnDemandThenStop() throws Throwable {
        File root = newRoot();
        CFServer server = new CFServer(root.getPath());
        CFService.setupLogger();
        server.setupRuntime();
        FelixUtil.loadCFBundles(CFService.getLibPath(), true);
        CFService.startFelixContainer(CFService.getLibPath());
        try {
            // The report package is not installed at first, so the next call has to deploy it.
            assertFalse(prop(new File(root, "lib/installedBundles.txt"), "packages").contains("report"));
            // with Felix running, setupReportService deploys the bundle; its activator's service lands in ServiceFactory
            CFService.setupReportService(null);
            ReportService report = ServiceFactory.getReportService();
            assertNotNull(report);
            // The service's class comes from a bundle class loader, not from the test classpath.
            assertInstanceOf(BundleReference.class, report.getClass().getClassLoader());
            assertTrue(prop(new File(root, "lib/installedBundles.txt"), "packages").contains("report:2025.0.0"));

            server.stop();
            assertEquals("stopped", prop(new File(root, "lib/serverstatus.properties"), "status"));
            assertNull(ServiceFactory.getReportService());
            // Stopping also removes the runtime service.
            assertFalse(ServiceFactory.isRuntimeServiceInitialized());
            assertEquals(Bundle.RESOLVED, CFService.felix.getState());
        } finally {
            if (CFService.felix.getState() == Bundle.ACTIVE) {
                CFService.felix.stop();
            }
            CFService.felix = null;
        }
    }
}
