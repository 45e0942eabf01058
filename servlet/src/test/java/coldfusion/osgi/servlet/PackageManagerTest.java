/*
 * Each cfpm command runs against a server root built fresh in a JUnit temporary folder. The test
 * then checks the effects in the lib text files, in the JSON that ModulesServlet returns and in
 * the services that Felix registers. freshRoot lays out lib and loads the package catalogue from
 * the build's repository before every test. Tests that need a running server call startServer.
 * stopServer then clears the static state of CFService, ServiceFactory and ModulesServlet, which
 * all tests share, so no Felix instance, watch service or standalone flag carries into the next
 * test.
 */
package coldfusion.osgi.servlet;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.Version;
import coldfusion.osgi.services.PDFService;
import coldfusion.rds.RdsRequest;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.scan.CodeScanServer;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UpdateUtil;
import coldfusion.server.felix.FelixUtil;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

// The cfpm commands on a fresh server root whose package repository is the one the build lays out (cf/repository)
class PackageManagerTest {
    /**
     * Found once for the whole class and only read from; the update test copies it before changing
     * anything.
     */
    static File repository;
    @TempDir
    File tmp;
    /**
     * root is tmp/cfusion and lib is its lib folder; install copies bundle jars to tmp/bundles,
     * next to root, as the install test checks.
     */
    File root, lib;

