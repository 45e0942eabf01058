/*
 * Runs a daemon thread that watches the lib folder for creations and changes. The thread reacts
 * only when an event names the installed-bundles list. When that list changes after startup, it
 * reloads the bundles. It then runs the registered setup of each installed package that Felix does
 * not yet report as deployed. The thread reads CFService's static felix and
 * loadingServicesAtStartup fields on every change to decide whether to act. start must run before
 * stop has anything to interrupt. The setups are found by package name in a fixed table, built
 * once in a static block.
 */
package coldfusion.watch;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.WatchService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's file-watch service. It watches lib/installedBundles.txt: when cfpm, run in another process while the
 * server runs, adds packages to it, the list is reloaded and each added package gets the setup that the start gives
 * it, so its bundle is deployed into the running Felix and its service put in ServiceFactory. The server's own writes
 * of the file list only what its Felix already holds, so they set nothing going.
 */
public class WatchServiceImpl implements WatchService {
    /**
     * Lets each CFService setup method be stored as a method reference. Each setup takes a version
     * string and may throw any exception, which setupAddedPackages catches.
     */
    private interface Setup {
        void run(String version) throws Exception;
    }

    // the package setups of CFService.loadPackageInTopologicalOrder, by package name
    private static final Map<String, Setup> SETUPS = new HashMap<>();
    static {
        // setupAddedPackages skips any package name that has no entry here, so a newly installed
        // package missing from this table gets no setup.
        SETUPS.put("adminapi", CFService::setupAdminAPI);
        SETUPS.put("administrator", CFService::setupAdministrator);
        SETUPS.put("ajax", CFService::setupAjax);
        SETUPS.put("awsdynamodb", CFService::setupDynamoDBService);
        SETUPS.put("awslambda", CFService::setupAwsLambdaService);
        SETUPS.put("awssns", CFService::setupSNSService);
        SETUPS.put("awssqs", CFService::setupSQSService);
        SETUPS.put("axis", CFService::setupXmlrpc);
        SETUPS.put("azureblob", CFService::setupAzureBlobService);
        SETUPS.put("azureservicebus", CFService::setupServiceBusService);
        SETUPS.put("caching", CFService::setupCachingService);
        SETUPS.put("ccs", CFService::setupCCS);
        SETUPS.put("cfmongodb", CFService::setupMongoDB);
        SETUPS.put("chart", CFService::setupGraphing);
        SETUPS.put("debugger", CFService::setupDebugging);
        SETUPS.put("derby", CFService::setupDerbyService);
        SETUPS.put("document", CFService::setupDocument);
        SETUPS.put("dotnet", CFService::setupDotNetService);
        SETUPS.put("eventgateways", CFService::setupEventProcessor);
        SETUPS.put("exchange", CFService::setupExchangeService);
        SETUPS.put("feed", CFService::setupFeedService);
        SETUPS.put("ftp", CFService::setupFTPService);
        SETUPS.put("gcpfirestore", CFService::setupFirestoreService);
        SETUPS.put("gcppubsub", CFService::setupPubSubService);
        SETUPS.put("gcpstorage", CFService::setupStorageService);
        SETUPS.put("graphqlclient", CFService::setupGraphQLClientService);
        SETUPS.put("htmltopdf", CFService::setupPDFGService);
        SETUPS.put("image", CFService::setupImageService);
        SETUPS.put("mail", CFService::setupMail);
        SETUPS.put("msgraph", CFService::setupMSGraphService);
        SETUPS.put("mysql", CFService::setupMySQLDriverService);
        SETUPS.put("odbc", CFService::setupSequeLinkODBC);
        SETUPS.put("oracle", CFService::setupOracleDriverService);
        SETUPS.put("orm", CFService::setupORM);
        SETUPS.put("ormsearch", CFService::setupORMSearch);
        SETUPS.put("pdf", CFService::setupPDF);
        SETUPS.put("pmtagent", CFService::setupMonitoringService);
        SETUPS.put("postgresql", CFService::setupPostgreSQLDriverService);
        SETUPS.put("presentation", CFService::setupPresentationService);
        SETUPS.put("print", CFService::setupPrint);
        SETUPS.put("redissessionstorage", CFService::setupSessionStorageService);
        SETUPS.put("report", CFService::setupReportService);
        SETUPS.put("saml", CFService::setupSAMLService);
        SETUPS.put("scheduler", CFService::setupCron);
        SETUPS.put("search", CFService::setupSolr);
        SETUPS.put("sharepoint", CFService::setupSharePointService);
        SETUPS.put("spreadsheet", CFService::setupExcelService);
        SETUPS.put("sqlserver", CFService::setupSQLServerDriverService);
        SETUPS.put("websocket", CFService::setupWebSocketService);
        SETUPS.put("zip", CFService::setupZip);
    }

    private final String libDir;
    /**
     * Assigned by start. stop does nothing if start was never called.
     */
    private Thread thread;

    public WatchServiceImpl(File config, String libDir) {
        this.libDir = libDir;
    }

    public void start() {
        thread = new Thread(this::watch, "WatchService");
        // The thread is a daemon, so a blocked take() never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            // Interrupting makes watcher.take() throw InterruptedException, which ends the loop.
            // The try-with-resources block then closes the watcher.
            thread.interrupt();
        }
    }

    public void registerServices() {
    }

    private void watch() {
        try (java.nio.file.WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // Only the lib folder itself is registered, not its subfolders. Event contexts are
            // paths relative to that folder, which is why they are compared with the bare file
            // name.
            Paths.get(libDir).register(watcher, ENTRY_CREATE, ENTRY_MODIFY);
            while (true) {
                // Blocks until at least one event is queued for the folder.
                WatchKey key = watcher.take();
                // All events of the key are drained before the check. A batch that also touches
                // other files in lib still counts as a change if any event names the list.
                boolean changed = key.pollEvents().stream()
                        .anyMatch(e -> CFService.INSTALLED_BUNDLES_TXT.equals(e.context().toString()));
                // reset re-arms the key. Without it, take() would never return this folder's later
                // events.
                key.reset();
                // Changes are ignored while Felix is null or while startup is still loading
                // services. In either case no setup runs for this batch.
                if (changed && CFService.felix != null && !CFService.loadingServicesAtStartup) {
                    setupAddedPackages();
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // stopped
        } catch (IOException e) {
            // A failure to create or register the watcher is logged and ends the thread. Nothing
            // in this class restarts it.
            CFLogs.SERVER_LOG.error(e);
        }
    }

    private void setupAddedPackages() {
        // The list is reloaded before the comparison, so the names added by the other process are
        // seen. The deployed list is read once, before the loop, and is not refreshed while setups
        // run.
        FelixUtil.loadCFBundles(libDir, true);
        List<String> deployed = FelixUtil.getDeployedBundleNames();
        for (String name : FelixUtil.getAllInstalledBundleNames()) {
            // A package is set up only when it is installed, not deployed and present in SETUPS.
            // For example, if mail and pdf are installed and only mail is deployed, only setupPDF
            // runs.
            if (!deployed.contains(name) && SETUPS.containsKey(name)) {
                try {
                    SETUPS.get(name).run(null);
                } catch (Throwable ex) {
                    // The package name and the exception text fill the message's arguments. If the
                    // key is absent from the messages file, the key itself is logged as the
                    // message.
                    String message = RB.getString(CFService.class, "CFService.server.initfailed", name, ex.toString());
                    CFLogs.SERVER_LOG.error(message, ex);
                }
            }
        }
    }
}
