package coldfusion.centralconfig.client;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.centralconfig.client.CentralConfigClientUtil.CCSNotReachableException;
import coldfusion.centralconfig.client.CentralConfigClientUtil.NodeNotRegisteredException;
import coldfusion.centralconfig.server.ConfigServer;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** The client against the Central Config Server replacement on a free loopback port. */
class CentralConfigClientUtilTest {
    /**
     * The field is static, so JUnit makes one folder for the whole class. Files written by one
     * test are still there for the next.
     */
    @TempDir
    static Path root;
    static String savedPath;
    static ServerSocket liveNode;
    static RuntimeService savedRuntime;
    ConfigServer server;
    int port;

    @BeforeAll
    static void root() throws Exception {
        savedPath = CFService._path;
        CFService._path = root + File.separator;
        Files.createDirectories(root.resolve("lib/ccs"));
        // ccs.properties must exist, with hostname and hostport, before the client reads them.
        // enabled starts out false.
        Files.writeString(root.resolve("lib/ccs/ccs.properties"), "enabled=false\nhostname=node1\nhostport=8500\n");
        liveNode = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        savedRuntime = ServiceFactory.getRuntimeService();
        // A real runtime service rooted at the temp folder. enableAndPushLocalFiles swaps it for a
        // proxy for a while.
        ServiceFactory.setRuntimeService(new RuntimeServiceImpl(root.toString()));
    }

    @AfterAll
    static void restore() throws Exception {
        CFService._path = savedPath;
        ServiceFactory.setRuntimeService(savedRuntime);
        liveNode.close();
    }

    @BeforeEach
    void startServer() throws Exception {
        // Reset before each test, so every test runs against the temp root.
        CFService._path = root + File.separator;
        CentralConfigClientUtil.setEnabled("false");
        CentralConfigClientUtil.initHostname("node1");
        server = new ConfigServer(List.of("node1:" + CentralConfigClientUtil.getHostport(), "127.0.0.1:" + liveNode.getLocalPort()));
        // Port 0 is passed, and the port actually bound is returned and given to the client below.
        port = server.start(0);
        CentralConfigClientUtil.setServer("127.0.0.1");
        CentralConfigClientUtil.setCcsServerProtocol("http");
        CentralConfigClientUtil.setPort(port + "");
        new CentralConfigClientUtil().setClusterName("c1");
        new CentralConfigClientUtil().setEnv("development");
        CentralConfigClientUtil.setLoadEnvFrom("development");
        // -1 is the value getLoadVersionFrom reports again after a push in versions, once the node
        // follows the latest version.
        CentralConfigClientUtil.setLoadVersionFrom("-1");
    }

    @AfterEach
    void stopServer() {
        // Disabling before the server stops means no enabled client or running watcher is carried
        // into the next test.
        CentralConfigClientUtil.setEnabled("false");
        server.stop();
    }