    @BeforeAll
    static void locateRepository() throws Exception {
        // The code source of CFService is the folder of the compiled classes; toURI turns its URL
        // into a file path.
        File classes = new File(CFService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        repository = new File(classes.getParentFile(), "cf/repository");
        // Fails every test up front when the build has not laid out the repository, rather than
        // letting each test fail later with a less clear error.
        assertTrue(new File(repository, "pdf-2025.0.0.jar").exists());
    }

    @BeforeEach
    void freshRoot() throws Exception {
        root = new File(tmp, "cfusion");
        lib = new File(root, "lib");
        lib.mkdirs();
        // Lists the packages the in-process Felix exports to the bundles that startServer loads.
        write("exportpackages.txt", "coldfusion.osgi.services\ncoldfusion.server\n");
        // An empty install queue, so each test sees only what its own commands queue.
        write("toInstallBundles.txt", "packages=");
        // Backslashes become forward slashes, so a Windows path is written to the file without any
        // escape characters.
        write("cfpm.properties", "repository=" + repository.getPath().replace('\\', '/'));
        // True makes the commands act as the cfpm client of a stopped server; startServer sets it
        // to false.
        FelixUtil.invokedFromClient = true;
        FelixUtil.libFolder = lib.getPath();
        // Every test therefore starts with nothing installed and with the catalogue already
        // loaded.
        installed("");
    }

    @AfterEach
    void stopServer() throws Exception {
        if (CFService.felix != null) {
            CFService.felix.stop();
            // Waits at most 5000 ms. Nulling the field afterwards makes the next test's felix null
            // checks see no running server.
            CFService.felix.waitForStop(5000);
            CFService.felix = null;
        }
        // A watch service exists only in tests that called setupWatchService.
        if (ServiceFactory.getWatchService() != null) {
            ServiceFactory.getWatchService().stop();
        }
        ServiceFactory.clear();
        CFService._path = null;
        CFService.loadingServicesAtStartup = false;
        CFService.onStartNewInstalls = null;
        ModulesServlet._isStandalone = false;
    }

    void write(String file, String text) throws Exception {
        Files.writeString(new File(lib, file).toPath(), text);
    }

    String read(String file) throws Exception {
        // Strips the backslash that the written files may put before a colon, so tests can match
        // plain name:version text such as image:2025.0.0.
        return Files.readString(new File(lib, file).toPath()).replace("\\:", ":");
    }

    void installed(String packages) throws Exception {
        write("installedBundles.txt", "packages=" + packages);
        // Rewrites installedBundles.txt and reloads the catalogue, so FelixUtil sees the new
        // installed state at once.
        FelixUtil.loadCFBundles(lib.getPath(), true);
    }

    // in-process running server: runtime service up, Felix started with lib/exportpackages.txt
    void startServer() {
        FelixUtil.invokedFromClient = false;
        // The server path needs its trailing separator. The runtime service is set before Felix
        // starts, and stopServer undoes each of these settings.
        CFService._path = root.getPath() + File.separator;
        ServiceFactory.setRuntimeService(new RuntimeServiceImpl(root.getPath()));
        CFService.startFelixContainer(lib.getPath());
    }

    boolean pdfServiceInFelix() {
        // Needs startServer first, because felix is null otherwise. A non-null reference means a
        // bundle in this Felix has registered the PDF service.
        return CFService.felix.getBundleContext().getServiceReference(PDFService.class.getName()) != null;
    }

    JsonObject byName(JsonArray array, String name, int nth) {
        for (int i = 0; i < array.length(); i++) {
            // Because of the && short-circuit, nth only counts down on entries with a matching
            // name. For example, with pdf 2025.0.0 listed before pdf 2025.0.1 and nth = 1, the
            // first pdf fails the test and sets nth to 0, and the second pdf matches. The method
            // returns null when there are fewer matches.
            if (array.getJsonObject(i).getString("name").equals(name) && nth-- == 0) {
                return array.getJsonObject(i);
            }
        }
        return null;
    }

    @Test
    void listShowsEachVersionAndListallJoinsThemByName() throws Exception {
        installed("image:2025.0.0");
        JsonArray list = new JsonArray(ModulesServlet.listBundles());
        // list has one entry per name and version (6), while listall at 208 joins entries by name
        // (5); the difference is pdf, which has two versions.
        assertEquals(6, list.length());
        assertTrue(byName(list, "image", 0).getBoolean("installed"));
        assertEquals("2025.0.1", byName(list, "pdf", 1).getString("version"));
        JsonArray all = new JsonArray(ModulesServlet.listAllBundlesByName());
        assertEquals(5, all.length());
        assertEquals("[\"2025.0.0\",\"2025.0.1\"]", byName(all, "pdf", 0).getJsonArray("versions").toString());
        assertFalse(byName(all, "mail", 0).getBoolean("awsserverless"));
        // Repeated calls return the same object, so listBundles hands back the loaded catalogue
        // rather than building a new one.
        assertSame(FelixUtil.listBundles().get(0), FelixUtil.listBundles().get(0));

        // a repository that breaks off part-way through the catalogue: the kept copy still serves
        byte[] catalogue = Files.readAllBytes(new File(repository, "bundlesdependency.json").toPath());
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
        try (ServerSocket cutOff = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = cutOff.accept()) {
                    c.getInputStream().read(new byte[8192]);
                    // The header promises the full catalogue length, but only half the bytes are
                    // sent before the socket closes, so the client reads a body that breaks off.
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + catalogue.length + "\r\n\r\n").getBytes());
                    c.getOutputStream().write(catalogue, 0, catalogue.length / 2);
                } catch (IOException e) {
                }
            }).start();
            write("cfpm.properties", "repository=http://127.0.0.1:" + cutOff.getLocalPort() + "/");
            // This reload cannot read the whole catalogue; the assertion at 227 shows that the six
            // entries loaded earlier are still served.
            FelixUtil.loadCFBundles(lib.getPath(), true);
        }
        assertEquals(6, new JsonArray(ModulesServlet.listBundles()).length());
    }

    @Test
    void infoOfKnownAndUnknownPackage() throws Exception {
        // The upper-case "PDF" still finds pdf, so the lookup ignores letter case.
        JsonObject pdf = new JsonObject(ModulesServlet.findBundle("PDF"));
        assertEquals("Document", pdf.getString("category"));
        assertTrue(pdf.getString("description").contains("cfpdf"));
        assertEquals("image", pdf.getJsonArray("dependencies").getJsonObject(0).getString("name"));
        Exception e = assertThrows(Exception.class, () -> ModulesServlet.findBundle("nosuch"));
        assertTrue(e.getMessage().contains("nosuch"));
    }

    @Test
    void installWhileStoppedIsQueuedAndWhileRunningIsDeployed() throws Exception {
        // With no server running, pdf and its dependency image are queued with the dependency
        // first, and both are also recorded as installed.
        ModulesServlet.handleInstallCommand("pdf");
        // (?s) lets .* run across newlines, so everything up to and including the last
        // "packages=", and all whitespace, is dropped.
        assertEquals("image:2025.0.0,pdf:2025.0.0", read("toInstallBundles.txt").replaceAll("(?s).*packages=|\\s", ""));
        assertTrue(read("installedBundles.txt").contains("image:2025.0.0,pdf:2025.0.0"));
        assertTrue(new File(tmp, "bundles/pdf-2025.0.0.jar").exists());
        assertTrue(new File(tmp, "bundles/image-2025.0.0.jar").exists());

        startServer();
        CFService.loadingServicesAtStartup = true;
        // With loadingServicesAtStartup set, this simulates a server start; the image service is
        // set up before pdf, which depends on it.
        CFService.setupImageService(null);
        CFService.setupPDF(null);
        assertTrue(pdfServiceInFelix());
        assertTrue(CFService.onStartNewInstalls.containsKey("pdf"));
        assertTrue(read("installedBundles.txt").contains("image:2025.0.0,pdf:2025.0.0"));
        // Starting the server has consumed pdf from the queue and recorded it in
        // onStartNewInstalls.
        assertFalse(read("toInstallBundles.txt").contains("pdf"));

        // with the server running, cfpm in another process installs into its Felix through the watch service
        CFService.loadingServicesAtStartup = false;
        CFService.setupWatchService();
        // The started status tells the cfpm process below that a server is running, so it deploys
        // through the watch service instead of queueing.
        write("serverstatus.properties", "status=started");
        // Runs a separate JVM with this test's class path, with coldfusion.home set to root.
        Process cfpm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcoldfusion.home=" + root,
                "-cp", System.getProperty("java.class.path"), Cfpm.class.getName(), "install", "mail")
                .redirectErrorStream(true).start();
        // waitFor returns false when the process outlives 60 seconds, which fails the test instead
        // of hanging it.
        assertTrue(cfpm.waitFor(60, TimeUnit.SECONDS));
        String out = new String(cfpm.getInputStream().readAllBytes());
        // The process output is passed as the failure message, so a failing run shows what cfpm
        // printed.
        assertTrue(out.contains("The package mail is installed on the server."), out);
        assertNotNull(ServiceFactory.getMailSpoolService());
        assertTrue(FelixUtil.getDeployedBundleNames().contains("mail"));
    }

    @Test
    void installErrors() throws Exception {
        assertTrue(ModulesServlet.installBundle("nosuch").getErrors().contains("nosuch was not found"));
        // An unknown version fails with a message that names the package.
        assertTrue(ModulesServlet.installBundle("pdf:9.9.9").getErrors().contains("pdf was not found"));
        installed("mail:2025.0.0");
        assertTrue(ModulesServlet.installBundle("mail").getErrors().contains("already installed"));
    }

    @Test
    void rdsCommandsOnARunningServer() throws Exception {
        startServer();
        ModulesServlet rds = new ModulesServlet();
        // Meta 0 is the command and meta 1 the packages; no RdsResponse is passed, and each answer
        // comes back as the returned string.
        assertEquals("OK", rds.doProcess(new RdsRequest("test"), null));
        assertTrue(rds.doProcess(new RdsRequest("install", "mail"), null).contains("mail"));
        assertNotNull(ServiceFactory.getMailSpoolService());
        assertTrue(read("installedBundles.txt").contains("mail:2025.0.0"));
        assertTrue(byName(new JsonArray(rds.doProcess(new RdsRequest("list"), null)), "mail", 0).getBoolean("installed"));
        assertEquals(5, new JsonArray(rds.doProcess(new RdsRequest("listall"), null)).length());
        assertTrue(rds.doProcess(new RdsRequest("info", "mail"), null).contains("cfmail"));

        rds.doProcess(new RdsRequest("uninstall", "mail"), null);
        assertNull(ServiceFactory.getMailSpoolService());
        assertFalse(read("installedBundles.txt").contains("mail"));
        // Uninstalling also removes the bundle itself from Felix, not only its service and its
        // installed entry.
        assertTrue(Arrays.stream(CFService.felix.getBundleContext().getBundles()).map(Bundle::getLocation)
                .noneMatch(l -> l.contains("mail")));
    }

    @Test
    void uninstallRulesOnARunningServer() throws Exception {
        startServer();
        // Installing pdf brings in image, and the list is in install order with the dependency
        // first.
        assertEquals("image,pdf", ModulesServlet.installBundle("pdf:2025.0.0").getSuccessfullyInstalledModules());
        // Uninstalling image is refused while pdf depends on it, and pdf keeps running.
        assertTrue(ModulesServlet.uninstallBundle("image").get("error").contains("pdf depends on it"));
        assertTrue(pdfServiceInFelix());
        assertTrue(ModulesServlet.uninstallBundle("mail").get("error").contains("already uninstalled"));
        assertTrue(ModulesServlet.uninstallBundle("nosuch").get("error").contains("not found"));
        // Both packages go in one call, the dependent pdf first, and the call reports no error.
        Map<String, String> msgs = ModulesServlet.uninstallBundle("pdf,image", true);
        assertNull(msgs.get("error"));
        assertFalse(pdfServiceInFelix());
        assertEquals("", read("installedBundles.txt").replaceAll("(?s).*packages=|\\s", ""));
    }

    @Test
    void uninstallWhileStoppedIsQueued() throws Exception {
        installed("image:2025.0.0,pdf:2025.0.0,mail:2025.0.0");
        ModulesServlet.handleUninstallallCommand("mail");
        String queue = read("toInstallBundles.txt");
        // The queue marks pdf before image as UNINSTALLED and holds no entry for mail.
        assertTrue(queue.contains("pdf:UNINSTALLED,image:UNINSTALLED"));
        assertFalse(queue.contains("mail"));
    }

    @Test
    void updateAndInstallallTakeTheLatestVersions() throws Exception {
        // Works on a copy of the repository, so the catalogue edit below does not touch the shared
        // one.
        File repo = new File(tmp, "repository");
        repo.mkdirs();
        for (File f : repository.listFiles()) {
            Files.copy(f.toPath(), new File(repo, f.getName()).toPath());
        }
        write("cfpm.properties", "repository=" + repo.getPath().replace('\\', '/'));
        // Marks update level 1 as installed, which pdf 2025.0.1 needs.
        new File(root, "hf-updates/hf-2025-00001").mkdirs();
        installed("image:2025.0.0,pdf:2025.0.0,mail:2025.0.0");
        // mail 2025.0.6 is published after the catalogue was first read; the next cfpm run reads the repository's
        File catalogue = new File(repo, "bundlesdependency.json");
        Files.writeString(catalogue.toPath(), Files.readString(catalogue.toPath())
                .replace("\"mail\": {", "\"mail\": {\"2025.0.6\": {\"dependencies\": []},"));
        Files.copy(new File(repo, "mail-2025.0.0.jar").toPath(), new File(repo, "mail-2025.0.6.jar").toPath());
        FelixUtil.loadCFBundles(lib.getPath(), true);
        ModulesServlet.handleUpdateCommand(false);
        // Only packages with a newer version are queued: pdf and mail. image has no newer version
        // and stays at 2025.0.0.
        assertTrue(read("toInstallBundles.txt").contains("packages=pdf:2025.0.1,mail:2025.0.6"));
        assertTrue(read("installedBundles.txt").contains("image:2025.0.0,pdf:2025.0.1,mail:2025.0.6"));
        write("toInstallBundles.txt", "packages=");
        ModulesServlet.handleInstallAllCommand(false);
        // The queue line is exactly packages=report:2025.0.0, so report is the one package that
        // installall queued.
        assertTrue(read("toInstallBundles.txt").lines().anyMatch("packages=report:2025.0.0"::equals));
    }

    @Test
    void scanAsksTheServerForThePackagesTheCodeNeeds() throws Exception {
        File app = new File(tmp, "app/sub");
        app.mkdirs();
        // One file needs pdf (cfpdf) and image (imageNew); it sits in a subfolder of the scanned
        // path.
        Files.writeString(new File(app, "a.cfm").toPath(), "<cfpdf action=\"read\"> #imageNew(\"\", 1, 1)#");
        // Port 0 picks a free port; the finally block stops the server even when an assertion
        // fails.
        HttpServer server = CodeScanServer.start(0);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("image,pdf", ModulesServlet.handleScanCommand("scan", app.getParent(), url));
            // A path that does not exist gives an error string instead of a package list.
            assertTrue(ModulesServlet.handleScanCommand("scan", tmp + "/nope", url).startsWith("Error: CODEBASEPATH"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void coreUpdateLevelDecidesTheInstall() throws Exception {
        assertEquals("0", Version.getUpdateLevel(root.getPath()));
        new File(root, "hf-updates/hf-2025-00003").mkdirs();
        new File(root, "hf-updates/hf-2025-00001-330000").mkdirs();
        // The level is read from the number after hf-2025-, and any suffix is ignored. Here
        // hf-2025-00003 and hf-2025-00001-330000 give levels 1 and 3, in ascending order.
        assertEquals(List.of(1, 3), UpdateUtil.getInstalledUpdateLevelsInAscOrder(root.getPath()));
        assertEquals("3", Version.getUpdateLevel(root.getPath(), true));
        // Removing the empty folders brings the level back to 0 for the install checks below.
        new File(root, "hf-updates/hf-2025-00003").delete();
        new File(root, "hf-updates/hf-2025-00001-330000").delete();

        // pdf 2025.0.1 needs update 1: on a J2EE server it is refused, a standalone server installs the update
        ModulesServlet.installBundle("pdf:2025.0.1");
        // The install is refused, so nothing is queued.
        assertFalse(read("toInstallBundles.txt").contains("pdf"));
        startServer();
        ModulesServlet._isStandalone = true;
        write("serverstatus.properties", "status=started");
        // cfpm asks before it installs the update; standard input at its end is a no
        InputStream in = System.in;
        FelixUtil.invokedFromClient = true;
        // An empty standard input answers no to the prompt. assertTimeoutPreemptively stops the
        // call after 20 seconds if it blocks. The finally block restores System.in and the flag.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ModulesServlet.installBundle("pdf:2025.0.1"));
        } finally {
            System.setIn(in);
            FelixUtil.invokedFromClient = false;
        }
        // After the refusal, no update has been installed.
        assertEquals("0", Version.getUpdateLevel(root.getPath()));
        // As the server, not the client, the install asks nothing and applies update 1 before
        // queueing pdf 2025.0.1.
        ModulesServlet.installBundle("pdf:2025.0.1");
        assertEquals("1", Version.getUpdateLevel(root.getPath()));
        assertTrue(read("toInstallBundles.txt").contains("image:2025.0.0,pdf:2025.0.1"));
    }
}