    // enable registers the node, stores the setting, reloads the modules and runs the file watcher
    @Test
    void enableAndDisable() throws Exception {
        // The counter is read first, so the check below asserts exactly one reload.
        int reloads = CentralConfigRefreshServlet.reloads;
        CentralConfigClientUtil.setEnabled("true");
        assertTrue(CentralConfigClientUtil.isEnabled());
        assertTrue(CentralConfigClientUtil.isCCSAvailaible());
        assertEquals("true", ccsProperties().getProperty("enabled"));
        // Enabling also writes the server port into ccs.properties.
        assertEquals(port + "", ccsProperties().getProperty("port"));
        assertEquals(reloads + 1, CentralConfigRefreshServlet.reloads);
        assertTrue(watcherRunning(true));
        assertEquals("node1:" + CentralConfigClientUtil.getHostport(), CentralConfigClientUtil.isAnyNodeDown());

        // the server start's call leaves a running watcher alone and starts a stopped one
        CentralConfigClientUtil.stopCFConfigFilesWatcher();
        // watcherRunning polls, because the thread named CFConfigFilesWatcher may stop after the
        // call returns.
        assertTrue(watcherRunning(false));
        CentralConfigClientUtil.startCFConfigFilesWatcher();
        assertTrue(watcherRunning(true));

        CentralConfigClientUtil.setEnabled("false");
        assertFalse(CentralConfigClientUtil.isEnabled());
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());
        assertEquals("false", ccsProperties().getProperty("enabled"));
        assertTrue(watcherRunning(false));
        // Once the client is disabled, the start call leaves the watcher stopped.
        CentralConfigClientUtil.startCFConfigFilesWatcher();
        assertTrue(watcherRunning(false));
    }

    @Test
    void enableRefusedForUnknownNodeOrServerDown() throws Exception {
        // A hostname the server does not list is refused for both true and push, and the client
        // stays disabled.
        CentralConfigClientUtil.initHostname("stranger");
        assertThrows(NodeNotRegisteredException.class, () -> CentralConfigClientUtil.setEnabled("true"));
        assertThrows(NodeNotRegisteredException.class, () -> CentralConfigClientUtil.setEnabled("push"));
        assertFalse(CentralConfigClientUtil.isEnabled());

        CentralConfigClientUtil.initHostname("node1");
        // Binding and then closing gives a port with no listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        CentralConfigClientUtil.setPort(closed.getLocalPort() + "");
        assertThrows(CCSNotReachableException.class, () -> CentralConfigClientUtil.setEnabled("true"));
        assertFalse(CentralConfigClientUtil.isEnabled());

        // a self-signed certificate is taken only when it names the server's host (here localhost, not 127.0.0.1)
        Path keystore = root.resolve("ccs.p12");
        // keytool from the running JDK makes a PKCS12 key pair for CN=localhost with a DNS SAN of
        // localhost. The test requires exit code 0.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keystore.toString(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost").inheritIO().start().waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // A backlog of 0 makes the server use the system default.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 200 with the 13-byte body notregistered, which the client turns into
        // NodeNotRegisteredException below.
        https.createContext("/", x -> {
            x.sendResponseHeaders(200, 13);
            x.getResponseBody().write("notregistered".getBytes());
            x.close();
        });
        https.start();
        // The switch is restored in finally, so later tests run with it off.
        setField("CCS_SELF_SIGNED_CERT_ENABLE", true);
        try {
            CentralConfigClientUtil.setCcsServerProtocol("https");
            CentralConfigClientUtil.setPort(https.getAddress().getPort() + "");
            CentralConfigClientUtil.setServer("localhost");
            // With host localhost the certificate's name matches, TLS succeeds, and the
            // notregistered reply is reported.
            assertThrows(NodeNotRegisteredException.class, () -> CentralConfigClientUtil.setEnabled("true"));
            CentralConfigClientUtil.setServer("127.0.0.1");
            assertThrows(CCSNotReachableException.class, () -> CentralConfigClientUtil.setEnabled("true"));
        } finally {
            setField("CCS_SELF_SIGNED_CERT_ENABLE", false);
            https.stop(0);
        }
    }

    // enable with "push": the local settings files go to the server
    @Test
    void enableAndPushLocalFiles() throws Exception {
        Path lib = Files.createDirectories(root.resolve("local/lib"));
        Files.writeString(lib.resolve("neo-runtime.xml"), "<runtime/>\n");
        Files.writeString(lib.resolve("neo-debug.xml"), "<debug/>\n");
        RuntimeService saved = ServiceFactory.getRuntimeService();
        // A proxy that answers getLibDir with the local lib path and returns null for every other
        // method. The push reads the two files from there.
        ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RuntimeService.class}, (p, m, a) -> m.getName().equals("getLibDir") ? lib.toString() : null));
        try {
            CentralConfigClientUtil.setEnabled("push");
        } finally {
            ServiceFactory.setRuntimeService(saved);
        }
        assertTrue(CentralConfigClientUtil.isEnabled());
        assertTrue(watcherRunning(true));
        // Pushing the two files leaves the latest version at 2.
        assertEquals("2", CentralConfigClientUtil.getLatestVersion());
        assertEquals("<runtime/>", pull("neo-runtime.xml"));
        assertEquals("<debug/>", pull("neo-debug.xml"));
    }

    // push a setting, a settings file and a properties file; pull them back; what is never pushed
    @Test
    void pushAndPull() throws Exception {
        CentralConfigClientUtil.setEnabled("true");
        // After the file name and content come a setting name, its new value and its old value.
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<v1/>", "timeout", "30", "60");
        assertEquals("1", CentralConfigClientUtil.getLatestVersion());
        assertEquals("<v1/>", pull("neo-runtime.xml"));
        // For a known settings file, the returned source's character stream holds the pulled
        // content.
        InputSource src = CentralConfigClientUtil.pullFromCCS("neo-runtime.xml", new InputSource());
        try (BufferedReader r = new BufferedReader(src.getCharacterStream())) {
            assertEquals("<v1/>", r.readLine());
        }
        InputSource local = new InputSource();
        // For a file outside the settings set, the source passed in comes back as the same object.
        assertSame(local, CentralConfigClientUtil.pullFromCCS("my.xml", local));

        File debug = root.resolve("lib/neo-debug.xml").toFile();
        // Non-ASCII text checks how the charset is handled along the path from store through push
        // to pull.
        String sig = "<debug sig='€ 日本'/>";
        // store(true) on a ServiceBase writes the file through storeSettings, and that write is
        // pushed as version 2.
        new Settings(debug, sig).store(true);
        assertEquals("2", CentralConfigClientUtil.getLatestVersion());
        // the client writes the pulled file in the platform charset
        assertEquals(new String(sig.getBytes(Charset.defaultCharset()), Charset.defaultCharset()), pull("neo-debug.xml"));
        // The local file's modification time must be a whole multiple of 10,000 ms.
        assertEquals(0, debug.lastModified() % 10000);

        Properties props = new Properties();
        props.setProperty("org.quartz.threadPool.threadCount", "7");
        CentralConfigClientUtil.pushToCCS("quartz.properties", props);
        assertEquals("3", CentralConfigClientUtil.getLatestVersion());
        // The pulled file holds only the key=value line, with no comment header of the kind
        // Properties.store writes.
        assertEquals("org.quartz.threadPool.threadCount=7", pull("quartz.properties"));

        setField("filesToBeExcluded", "neo-mail.xml,neo-drivers.xml");
        try {
            // None of these pushes may create a version. They are a password setting, a log
            // directory, a path under the server root, an excluded file, a file outside the
            // settings set, and a value equal to its old one.
            CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<p/>", "adminPassword", "x", "y");
            CentralConfigClientUtil.pushToCCS("neo-logging.xml", "<l/>", "logDirectory", "/tmp/x", "");
            CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<f/>", "cacheDir", root.toString(), "");
            CentralConfigClientUtil.pushToCCS("neo-drivers.xml", "<d/>", "driver", "x", "y");
            CentralConfigClientUtil.pushToCCS("my.xml", "<m/>", "k", "x", "y");
            CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<v1/>", "timeout", "30", "30");
        } finally {
            setField("filesToBeExcluded", "");
        }
        // Still 3, and the runtime file keeps the content of version 1.
        assertEquals("3", CentralConfigClientUtil.getLatestVersion());
        assertEquals("<v1/>", pull("neo-runtime.xml"));
    }

    // the watcher pushes a hand edit of a settings file, and another node pulls it
    @Test
    void handEditPushedByWatcher() throws Exception {
        CentralConfigClientUtil.setEnabled("true");
        assertTrue(watcherRunning(true));
        Files.writeString(root.resolve("lib/neo-runtime.xml"), "<runtime timeout='60'/>\n");
        // Waits up to 100 polls of 100 ms, about 10 s, for the watcher to push the edit.
        for (int i = 0; i < 100 && CentralConfigClientUtil.getLatestVersion().equals("0"); i++) {
            Thread.sleep(100);
        }
        String hostport = CentralConfigClientUtil.getHostport();
        setField("hostPort", liveNode.getLocalPort() + "");
        CentralConfigClientUtil.initHostname("127.0.0.1");
        try {
            assertEquals("<runtime timeout='60'/>", pull("neo-runtime.xml"));
        } finally {
            setField("hostPort", hostport);
        }
    }

    // a multi-line settings file is pushed whole
    @Test
    void multiLineFilePushedWhole() throws Exception {
        CentralConfigClientUtil.setEnabled("true");
        File cache = root.resolve("lib/cache.ccf").toFile();
        Files.writeString(cache.toPath(), "jcs.default=DC\njcs.default.cacheattributes.MaxObjects=1000\n");
        CentralConfigClientUtil.pushToCCS(cache);
        // Both lines come back; trim drops only the final newline.
        assertEquals("jcs.default=DC\njcs.default.cacheattributes.MaxObjects=1000", pull("cache.ccf"));
    }

    // versions: latest, per-environment, history, delete (not the current one), load
    @Test
    void versions() throws Exception {
        CentralConfigClientUtil.setEnabled("true");
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<a/>", "k", "a", "");
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<b/>", "k", "b", "a");
        CentralConfigClientUtil.pushToCCS("neo-runtime.xml", "<c/>", "k", "c", "b");
        assertEquals("3", CentralConfigClientUtil.getLatestVersion());
        // Versions are listed comma-separated in ascending order.
        assertEquals("1,2,3", CentralConfigClientUtil.getAvailableVersions());
        JsonObject history = CentralConfigClientUtil.getVersionHistory();
        // History is keyed by version number, and each entry names the file and the new value.
        assertEquals("neo-runtime.xml", history.getJsonObject("2").getString("file"));
        assertEquals("b", history.getJsonObject("2").getString("value"));

        RuntimeException current = assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion("3"));
        assertEquals("Current version can not be deleted", current.getMessage());

        int reloads = CentralConfigRefreshServlet.reloads;
        // Loading version 1 triggers one reload and stores loadversionfrom=1, and pulls now return
        // version 1's content.
        CentralConfigClientUtil.loadVersion("1", "development");
        assertEquals(reloads + 1, CentralConfigRefreshServlet.reloads);
        assertEquals("1", ccsProperties().getProperty("loadversionfrom"));
        assertEquals("<a/>", pull("neo-runtime.xml"));
        // Version 1 is now the current one, so it is refused as well.
        assertThrows(RuntimeException.class, () -> CentralConfigClientUtil.deleteVersion("1"));
        CentralConfigClientUtil.deleteVersion("2");
        assertEquals("1,3", CentralConfigClientUtil.getAvailableVersions());

        // a push made on version 1 builds on it, and the node moves to the latest
        CentralConfigClientUtil.pushToCCS("neo-debug.xml", "<d/>", "k", "d", "");
        // After a push the node follows the latest again, shown as -1. The new version holds
        // version 1's runtime file plus the new debug file.
        assertEquals("-1", CentralConfigClientUtil.getLoadVersionFrom());
        assertEquals("<a/>", pull("neo-runtime.xml"));
        assertEquals("<d/>", pull("neo-debug.xml"));

        // Versions are numbered per environment. The first production push is 1, while development
        // lists 1,3,4.
        new CentralConfigClientUtil().setEnv("production");
        CentralConfigClientUtil.pushToCCS("neo-debug.xml", "<p/>", "k", "p", "d");
        assertEquals("1", CentralConfigClientUtil.getAvailableVersions());
        assertEquals("1,3,4", CentralConfigClientUtil.getEnvVersions().get("development"));
        assertEquals("<p/>", pull("neo-debug.xml"));
    }

    // an action goes to the cluster; delayStore stores at once when the server is off, later when it is on
    @Test
    void actionAndDelayedStore() throws Exception {
        CentralConfigClientUtil.setEnabled("true");
        // The euro sign checks that non-ASCII action data reaches the server unchanged.
        CentralConfigClientUtil.pushActionToCCS("clearcache", "template €");
        // The server records each action it receives, in order.
        Map<String, String> action = server.actions().get(0);
        assertEquals("clearcache", action.get("action"));
        assertEquals("template €", action.get("data"));
        assertEquals("c1/development", action.get("cluster") + "/" + action.get("env"));
        assertEquals(ServiceBase.serverId, action.get("serverid"));

        Settings later = new Settings(root.resolve("lib/neo-mail.xml").toFile(), "<mail/>");
        // While the client is enabled, delayStore defers the store: the latch is still 1 right
        // after the call and must reach 0 within 30 s. No version results.
        CentralConfigClientUtil.delayStore(later);
        assertEquals(1, later.stored.getCount());
        assertTrue(later.stored.await(30, TimeUnit.SECONDS));
        assertEquals("0", CentralConfigClientUtil.getLatestVersion());

        CentralConfigClientUtil.setEnabled("false");
        Settings now = new Settings(root.resolve("lib/neo-mail.xml").toFile(), "<mail/>");
        CentralConfigClientUtil.delayStore(now);
        // When the client is disabled, the store has already run by the time delayStore returns.
        assertEquals(0, now.stored.getCount());
    }

    /**
     * A ServiceBase stub whose storeSettings writes data plus a newline to file and counts down
     * stored, so tests can see when the store ran.
     */
    static class Settings extends ServiceBase {
        final File file;
        final String data;
        final CountDownLatch stored = new CountDownLatch(1);

        Settings(File file, String data) {
            this.file = file;
            this.data = data;
        }

        protected File storeSettings() {
            try {
                Files.writeString(file.toPath(), data + "\n");
            } catch (Exception e) {
                // Wrapped because storeSettings declares no checked exceptions.
                throw new RuntimeException(e);
            }
            stored.countDown();
            return file;
        }
    }

    static String pull(String name) throws Exception {
        // pullFromCCSFile gives the local file it wrote. That file is read in the platform charset
        // and trimmed.
        return Files.readString(CentralConfigClientUtil.pullFromCCSFile(name).toPath(), Charset.defaultCharset()).trim();
    }

    static Properties ccsProperties() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(root.resolve("lib/ccs/ccs.properties").toFile())) {
            p.load(in);
        }
        return p;
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), for a live thread named CFConfigFilesWatcher
     * to match the wanted state. Returns false if it never does.
     */
    static boolean watcherRunning(boolean running) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            boolean found = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("CFConfigFilesWatcher") && t.isAlive());
            if (found == running) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Sets a static field of CentralConfigClientUtil by name. f.set(null, ...) works only for
     * static fields.
     */
    static void setField(String name, Object value) throws Exception {
        Field f = CentralConfigClientUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
