/*
 * Boots and shuts down the server's services. The constructor fixes the root and lib paths in
 * static fields. start() brings up the core services in a fixed order, then
 * loadPackageInTopologicalOrder starts an embedded Felix OSGi container and runs one setup task
 * per module on a small thread pool. Most module setups first call _setupService, which checks the
 * installed-bundles file and deploys the bundle; they then fetch the module's service from the
 * Felix bundle context, using doPrivileged when a SecurityManager is present, and publish it
 * through ServiceFactory. stop() writes the status file, stops the published services one by one,
 * clears ServiceFactory and stops Felix.
 */
package coldfusion.server;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.bootstrap.ClassloaderHelper;
import coldfusion.bootstrap.FelixClassloader;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.config.CloudConfigService;
import coldfusion.compiler.NeoTranslator;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.graphql.client.GraphQLConfigService;
import coldfusion.java.LanguageImpl;
import coldfusion.jsp.JavaCompiler;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.license.UsageAnalytics.UsageLoggerTimer;
import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.log.CFLogLevel;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.nosql.NoSQLServiceImpl;
import coldfusion.osgi.registry.MSGraphRegistry;
import coldfusion.osgi.services.ApacheDerbyService;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.osgi.services.AzureBlobModuleService;
import coldfusion.osgi.services.CachingService;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DynamoDBService;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.FTPService;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.osgi.services.ImageService;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PostgreSQLDriverService;
import coldfusion.osgi.services.PresentationService;
import coldfusion.osgi.services.PrintService;
import coldfusion.osgi.services.PubSubService;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SamlService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.osgi.services.SessionStorageService;
import coldfusion.osgi.services.StorageService;
import coldfusion.rest.JaxRsAppEventListener;
import coldfusion.rest.JaxRsServiceImpl;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ClientScopeServiceImpl;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.dotnet.DotNetServiceImpl;
import coldfusion.scheduling.Scheduler;
import coldfusion.server.felix.FelixUtil;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.server.j2ee.sql.pool.JDBCManager;
import coldfusion.serverless.InMemoryFile;
import coldfusion.serverless.InMemoryOutputStream;
import coldfusion.serverless.LambdaXRayService;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.sql.Executive;
import coldfusion.tagext.lang.RegistryServiceImpl;
import coldfusion.util.RB;
import coldfusion.watch.WatchServiceImpl;
import coldfusion.xml.rpc.CFCServlet;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.JsafeJCE;

import jakarta.servlet.ServletContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.spi.IIORegistry;
import javax.net.ssl.SSLContext;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.StringMap;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * Subclasses supply setupRuntime and setupMetrics; everything else is here. Most state is static
 * and shared by every instance, so constructing a second instance overwrites the paths, the
 * server-type flags and the servlet context left by the first.
 */
public abstract class CFService {
    /**
     * _path is the root directory plus a trailing separator and _rootdir is the root as given,
     * both set by the constructor. getFile, getPath, getRoot and most setups build paths from them
     * without a null check, so before an instance exists they yield paths starting with the text
     * "null"; getLibPath alone returns null in that case.
     */
    public static String _path, _rootdir;
    /**
     * Platform file separator, used when the constructor builds _path and in getFile, the policy
     * and config file paths, and the apim.home class path.
     */
    private static String _sep = System.getProperty("file.separator");
    /**
     * Static although it is written through instance members, so the last constructor or
     * setContext call wins for the whole process. setupJaxrs, setupSecurity, setupWebSocketService
     * and getBootStrapClassPath read it when they run; it stays null when only the one-argument
     * constructor is used and nothing calls setContext.
     */
    public static ServletContext context;
    protected String _appServer;
    /**
     * Both flags are recomputed by every constructor call by probing for a class by name. _isJRun
     * goes to SecurityHelper in setupSecurity. _isStandalone makes start() skip the
     * licence-acceptance check and is passed to the monitoring service.
     */
    public static boolean _isJRun = false;
    public static boolean _isStandalone = false;
    /**
     * Built by setupGrootEnvironment only when the apim.home property names a directory whose lib
     * subdirectory exists. It stays null otherwise, which makes setupGrootServer skip its work;
     * stopGrootServer reuses it to load the same class again.
     */
    private ClassLoader grootClassLoader = null;
    /**
     * Set from the Boolean returned by startAPIMasInVM in setupGrootServer. stopGrootServer does
     * nothing while it is false, so the in-VM server is stopped only after a start reported
     * success.
     */
    private boolean apiManagerStarted = false;
    /**
     * Name of the system property read by setupGrootEnvironment. That method strips trailing
     * slashes and backslashes from the value and writes the cleaned value back, so later readers
     * such as the log4j configuration path in setupGrootServer see it without a trailing
     * separator.
     */
    public static final String GROOT_HOME = "apim.home";
    /**
     * Resolved through getFile, so the file sits in the lib directory, e.g.
     * /opt/cf/lib/installedBundles.txt for root /opt/cf. _setupService and
     * setupGraphQLConfigService read it to decide whether a module is installed.
     */
    public static final String INSTALLED_BUNDLES_TXT = "installedBundles.txt";
    /**
     * Key looked up in lib/licenseinfo.properties by start(); startup continues only if its value
     * equals "true", compared ignoring case.
     */
    public static final String EULA_ACCEPTED = "EULA_ACCEPTED";
    /**
     * Felix configuration key; startFelixContainer maps it to the level from
     * CFLogLevel.getFelixLogLevel().
     */
    public static final String FELIX_LOG_LEVEL = "felix.log.level";
    public static final String THREAD_LOADING_BUNDLES = "Bundle-parallel-loader";
    // Having the information to create onStart check
    public static Map<String, String> onStartNewInstalls = null;
    /**
     * Processor count taken once when the class loads; it caps the module startup pool size in
     * executor.
     */
    static int cores = Runtime.getRuntime().availableProcessors();
    /**
     * Default pool size for module startup tasks. The static block below can replace it from the
     * coldfusion.modules.startup.threads system property before any instance is built.
     */
    static int threads = 3;
    /**
     * Seconds that invokeAll in loadPackageInTopologicalOrder waits for all module tasks; tasks
     * still unfinished then are cancelled. The static block can replace it from
     * coldfusion.modules.startup.timeout.
     */
    static int MODULES_STARTUP_TIMEOUT = 120;
    
    /**
     * Pool size is the smaller of cores and threads: 8 cores with the default 3 gives 3 threads,
     * and 2 cores gives 2. As an instance field it is built at construction, after the static
     * block has parsed the property. A threads value below 1 gives a pool size below 1, which
     * newFixedThreadPool rejects with IllegalArgumentException when the instance is constructed.
     * loadPackageInTopologicalOrder shuts the pool down at its end, so that method runs once per
     * instance.
     */
    ExecutorService executor = Executors.newFixedThreadPool(cores >= threads ? threads : cores);
    /**
     * Static queue of module setup tasks. addBundleForInstallation appends to it,
     * loadPackageInTopologicalOrder hands it to invokeAll and then sets it to null, so tasks can
     * be queued only before that method finishes.
     */
    private static ArrayList<Callable<String>> listOfBundlesToInstall = new ArrayList<>();
    /**
     * True while start() and the module tasks run. _setupService reads it together with
     * onStartNewInstalls to skip redeploying bundles that were installed during this startup.
     * loadPackageInTopologicalOrder clears it after all tasks return.
     */
    public static boolean loadingServicesAtStartup = false;
    /**
     * Single Felix framework for the JVM, created once by startFelixContainer, which returns early
     * when it is already set. Bundle setups take the bundle context from it once _setupService has
     * confirmed it is non-null, and stop() stops it.
     */
    public static Felix felix;
    static {
         try {
             threads = Integer.parseInt(System.getProperty("coldfusion.modules.startup.threads", "3"));
             MODULES_STARTUP_TIMEOUT = Integer.parseInt(System.getProperty("coldfusion.modules.startup.timeout", "120"));
         } catch(NumberFormatException nfe) {}
    }

    /**
     * Stores the root with and without a trailing separator, then detects the hosting environment
     * by class presence: rootPath /opt/cf gives _path /opt/cf/ and _rootdir /opt/cf. Because the
     * fields are static, this also changes the paths seen by any earlier instance.
     */
    public CFService(String rootPath) {
        _path = rootPath+_sep;
        _rootdir = rootPath;

        try 
        {
            // Class.forName serves only as a presence test; NoClassDefFoundError is caught as well
            // because the class may exist while one of its dependencies cannot be loaded, and
            // either case counts as absent.
            Class.forName("jrunx.kernel.JRun");
            _isJRun = true;

        }
        catch (ClassNotFoundException cnfe) {_isJRun = false;}
        catch(java.lang.NoClassDefFoundError err) {_isJRun = false;}

        try 
        {
            // Same probe for the launcher class; finding it sets _isStandalone, which start() uses
            // to skip the licence-acceptance check.
            Class.forName("com.adobe.coldfusion.launcher.Launcher");
            _isStandalone = true;

        }
        catch (ClassNotFoundException cnfe) {_isStandalone = false;}
        catch(java.lang.NoClassDefFoundError err) {_isStandalone = false;}
    }

    /**
     * Runs the path and environment detection first, then stores the servlet context in the shared
     * static field.
     */
    public CFService(String rootPath, ServletContext context) {
        this(rootPath);
        this.context = context;
    }

    public ServletContext getContext() {
        return context;
    }

    public void setContext(ServletContext context) {
        this.context = context;
    }

    /**
     * Loads the implementation by class name through its public no-argument constructor, so it is
     * resolved only when this runs. start() calls it only in the Lambda environment and logs any
     * failure without stopping startup.
     */
    public static void setupLambdaXRay() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "AWS Lambda XRay"));
        Class<?> clazz = Class.forName("coldfusion.serverless.aws.xray.LambdaXRayServiceImpl");
        Constructor<?> ctor = clazz.getConstructor();
        LambdaXRayService xRayService = (LambdaXRayService) ctor.newInstance();
        ServiceFactory.setLambdaXRayService(xRayService);
    }

    /**
     * Called by start() after client storage; any exception is logged and startup continues.
     * stop() later stops whatever MetricsService the implementation published.
     */
    public abstract void setupMetrics() throws Exception;

    /**
     * The scheduler is started before it is published, so ServiceFactory never hands out an
     * unstarted scheduler. If start() throws, nothing is published and start() logs the failure.
     */
    public static void setupScheduler() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "scheduler"));
        SchedulerService scheduler = new Scheduler();
        scheduler.start();
        ServiceFactory.setSchedulerService(scheduler);
    }

    /**
     * Schedules the usage logger only when a licence service exists and reports isCheckUsage. It
     * must run after setupLicense; start() orders it that way. The Timer is not kept, and stop()
     * reaches the same UsageLoggerTimer again through getTimer(getRoot()).
     */
    public void setupUsageDataLog() throws Exception {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls != null && ls.isCheckUsage()) {
            // Five minutes in Lambda, 1440 minutes (one day) elsewhere.
            int callPeriodInMinutes = ServerlessUtil.isLambdaEnv() ? 5 : 1440;
            CFLogs.USAGEDATA_LOG.debug(RB.getString(this, "CFService.service.start", "LicensingAnalyticsInfo"));
            UsageLoggerTimer usageLoggerTimer = UsageLoggerTimer.getTimer(getRoot());
            Timer timer = new Timer();
            // Delay 0 runs the task at once. The period in milliseconds is minutes*60*1000: 1440
            // gives 86,400,000 and 5 gives 300,000, both well within int range.
            timer.scheduleAtFixedRate(usageLoggerTimer, 0, callPeriodInMinutes*60*1000);
        }
    }

    /**
     * Template for the bundle-backed setups that follow. _setupService returns false when the
     * module is not installed or Felix is missing, and the method returns with nothing published.
     * Otherwise it looks up the ImageService reference in the Felix bundle context, takes the
     * service object from it and publishes it without calling start().
     */
    public static void setupImageService(String version) throws Exception {
    	String bundleName = "image";
        if(!_setupService(bundleName, version)) {
            return;
        }
    	
    	// Safe to dereference felix here because _setupService returned true, which it does only
    	// when felix is non-null.
    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;
        // With a SecurityManager installed, the lookup and the getService call below run inside
        // doPrivileged. Permission checks then stop at this class's protection domain instead of
        // also requiring the callers' domains to hold the permissions.
        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(ImageService.class.getName());
                }
            });

        }
        else {
        	// If the bundle has registered no ImageService, the reference is null; this method
        	// does not check for that before passing it to getService.
        	serviceReg  = context.getServiceReference(ImageService.class.getName());
        }
 
        ImageService imageService;
        if (System.getSecurityManager() != null) {
            imageService = (ImageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            imageService = (ImageService) context.getService(serviceReg);

        // Published as is; this setup does not call any start method on the image service.
        ServiceFactory.setImageService(imageService);
    }

    /**
     * Same lookup pattern as setupImageService for the caching bundle; the service is published
     * without a start call.
     */
    public static void setupCachingService(String version) throws Exception {
        String bundleName = "caching";
        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;
        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
                        @Override
                        public Object run() {
                            return context.getServiceReference(CachingService.class.getName());
                        }
                    });

        } else {
            serviceReg = context.getServiceReference(CachingService.class.getName());
        }

        CachingService cs;
        if (System.getSecurityManager() != null) {
            cs = (CachingService) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
                        @Override
                        public Object run() {
                            return context.getService(serviceReg);
                        }
                    });
        } else
            cs = (CachingService) context.getService(serviceReg);

        ServiceFactory.setCachingService(cs);
    }

    /**
     * Name of the directory under the root that holds the XML configuration files and the bundles,
     * used by getFile, getLibPath and setupMonitoringService.
     */
    public static String getXMLFileDir() {
        return "lib";
    }

    /**
     * Example: with _path /opt/cf/ this returns /opt/cf/lib/coldfusion.policy.
     */
    public String getJavaPolicyFile() {
        StringBuffer sb = new StringBuffer();
        sb.append(getPath()).append("lib").append(_sep).append("coldfusion.policy");
        return sb.toString();
    }
    
    /**
     * Example: with _path /opt/cf/ this returns /opt/cf/lib/neo_jaas.policy.
     */
    public String getJassPolicyFile() {
        StringBuffer sb = new StringBuffer();
        sb.append(getPath()).append("lib").append(_sep).append("neo_jaas.policy");
        return sb.toString();
    }

    /**
     * Example: with _path /opt/cf/ this returns /opt/cf/bin/jvm.config.
     */
    public String getJvmConfigFile() {
        StringBuffer sb = new StringBuffer();
        sb.append(getPath()).append("bin").append(_sep).append("jvm.config");
        return sb.toString();
    }

    /**
     * Joins with a literal forward slash rather than _sep: with _path /opt/cf/ the result is
     * /opt/cf/registry/cf.registry. setupRegistry opens it as a plain File, not through getFile.
     */
    public static String getRegistryDir() {
        return getPath() + "registry"+"/"+"cf.registry";
    }
    
    public static String getPath() {
        return _path;
    }

    public static String getRoot() {
        return _rootdir;
    }

    /**
     * Builds the datasource executive from the drivers and datasource files in lib plus the root
     * directory, starts it, and only then publishes it. It runs inside the same startup task as
     * setupCron, so cron setup begins after this returns or fails.
     */
    public static void setupSql() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "sql"));
        Executive exec = new Executive(getFile("neo-drivers.xml"), getFile("neo-datasource.xml"), _rootdir);
        exec.start();
        ServiceFactory.setDataSourceService(exec);
    }
    
    /**
     * The version argument is unused. The service is published before start(), so ServiceFactory
     * already holds it even if start() throws.
     */
    public static void setupNoSql(String version) throws Exception
    {
        NoSQLServiceImpl noSQLService;
        noSQLService = new NoSQLServiceImpl(getFile("neo-nosql-datasource.xml"), _rootdir);
        ServiceFactory.setNoSQLService(noSQLService);
        noSQLService.start();
        
    }

    /**
     * Deploys the cfmongodb bundle through _setupService and publishes nothing here. setupZip,
     * setupExchangeService, setupDatabasecoreService, setupAdminAPI, setupCCS, setupAdministrator,
     * setupFeedService and setupSharePointService follow the same pattern.
     */
    public static void setupMongoDB(String version) throws Exception {
        String bundleName = "cfmongodb";
        if (!_setupService(bundleName, version)) {
            return;
        }
    }
    
    /**
     * Resolves a name inside the lib directory: neo-logging.xml with _path /opt/cf/ gives
     * /opt/cf/lib/neo-logging.xml. In the Lambda environment the file's bytes are copied into an
     * InMemoryFile, which is returned in its place.
     */
    public static File getFile(final String fName) {
        final File file = new File(_path+getXMLFileDir()+_sep+fName);
        if(ServerlessUtil.isLambdaEnv()) {
            return getFile(fName, file);
        }
        return file;

    }

    /**
     * Copies the file's contents into an InMemoryFile through InMemoryOutputStream. Every
     * exception and error is swallowed, so callers get null if the InMemoryFile constructor
     * failed, or the created InMemoryFile with whatever was written before a later step failed.
     */
    public static InMemoryFile getFile(final String fName, File f) {
        InMemoryFile mFile = null;
        try{
            mFile = new InMemoryFile(fName, f);
            final FileInputStream is = new FileInputStream(f);
            byte[] src = new byte[is.available()];
            is.read(src);
            is.close();
            final InMemoryOutputStream os = new InMemoryOutputStream(mFile);
            os.write(src);
            os.close();
        }
        catch(final Exception e) {     
        }
        catch(final Throwable t) {
        }
        return mFile;
    }


    /**
     * The log directory is chosen first, then the logging service is started. The start message is
     * logged only after ls.start(), so it goes through the configured logging, and the service is
     * published last. start() treats any failure here as fatal.
     */
    public static void setupLogger() throws Exception {
        String logDirectory = getLogDirectoryPath();
        LogService ls = new LogService(getFile("neo-logging.xml"), logDirectory);
        ls.start();
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class,"CFService.service.start", "logging"));
        ServiceFactory.setLoggingService(ls);
        
    }
    
    /**
     * Lambda uses the fixed path /tmp/cfusion/logs. Elsewhere it is the root's logs directory
     * without a trailing separator, e.g. /opt/cf/logs.
     */
    private static String getLogDirectoryPath()
    {
        if(ServerlessUtil.isLambdaEnv())
        {
            return "/tmp/cfusion/logs";       
        }
        else
        {
            return _path + "logs";
        }
    }

    /**
     * Registers the JsafeJCE security provider, configured for FIPS when requested. The provider
     * is skipped in Lambda, when coldfusion.disablejsafe is true, for two app-server type and
     * version combinations reported by AppServerUtils, when the licence is neither enterprise nor
     * developer, or when a provider named JsafeJCE is already present. The last check means
     * repeated calls register it at most once.
     */
    public static void setupCrypto() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "crypto"));
        boolean disableJsafe = Boolean.getBoolean("coldfusion.disablejsafe");
        int appServer = AppServerUtils.getAppServerType();
        int appServerVersion = AppServerUtils.getAppServerVersion();
        // These two AppServerUtils type and version comparisons force the provider off regardless
        // of the system property.
        if (appServer == 5 && appServerVersion < 7)
            disableJsafe = true;
        if (appServer == 2 && appServerVersion < 6)
            disableJsafe = true;
        // Needs the licence service that setupLicense publishes. Because of short-circuit
        // evaluation it is dereferenced only when not in Lambda and the provider is not disabled;
        // if it is null at that point, the resulting exception is caught and logged by start().
        LicenseService licenseService = ServiceFactory.getLicenseService();
        if (!ServerlessUtil.isLambdaEnv() && !disableJsafe && (licenseService.isEnterprise() || licenseService.isDeveloper()) && Security.getProvider("JsafeJCE") == null) {
            String algo = System.getProperty("coldfusion.jsafe.defaultalgo");
            // The default random algorithm property is set only when coldfusion.jsafe.defaultalgo
            // is non-empty; an unset or empty value leaves the provider's own default.
            if(algo !=null && algo.length()>0) {
                Security.setProperty("com.rsa.crypto.default.random",algo);
            }
            try
            {
                // Mode selection applies only when the library reports FIPS 140 compliance.
                // Without coldfusion.enablefipscrypto the library is put in mode 1. With it, the
                // self-test must pass before mode 2 is set.
                if (CryptoJ.isFIPS140Compliant())
                {
                    boolean fipsMode = Boolean.getBoolean("coldfusion.enablefipscrypto");

                    if (!fipsMode)
                    {
                        CryptoJ.setMode(1);
                    }

                    else
                    {
                        // A failed self-test is logged as fatal and the method returns before the
                        // provider is registered, so no JsafeJCE provider is added in that run.
                        if (!CryptoJ.selfTestPassed())
                        {
                            CFLogs.SERVER_LOG.fatal(RB.getString(CFService.class, "CFService.server.nojsafe", "Self Test failed"));
                            return;
                        }

                        CryptoJ.setMode(2);
                    }
                }
                // Without a SecurityManager the provider is added directly; with one, the same
                // steps run inside doPrivileged so that only this class's protection domain needs
                // permission to modify the provider list.
                if(System.getSecurityManager()==null)
                {
                    final Provider jsafe = new JsafeJCE();
                    // Security.addProvider returns the position assigned to the provider, or -1 if
                    // a provider with that name is already installed, so the success message is
                    // logged only when this call really added it.
                    final int r = Security.addProvider(jsafe);
                    if (r > 0)
                    CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                }
                else
                {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            final Provider jsafe = new JsafeJCE();
                            final int r = Security.addProvider(jsafe);
                            if (r > 0)
                                CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.server.jsafeok", Double.toString(jsafe.getVersion()), jsafe.getInfo()));
                            return null;
                       }
                    });
                }               
            }
            catch (Throwable e)
            {
                // The privileged branch wraps checked exceptions in PrivilegedActionException;
                // unwrapping logs the real cause. Every throwable from the provider setup ends
                // here and is logged as an error, so crypto setup never fails startup.
                if (e instanceof PrivilegedActionException)
                {
                    e = ((PrivilegedActionException)e).getException();
                }
                CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.nojsafe", e.toString()), e);
            }
        }
    }

    /**
     * Bundle-backed like setupImageService. The mail spool service is published before start() is
     * called, so ServiceFactory already holds it while it starts and stop() can find it even if
     * start throws.
     */
    public static void setupMail(String version) throws Exception {

    	String bundleName = "mail";
    	
        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(MailSpoolService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(MailSpoolService.class.getName());
        }

        MailSpoolService mss;
        if (System.getSecurityManager() != null) {
            mss = (MailSpoolService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {  
            mss = (MailSpoolService) context.getService(serviceReg);
        }

        ServiceFactory.setMailSpoolService(mss);
        mss.start();
    }

    /**
     * Same lookup pattern for the search bundle. The Solr service is published and then started,
     * and stop() stops it when ServiceFactory still holds it.
     */
    public static void setupSolr(String version) throws Exception {
        String bundleName = "search";

        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(SolrService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(SolrService.class.getName());
        }

        SolrService solrService;
        if (System.getSecurityManager() != null) {
            solrService = (SolrService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            solrService = (SolrService) context.getService(serviceReg);
        }

        ServiceFactory.setSolrService(solrService);
        solrService.start();
    }

    /**
     * In Lambda no bundle is used: the debug implementation is loaded by class name and built with
     * the neo-debug.xml file from getFile, then published without a start call. Otherwise the
     * debugger bundle is deployed and its DebuggingService is started before it is published.
     */
    public static void setupDebugging(String version) throws Exception {
        if (ServerlessUtil.isLambdaEnv()) {
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "AWS Lambda XRay"));
            Class<?> clazz = Class.forName("coldfusion.serverless.debug.DebugServiceImpl");
            Constructor<?> ctor = clazz.getConstructor(File.class);
            DebuggingService debuggingService = (DebuggingService) ctor.newInstance(getFile("neo-debug.xml"));
            ServiceFactory.setDebuggingService(debuggingService);
            return;
        }
        
        String bundleName = "debugger";
        
        if(!_setupService(bundleName, version)) {
            return;
        }


        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(DebuggingService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(DebuggingService.class.getName());
        }

        DebuggingService debuggingService;
        if (System.getSecurityManager() != null) {
            debuggingService = (DebuggingService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {  
            debuggingService = (DebuggingService) context.getService(serviceReg);
        }
        // Started before being published, so if start throws, ServiceFactory keeps whatever
        // debugging service it held before.
        debuggingService.start();
         ServiceFactory.setDebuggingService(debuggingService);

    }

    /**
     * Called by start() after NoSQL and before client storage; failures are logged and startup
     * continues. Later setups such as setupSessionStorageService, setupCorba and setupGrootServer
     * call ServiceFactory.getRuntimeService(), which this is expected to provide.
     */
    public abstract void setupRuntime() throws Exception;

    /**
     * Deploys the scheduler bundle and uses its CronService. Startup runs it in the same task as
     * setupSql, right after it, with the task's version argument, which is null.
     */
    public static void setupCron(String version) throws Exception {
        String bundleName = "scheduler";

        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(CronService.class.getName());
                }
            });
        }
        else {
            serviceReg = context.getServiceReference(CronService.class.getName());
        }

        CronService cs;
        if (System.getSecurityManager() != null) {
            cs = (CronService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });

        }
        else
            cs = (CronService) context.getService(serviceReg);

        // Started before publication, so ServiceFactory exposes only a started CronService; stop()
        // stops it when present.
        cs.start();
        ServiceFactory.setCronService(cs);
    }
    /**
     * Publishes the session storage service from the redissessionstorage bundle, then asks the
     * runtime service to initialise its session store with true. That step requires the runtime
     * service from setupRuntime to be in place already.
     */
    public static void setupSessionStorageService(String version)  throws Exception {
    	
    	String bundleName = "redissessionstorage";
    	
    	 if(!_setupService(bundleName, version)) {
             return;
         }
    	 
    	 BundleContext context = felix.getBundleContext();
         ServiceReference<?> serviceReg;
         
         if (System.getSecurityManager() != null) {
             serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                 public Object run () {
                     return context.getServiceReference(SessionStorageService.class.getName());
                 }
             });

         }
         else {
             serviceReg = context.getServiceReference(SessionStorageService.class.getName());
         }
  
        SessionStorageService sss;
        if (System.getSecurityManager() != null) {
            sss = (SessionStorageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            sss = (SessionStorageService) context.getService(serviceReg);
       
        ServiceFactory.setSessionStorageService(sss);
        ServiceFactory.getRuntimeService().initSessionStore(true);
    }
    
    /**
     * Deploys the zip bundle and publishes nothing; calling it only ensures the bundle is
     * installed and deployed.
     */
    public static void setupZip(String version) throws Exception {

    	String bundleName = "zip";
        
        if(!_setupService(bundleName, version)) {
            return;
        }
    }
    
    /**
     * Builds the client scope service from neo-clientstore.xml, starts it and then publishes it.
     * stop() calls stop on whatever ServiceFactory holds.
     */
    public static void setupClientStorage() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "client"));
        ClientScopeService clientScopeService = new ClientScopeServiceImpl(getFile("neo-clientstore.xml"));
        clientScopeService.start();
        ServiceFactory.setClientScopeService(clientScopeService);
    }

    /**
     * Runs as a server start, not a command-line compile, so the implementation class is resolved
     * the normal way unless in Lambda.
     */
    public static void setupXmlrpc(String version) throws Exception {
        setupXmlrpc(version, false);
    }

    /**
     * Deploys the axis bundle through its own path in _setupService and adds the matching jars
     * from lib/bundleaxis to the bootstrap class loader. It then builds the XML-RPC service
     * reflectively from neo-xmlrpc.xml and the stubs directory, sets its class path, publishes and
     * starts it. Last, it wires the web-service servlets if the CFC servlet already exists.
     */
    public static void setupXmlrpc(String version, boolean isCommandLineCompile) throws Exception {
        String bundleName = "axis";
        
        if(!_setupService(bundleName, version)) {
            return;
        }
       
        // The jars are added before the class lookup below, so that XmlRpcServiceImpl and its
        // dependencies can be found through the bootstrap loader. Only jars that FelixUtil lists
        // for this axis version are added.
        List<URL> urls = addToClassPath(new File(getLibPath() + File.separator + "bundleaxis"), version);
        URL []fileURLs = new URL[urls.size()];
        addURLToSystemClassLoader(urls.toArray(fileURLs));
        
        // Constructor arguments are the config file and the stub directory: with _path /opt/cf/
        // that is /opt/cf/lib/neo-xmlrpc.xml and /opt/cf/stubs.
        File xconfig = getFile("neo-xmlrpc.xml"); 
        String stubDir = _path+"stubs";
        XmlRpcService xmls = null;
        Class[] xmlrpcArgsClasses = { File.class, String.class};
        Object[] xmlrpcArgs = {xconfig, stubDir};
        Constructor<XmlRpcService> xmlrpcArgsConstructor;
        try {
            Class classDefxmlRpcServiceImpl;
            // In a normal server start Class.forName uses this class's loader; in Lambda or a
            // command-line compile the class is loaded explicitly through
            // BootstrapClassLoader.instance(), where the jars were just added, and initialised on
            // load.
            if(!ServerlessUtil.isLambdaEnv() && !isCommandLineCompile){
                classDefxmlRpcServiceImpl = Class.forName("coldfusion.xml.rpc.module.XmlRpcServiceImpl");
            } else {
                classDefxmlRpcServiceImpl = Class.forName("coldfusion.xml.rpc.module.XmlRpcServiceImpl", true, BootstrapClassLoader.instance());
            }
            xmlrpcArgsConstructor = classDefxmlRpcServiceImpl.getConstructor(xmlrpcArgsClasses);
            xmls = (XmlRpcService)instantiateObject(xmlrpcArgsConstructor, xmlrpcArgs);
        }
        catch(Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.initfailed", "axis", e.toString()), e);
        }
        // Any lookup or construction failure has already been logged; the method then returns
        // quietly with no XML-RPC service published.
        if (xmls == null) {
            return;
        }
        // The class path is set before start() so the service starts with the bootstrap class path
        // from getBootStrapClassPath.
        xmls.setClassPath(getBootStrapClassPath());
        ServiceFactory.setXmlRpcService(xmls);
        xmls.start();

        // The server started after the servlet was initialized; need to initialize the web service servlets
        CFCServlet cfcServlet = CFCServlet.getCFCServlet();
        // If the CFC servlet was created before this service existed, its axis and axis2 servlets
        // are built now from its own servlet config; otherwise this step is skipped.
        if(cfcServlet != null){
            cfcServlet.cfAxisServlet = xmls.initCFAxisServlet(cfcServlet.getServletConfig());
            cfcServlet.cfAxis2Servlet = xmls.initCFAxis2Servlet(cfcServlet.getServletConfig());
        }
    }

    /**
     * Returns the new instance, or null after logging if the constructor throws; setupXmlrpc
     * treats null as "no service".
     */
    private static Object instantiateObject(Constructor constructor, Object[] arguments){
        Object object = null;
        try {
            object = constructor.newInstance(arguments);
        }
        catch(Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class, "CFService.server.initfailed", "axis", e.toString()), e);
        }
        return object;
    }

    /**
     * Despite its name this adds to BootstrapClassLoader.instance(), by reflectively calling the
     * protected URLClassLoader.addURL; the call succeeds only if that loader is a URLClassLoader.
     * A failure, including a refused setAccessible, is printed to standard error, and because the
     * loop is inside the try, the remaining URLs are skipped.
     */
    public static void addURLToSystemClassLoader(URL[] url) {
        BootstrapClassLoader loader = BootstrapClassLoader.instance();
        Class classLoaderClass = URLClassLoader.class;
        try {
            Method method = classLoaderClass.getDeclaredMethod("addURL", new Class[] { URL.class });
            method.setAccessible(true);
            for (int i = 0; i < url.length; i++) {
                method.invoke( loader, new Object[] {url[i]});
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A missing path gives an empty list, a directory gives its version-matched jars from
     * getJarsInDir, and a single file gives just its own URL. A malformed URL is reported on
     * standard error and left out.
     */
    private static List<URL> addToClassPath(File axisLibDir, String version) {
        List<URL> cpList = new ArrayList<URL>();
        if ( axisLibDir.exists() ) {
            if ( axisLibDir.isDirectory() ) {
                cpList.addAll(getJarsInDir(axisLibDir, version));
            }else {
                try
                {
                    cpList.add(axisLibDir.toURL());
                }
                catch (MalformedURLException murl)
                {
                    System.err.println(murl.getMessage() + ": url=" + murl);
                }
            }
        }
        return cpList;

    }

    //
    // Collects the jar and zip files in a directory that belong to the current axis version
    //
    public static List getJarsInDir(File axisLibDir, String version) {
        // Filled with URL objects despite the raw List type; callers copy them into a URL array.
        List list = new Vector();

        File[] libFiles = axisLibDir.listFiles();
        // File names that the axis bundle of this version depends on, as listed by FelixUtil; a
        // file must appear here to be added.
        List<String> jarsApplicableToCurrentAxisVersion = FelixUtil.getAxisDependencies("axis", version);
        for ( int i = 0; i < libFiles.length; i++ )
        {
            String fileName = libFiles[i].getName();
            // A file is kept only if its name is in that list and ends in .jar or .zip: x.jar in
            // the list is kept, while x.jar not in the list, or x.txt in the list, is skipped.
            if(jarsApplicableToCurrentAxisVersion.contains(fileName) && (fileName.endsWith(".jar") || fileName.endsWith(".zip")))
            {
                URL url = toURL(libFiles[i]);

                if ( url != null )
                    list.add(url);
            }
        }
        return list;
    }

    /**
     * Returns null instead of throwing, and getJarsInDir drops null results.
     */
    private static URL toURL(File file)
    {
        try
        {
            return file.toURL();
        }
        catch (MalformedURLException e)
        {
                return null;
        }
    }

    /**
     * Jax-rs setup for the app. Creates, starts and registers the jaxrs service
     * and adds its application event listener.
     * 
     * @throws Exception
     */
    public static void setupJaxrs(String version) throws Exception {

        // Unlike the bundle-backed setups it does not check the installed-bundles file, and the
        // version parameter is unused; bundleName only labels the log line. The application event
        // listener is registered before the service starts, and the service is published after a
        // successful start.
        String bundleName = "rest";
        
        JaxRsService jaxrs = null;
        java.io.File config = getFile("neo-jaxrs.xml");
        jaxrs = new JaxRsServiceImpl(config, context);
        JaxRsAppEventListener listener = new JaxRsAppEventListener();
        EventListeners.addApplicationEventListener(listener);
        jaxrs.start();
        ServiceFactory.setJaxRsService(jaxrs);
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", bundleName));
    }

    /**
     * Joins the servlet-derived class path with the compiler's class path. Example on Unix:
     * servlet class path a.jar and compiler class path b.jar give a.jar:b.jar. With no servlet
     * context the result starts with the separator, as in :b.jar.
     */
    public static String getBootStrapClassPath() {
        JavaCompiler compiler = new JavaCompiler();
        StringBuffer buf = new StringBuffer();
        if (context != null)
           buf = new StringBuffer(JavaCompiler.createClasspath(context));
        buf.append(File.pathSeparatorChar);
        buf.append(compiler.getClasspath());
        return buf.toString();
    }

    /**
         * New Graphing Service
         * 
         * @throws Exception
         */
        public static void setupGraphing(String version) throws Exception {
            // Bundle-backed chart setup; the graphing service is started before being published as
            // the new graphing service, which stop() stops first among the chart-related services.
            String bundleName = "chart";
            
            if(!_setupService(bundleName, version)) {
                return;
            }
    
            BundleContext context = felix.getBundleContext();
            ServiceReference<?> serviceReg;
    
            if (System.getSecurityManager() != null) {
                serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run () {
                        return context.getServiceReference(GraphingService.class.getName());
                    }
                });
    
            }
            else {
                serviceReg = context.getServiceReference(GraphingService.class.getName());
            }
    
            GraphingService gs;
            if (System.getSecurityManager() != null) {
                gs = (GraphingService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run () {
                        return context.getService(serviceReg);
                    }
                });
            }
            else {
                gs = (GraphingService) context.getService(serviceReg);
            }
            
            gs.start();
            ServiceFactory.setNewGraphingService(gs);
        }

    /**
     * FeatureRouter builds the archive deploy service from neo-archivedeploy.xml and the root; it
     * is started, then published, and stop() stops it first.
     */
    public static void setupArchiveDeploy() throws Exception {
                CFLogs.SERVER_LOG.info(RB.getString(CFService.class,
                                "CFService.service.start", "archive"));
                File aconfig = getFile("neo-archivedeploy.xml");
                ArchiveDeployService ads = FeatureRouter.getInstance().createArchiveDeployService(aconfig, _rootdir);
                ads.start();
                ServiceFactory.setArchiveDeployService(ads);
        }

    /**
     * Uses the registry file from getRegistryDir and the neo-registry.xml config from lib; start()
     * skips this in Lambda.
     */
    public static void setupRegistry() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class,"CFService.service.start", "registry"));
        File rfile = new File(getRegistryDir());
        File rconffile = getFile("neo-registry.xml");
        RegistryService rs = new RegistryServiceImpl(rfile, rconffile);
        rs.start();
        ServiceFactory.setRegistryService(rs);
    }
    
    /**
     * Reads license.properties from lib, starts the licence service and publishes it. start() runs
     * this before setupCrypto and setupUsageDataLog, which both read the published licence
     * service.
     */
    public static void setupLicense() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "license"));
        File lfile = getFile("license.properties");
        LicenseService ls ;
        ls = new LicenseServiceImpl(lfile);
        
        ls.start();
        ServiceFactory.setLicenseService(ls);
    }

    
    
    /**
     * An instance method because SecurityHelper is built from this object and the _isJRun flag.
     * The security manager also gets the config, password and custom role files plus the shared
     * servlet context. start() rethrows any failure here, which ends startup.
     */
    public void setupSecurity() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "security"));
        File config = getFile("neo-security.xml");
        File password = getFile("password.properties");
        File roles = getFile("customroles.properties");
        SecurityHelper helper = new SecurityHelper(this, _isJRun);
        SecurityService sc = new coldfusion.security.SecurityManager(config, password, roles, _rootdir, helper, context);
        sc.start();
        ServiceFactory.setSecurityService(sc);
        
    }

    /**
     * Bundle-backed document setup; the service is published and then started, and stop() stops it
     * when present.
     */
    public static void setupDocument(final String version) throws Exception {
    	String bundleName = "document";
        
        if(!_setupService(bundleName, version)) {
            return;
        }

    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(DocumentService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(DocumentService.class.getName());
        }

        DocumentService docService;
        if (System.getSecurityManager() != null) {
            docService = (DocumentService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {  
            docService = (DocumentService) context.getService(serviceReg);
        }
        ServiceFactory.setDocumentService(docService);
        docService.start();
    }
     /**
      * Deploys the ormsearch bundle and publishes its ORMSearchService without calling start.
      */
     public static void setupORMSearch(String version) throws Exception {
    	String bundleName = "ormsearch";
    	
    	if(!_setupService(bundleName, version)) {
           return ;
        }
    	 
    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(ORMSearchService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(ORMSearchService.class.getName());
        }

       ORMSearchService ormSearchService;
        if (System.getSecurityManager() != null) {
            ormSearchService = (ORMSearchService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            ormSearchService = (ORMSearchService) context.getService(serviceReg);
        }

        ServiceFactory.setOrmSearchService(ormSearchService);
    }

    /**
     * Deploys the eventgateways bundle, publishes its EventGatewayService and then starts it;
     * stop() stops it when present.
     */
    public static void setupEventProcessor(String version) throws Exception {
    	String bundleName = "eventgateways";

        if(!_setupService(bundleName, version)) {
            return ;
        }
    	
    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(EventGatewayService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(EventGatewayService.class.getName());
        }

        EventGatewayService eventService;
        if (System.getSecurityManager() != null) {
            eventService = (EventGatewayService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {  
            eventService = (EventGatewayService) context.getService(serviceReg);
        }
        ServiceFactory.setEventProcessorService(eventService);
        eventService.start();

    }
    /**
     * Built from neo-watch.xml and the lib directory, started, and published before
     * registerServices runs, so the registration step can already reach it through ServiceFactory.
     */
    public static void setupWatchService() throws Exception {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "WatchService"));
        File config = getFile("neo-watch.xml");
        String libDirectory  = _path +  "lib";
        WatchService watchservice = new WatchServiceImpl(config,libDirectory);
        watchservice.start();
        ServiceFactory.setWatchService(watchservice);
        watchservice.registerServices();
    }

    /**
     * The lib_dir and log_dir system properties are set first, even when the module is not
     * installed, so they are visible while the bundle deploys and starts. With _path /opt/cf/ they
     * are /opt/cf/lib/ and /opt/cf/logs/.
     */
    public static void setupMonitoringService(String version) throws Exception {
        System.setProperty("lib_dir", (_path+getXMLFileDir()) + _sep);
        System.setProperty("log_dir", (_path+"logs") + _sep);
        
        String bundleName = "pmtagent";
        if(!_setupService(bundleName, version)) {
            return ;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(MonitoringService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(MonitoringService.class.getName());
        }

        MonitoringService monitoringService;
        if (System.getSecurityManager() != null) {
            monitoringService = (MonitoringService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            monitoringService = (MonitoringService) context.getService(serviceReg);
        }

        ServiceFactory.setMonitoringService(monitoringService);

        // The standalone flag is handed over before start() so the service starts knowing how the
        // server was launched.
        monitoringService.setStandaloneCF(_isStandalone);

        monitoringService.start();
    }

    /**
     * Deploys the pdf bundle and publishes its PDFService without calling start.
     */
    public static void setupPDF(final  String version) throws Exception{
        String bundleName = "pdf";
        
        if(!_setupService(bundleName, version)) {
            return;
        }

    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(PDFService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(PDFService.class.getName());
        }

        PDFService ps;
        if (System.getSecurityManager() != null) {
            ps = (PDFService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            ps = (PDFService) context.getService(serviceReg);

        ServiceFactory.setPDFService(ps);
    }

    
    /**
     * Shared first step of every bundle-backed setup. It returns false when the module is absent
     * from installedBundles.txt, and otherwise deploys the bundle unless it was installed during
     * this startup. The result is true only when the Felix framework exists. Callers go on to use
     * felix only after true.
     */
    private static boolean _setupService(String bundleName, String version) throws Exception
    {
        // Not installed means a log line and false; nothing is deployed.
        if(!FelixUtil.isModuleInstalled(bundleName, getInstalledBundlesFile()))
        {
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.notdeployed", bundleName));
            return  false;
        }
        boolean alreadyDeployed = false;
        // During startup, a bundle listed in onStartNewInstalls was deployed when it was
        // installed, so it is not deployed again.
        if(loadingServicesAtStartup && onStartNewInstalls != null && onStartNewInstalls.containsKey(bundleName)) {
            // this is the first time we install the package, so no need to deploy again
            alreadyDeployed = true;
        }
         if(!alreadyDeployed) {
            // A null version, which is what every startup task passes, is resolved to the version
            // FelixUtil selects for installation.
            if(version == null) {
                version = FelixUtil.getCurrentVersionToInstall(bundleName);
            }
            // The axis bundle, matched ignoring case, uses its own deploy routine; every other
            // name uses deployBundle with the same lib path.
            if(bundleName.equalsIgnoreCase("axis")) {
                FelixUtil.deployAXISBundle(bundleName, version, getLibPath());
            }
            else {
                FelixUtil.deployBundle(bundleName, version, getLibPath());
            }
        }
        // The start message is suppressed when invoked from the client and for the
        // felixclassloader bundle.
        if (!FelixUtil.invokedFromClient && !bundleName.equals("felixclassloader"))
        {
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.module.start", bundleName));
        }
        // Deployment above can still run while felix is null; the false result then stops callers
        // before they dereference it.
        if (null == felix) {
            return false;
        }
        return true;
    }

    /**
     * Deploys the corba bundle. Unlike most setups, it tolerates a missing service: a null
     * reference yields a null service, which is still published. The proxy factory and the
     * runtime's loadCorba step happen only when the service exists.
     */
    public static void setupCorba(String version) throws Exception {
        String bundleName = "corba";
        
        if(!_setupService(bundleName, version)) {
            return;
        }
        
        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(CorbaService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(CorbaService.class.getName());
        }

        CorbaService corbaService;
        if (System.getSecurityManager() != null) {
            corbaService = (CorbaService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return serviceReg == null ? null : context.getService(serviceReg);
                }
            });
        }
        else
            corbaService = serviceReg == null ? null : (CorbaService) context.getService(serviceReg);

        ServiceFactory.setCorbaService(corbaService);
        // The proxy factory is registered under the key CORBA before the runtime service loads
        // corba, so that load can already find the factory.
        if(corbaService != null) {
            ProxyFactory.registerFactory("CORBA", corbaService.getCorbaProxyFactory());
            ServiceFactory.getRuntimeService().loadCorba();
        }
    }

    /**
     * Deploys the htmltopdf bundle, publishes its PDFGService and then starts it.
     */
    public static void setupPDFGService(final String version) throws Exception {
        String bundleName = "htmltopdf";

        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(PDFGService.class.getName());
                }
            });

        } else
            serviceReg = context.getServiceReference(PDFGService.class.getName());


        PDFGService pdfgService;
        if (System.getSecurityManager() != null) {
            pdfgService = (PDFGService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        } else
            pdfgService = (PDFGService) context.getService(serviceReg);

        ServiceFactory.setPDFGService(pdfgService);
        pdfgService.start();
    }

    /**
     * Deploys the awslambda bundle and publishes its AwsLambdaService without calling start.
     */
    public static void setupAwsLambdaService(String version) throws Exception {
        String bundleName = "awslambda";
        
        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(AwsLambdaService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(AwsLambdaService.class.getName());
        }

        AwsLambdaService lambdaService;
        if (System.getSecurityManager() != null) {
            lambdaService = (AwsLambdaService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            lambdaService = (AwsLambdaService) context.getService(serviceReg);
        }

        ServiceFactory.setLambdaService(lambdaService);
    }

      /**
       * Uses the dotnet bundle only as an installed-and-deployed gate; the service itself is
       * DotNetServiceImpl built from neo-dotnet.xml, started, published, and its proxy factory
       * registered.
       */
      public static void setupDotNetService(String version) throws Exception {
        String bundleName = "dotnet";
        
        if(!_setupService(bundleName, version)) {
            return;
        }

        File config = getFile("neo-dotnet.xml");
        DotNetService dotNetService = new DotNetServiceImpl(config);
        dotNetService.start();
        ServiceFactory.setDotNetService(dotNetService);
        ProxyFactory factory = dotNetService.getDotNetProxyFactory();
        // The same factory object is registered under two names, so both lookups resolve to one
        // factory.
        ProxyFactory.registerFactory("DOTNET", factory);
        // Register the factory for dotnet.
        ProxyFactory.registerFactory(".NET", factory);
    }

    /**
     * The bundle context is named bundleContext rather than context, so the static servlet context
     * stays visible and is the value passed to webSocketService.start below. The service is
     * published before it starts.
     */
    public static void setupWebSocketService(final String version) throws Exception {
        String bundleName = "websocket";

        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext bundleContext = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
                        public Object run() {
                            return bundleContext.getServiceReference(WebSocketService.class.getName());
                        }
                    });
        } else {
            serviceReg = bundleContext.getServiceReference(WebSocketService.class.getName());
        }

        WebSocketService webSocketService;
        if (System.getSecurityManager() != null) {
            webSocketService = (WebSocketService) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
                        public Object run() {
                            return bundleContext.getService(serviceReg);
                        }
                    });
        } else
            webSocketService = (WebSocketService) bundleContext.getService(serviceReg);

        ServiceFactory.setWebsocketService(webSocketService);
        webSocketService.start(context);
    }
    
    /**
     * Needs the security service from setupSecurity; startup runs it as the last queued module
     * task.
     */
    public static void setupSecureProfileService() throws Exception {
        ServiceFactory.getSecurityService().loadSecureProfileHelper();
    }

    /**
     * Runs startup in a fixed order. Logging and the serialization filter come first, and their
     * failure aborts startup. Then the licence-acceptance check, secure storage, licence, crypto,
     * then security, whose failure also aborts. Later services log their errors and continue. The
     * bundle modules load last, then the status file records started.
     */
    public void start() throws Throwable {
        long startTime = System.currentTimeMillis();
        // Set before any setup so that _setupService already treats the whole run as startup.
        loadingServicesAtStartup = true;
        // The update-check properties are set before logging or any module starts, so the
        // libraries that read them see the values.
        setSystemProperties();
        try {
            // Logging must come first because every later failure is reported through it. If it
            // fails, the message goes to standard output, to the server log only when that logger
            // exists, and startup is aborted with a RuntimeException.
            setupLogger();
        }
        catch (Throwable ex) 
        {
            System.out.println(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
            ex.printStackTrace();
            if (Logger.isLogger("coldfusion.server")) {
            CFLogs.SERVER_LOG.fatal(RB
            		       .getString(this, "CFService.server.initfailed", 
            		            "Logging", ex.toString()), 
            		            ex); 
            }
            throw new RuntimeException(RB.getString(this, "CFService.server.initfailed", "Logging", ex.toString()));
        }
        
        try{
            // The Java serialization filter from the root directory is loaded before any other
            // service; a failure is logged as fatal and rethrown, ending startup.
            SerializationFilterManager.loadJavaSerializationFilter(_rootdir);
            CFLogs.SERVER_LOG.info(RB.getString(CFService.class,"CFService.service.start", "SerializationFilter"));  
        }
        catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.fatal(RB.getString(this, "CFService.server.initfailed","SerializationFilter", ex.toString()), ex);
            throw ex;
        }
 
        // The acceptance check applies only when not launched standalone and not in Lambda. It
        // passes when lib/licenseinfo.properties exists and its EULA_ACCEPTED value is true
        // ignoring case; a missing file, a read error or any other value counts as not accepted.
        if (!_isStandalone && !ServerlessUtil.isLambdaEnv()) {
            Properties props = new Properties();
            boolean eulaAccepted = false;

            File eulaAcceptFile = new File(getLibPath()+"/licenseinfo.properties");
            if(eulaAcceptFile != null && eulaAcceptFile.exists()){
                try {
                    props.load(new FileReader(eulaAcceptFile));
                } catch (IOException e) {/*Ignore*/}

                String eulaAcceptVal = props.getProperty(EULA_ACCEPTED);
                if(eulaAcceptVal != null && eulaAcceptVal.equalsIgnoreCase("true")){
                    eulaAccepted = true;
                }
            }
            if(!eulaAccepted){
                // The bin path in the message uses a backslash on Windows: root C:\cf gives
                // C:\cf\bin, root /opt/cf gives /opt/cf/bin.
                boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
                String path = getRoot() + "/bin";
                if (isWindows) {
                    path = getRoot() + "\\bin";
                }
                String message = RB.getString(this, "CFService.eula.accept", path);
                System.err.println(message);
                CFLogs.SERVER_LOG.fatal(message);
                // The message goes to standard error and the server log, then the JVM exits with
                // status 3 before any further service starts.
                System.exit(3);
            }
        }
        
        try
        {
            if(ServerlessUtil.isLambdaEnv())
                setupLambdaXRay();
        }
        catch(Throwable ex)
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "AWS Lambda XRay", ex.toString()), ex);
        }
        
        try
        {
            // Secure storage starts before the licence service; a failure is printed and logged,
            // and startup continues.
            setupSecureStorageService();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","Secure Storage",ex.toString()), ex);
        }
        try {
            // Licence setup comes before crypto and usage logging, which both call
            // ServiceFactory.getLicenseService().
            setupLicense();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "License", ex.toString()),ex);
        }

        try
        {
            setupCrypto();
        }
        catch(Throwable ex)
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","Cryptograpic",ex.toString()), ex);
        }
        try{
            // The only failure after the serialization filter that is rethrown; startup stops here
            // if security cannot start.
            setupSecurity();
        }catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","Security",ex.toString()), ex);
            throw ex;
        }

        try{
            setupScheduler();
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "Scheduler", ex.toString()), ex);
        }
        
        try{
            setupUsageDataLog();
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "UsageLogger", ex.toString()), ex);
        }         
        
        try{
           setupWatchService();
        }catch(Throwable ex){            
            CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "WatchService", ex.toString()), ex);
        }
        
        try{
           // Called with a null version, which setupNoSql ignores.
           setupNoSql(null);
        }catch(Throwable ex){
            CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "NoSQL", ex.toString()), ex);
        }         

        try
        {
            // The runtime service set up here is used later by client storage, session storage,
            // corba and server-status lookups.
            setupRuntime();
        }
        catch(Throwable ex)
        {
           CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","Runtime",ex.toString()), ex);
        }
        try{
            setupClientStorage();
        }catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "Client Storage", ex.toString()), ex);
        }
        
        try {
            setupMetrics();
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "Metrics", ex.toString()), ex);
        }
        
        try{
            setupArchiveDeploy();
        }catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","Archive/Deploy",ex.toString()), ex);
        }
        try{
            setupVendorCredentialService();
        }catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "vendorCredential", ex.toString()), ex);
        }
        try{
            setupJaxrs(null);
        }catch (Throwable ex)	
        {
        	CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "JAXRS", ex.toString()), ex);
        }
        
        try {
            // The registry service is skipped in Lambda; elsewhere a failure is logged and startup
            // continues.
            if(!ServerlessUtil.isLambdaEnv()) {
                setupRegistry();
            }
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this,"CFService.server.initfailed", "Registry", ex.toString()),ex);
        }
        
        try {
            setupImageProviders();
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this,"CFService.server.initfailed", "JAI", ex.toString()), ex);
        }

        try {
            // Only Exception is caught here; an Error thrown while loading modules propagates out
            // of start().
            loadPackageInTopologicalOrder();
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class,"exception_parallel_bundle_loading"), ex);
        }

        CFLogs.SERVER_LOG.info(RB.getString(this,"CFService.server.start"));
        // Reached only after all module tasks returned or timed out; the status file is then set
        // to started.
        updateServerStatus("started");
    }
    
    
    
    /**
     * Starts Felix, deploys the felixclassloader bundle synchronously, queues one task per module
     * and runs them all on the pool with invokeAll. Tasks begin in the listed order but run
     * concurrently, up to the pool size. Afterwards it clears the startup flag, updates
     * installedBundles.txt when bundles were installed during startup, shuts the pool down, forces
     * the default SSLContext and starts the config file watcher.
     */
    public void loadPackageInTopologicalOrder(){
        
        loadingServicesAtStartup = true;
        // Felix must exist before any bundle is deployed; startFelixContainer does nothing when it
        // is already running.
        startFelixContainer(this.getLibPath());
       

        try {
            // Equivalent to: not in Lambda, or felixclassloader is installed for Lambda. It runs
            // before any module task so the bootstrap loader gets the Felix class loader first.
            if(!ServerlessUtil.isLambdaEnv() || (ServerlessUtil.isLambdaEnv() && FelixUtil.isLambdaModuleInstalled("felixclassloader"))){
                setupFelixclassloader();
            }
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this,"CFService.server.initfailed", "felixclassloader", ex.toString()), ex);
        }
        
        // Every addBundleForInstallation call below passes null as its argument, so the version
        // parameter inside each lambda is null. _setupService then resolves the version per
        // bundle.
        addBundleForInstallation((version) ->{ try{
            setupImageService(null);
           }catch(Throwable ex) {
               CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","image",ex.toString()), ex); 
           } }, null);

        addBundleForInstallation((version) ->{ try{
            setupMSGraphService(version);
           }catch(Throwable ex) {
               CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","msgraph",ex.toString()), ex); 
           } }, null);
        
        addBundleForInstallation((version) ->{ try{
        	setupDocument(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","document",ex.toString()), ex); 
           } }, null);
        
        addBundleForInstallation((version) ->{ try{
            setupGraphQLConfigService();
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "graphQLConfig", ex.toString()), ex);
           } }, null);

        addBundleForInstallation((version) ->{ try{
            setupCloudConfigService();
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "cloudConfig", ex.toString()), ex);
           } }, null);

        addBundleForInstallation((version) -> { try{
           	setupAdminAPI(version);
               }catch(Throwable ex) {
               	CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","adminapi",ex.toString()), ex);
               } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupXmlrpc(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","axis",ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) ->{ try{
           	setupCachingService(null);
           }catch (Throwable ex) 
           {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "caching", ex.toString()), ex);
           } }, null);

        addBundleForInstallation((version) ->{ try{
        	setupPDF(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "pdf", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupCCS(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "ccs", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupStorageService(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "gcpstorage", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupFirestoreService(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "gcpfirestore", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) -> { try{
           	setupPubSubService(null);
               }catch (Throwable ex) 
               {
                   CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "gcppubsub", ex.toString()), ex);
               } }, null);

        addBundleForInstallation((version) ->{ try{
                setupGraphQLClientService(null);
           }catch (Throwable ex) {
                CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "graphqlclient", ex.toString()), ex);
           } }, null);

        addBundleForInstallation((version) ->{ try{
            setupAdministrator(version);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "administrator", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupPresentationService(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "presentation", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupAjax(null);
           }catch (Throwable ex) 
           {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "ajax", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) -> { try{
           	setupExcelService(null);
               }catch(Throwable ex) {
               	CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","spreadsheet",ex.toString()), ex);
               } }, null);
           
        addBundleForInstallation((version) -> { try{
            setupGraphing(null);
            }catch (Throwable ex) 
            {
                CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "chart", ex.toString()), ex);
            } }, null);
              

        addBundleForInstallation((version) ->{ try{
        	setupSessionStorageService(version);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "redissessionstorage", ex.toString()), ex);
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupZip(null);
           }catch(Throwable ex) {
               CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","zip",ex.toString()), ex); 
           } }, null);
           
        addBundleForInstallation((version) ->{ try{
        	setupMail(null);
           }catch (Throwable ex) {
               CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "mail", ex.toString()), ex);
           } }, null);
        

        addBundleForInstallation((version) ->{ try{
            setupDotNetService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "dotnet", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupMonitoringService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "pmtagent", ex.toString()), ex);
        } }, null);
        
        addBundleForInstallation((version) ->{ try{
            setupDebugging(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "debugger", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) ->{ try{
            setupSAMLService(null);
           }catch(Throwable ex) {
               CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","saml",ex.toString()), ex);  
           } }, null);
  
        addBundleForInstallation((version) -> { try{
            setupAzureBlobService(null);
        } catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","azureblob",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupS3Service(null);
        } catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awss3",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupSharePointService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","sharepoint",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupMongoDB(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","cfmongodb",ex.toString()), ex);   
        } }, null);

        addBundleForInstallation((version) -> { try {
        	setupEventProcessor(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "eventgateways", ex.toString()), ex);
        } }, null);
        
        addBundleForInstallation((version) -> { try {
        	setupORMSearch(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "ormsearch", ex.toString()), ex);
        } }, null);
        
        addBundleForInstallation((version) -> { try {
            setupORM(null);
        }catch(Throwable ex)
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "orm", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try {
        	setupSolr(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "search", ex.toString()), ex);
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupPDFGService(null);
        }catch(Throwable ex){
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "htmltopdf", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupSequeLinkODBC(null);
        }catch (Throwable ex) {
           CFLogs.SERVER_LOG.error( RB.getString(this,"CFService.server.initfailed", "odbc", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupPostgreSQLDriverService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "postgresql", ex.toString()), ex);
          
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupDB2DriverService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "db2", ex.toString()), ex);
          
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupSQLServerDriverService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "sqlserver", ex.toString()), ex);
          
        } }, null);
       
        addBundleForInstallation((version) -> { try{
            setupMySQLDriverService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "mysql", ex.toString()), ex);
          
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupOracleDriverService(null);
        }catch (Throwable ex) {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "oracle", ex.toString()), ex);
          
        } }, null);
        
        addBundleForInstallation((version) -> { try {
            setupDerbyService(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "derby", ex.toString()), ex);
        } }, null);
        
        addBundleForInstallation((version) -> { try {
            setupFeedService(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "feed", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try {
            setupExchangeService(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "exchange", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try {
            setupReportService(null);
        }catch(Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "report", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) ->{ try{
            setupPrint(null);
        }catch (Throwable ex) 
        {
            CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "print", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) ->{ try{
            setupWebSocketService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","websocket",ex.toString()), ex);  
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupS3OldService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awss3legacy",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupFTPService(null);
        } catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","ftp",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupDynamoDBService(null);
        } catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awsdynamodb",ex.toString()), ex);   
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupServiceBusService(null);
        } catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","azureservicebus",ex.toString()), ex);   
        } }, null);
        
        addBundleForInstallation((version) -> { try{
            setupSNSService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awssns",ex.toString()), ex);   
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupSQSService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awssqs",ex.toString()), ex);   
        } }, null);

        addBundleForInstallation((version) -> { try{
            setupAwsLambdaService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","awslambda",ex.toString()), ex);   
        } }, null);

        // SQL and cron share one task, so within that thread cron setup starts only after the SQL
        // service setup has returned or failed.
        addBundleForInstallation((version) -> { 
            try{
                setupSql();
            }catch(Throwable ex) {
                CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed","SQL",ex.toString()), ex);
            }
            try{
                setupCron(version);
            }catch(Throwable ex) {
                CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "scheduler", ex.toString()), ex);
            } }, null);

        addBundleForInstallation((version) -> { try {
        	setupLanguageService(null);
        }catch(Throwable ex) {
            CFLogs.SERVER_LOG.error(RB.getString(this, "CFService.server.initfailed", "java", ex.toString()), ex);
        } }, null);

        addBundleForInstallation((version) -> { try{
           	setupSecureProfileService();
               }catch (Throwable ex) {
                   CFLogs.SERVER_LOG.error( RB.getString(this, "CFService.server.initfailed", "SecureProfile", ex.toString()), ex);
               } }, null);
          

        try {
            // invokeAll blocks until every task finishes or MODULES_STARTUP_TIMEOUT seconds pass;
            // with the default, tasks still running after 120 seconds are cancelled.
            List<Future<String>> futures = executor.invokeAll(listOfBundlesToInstall, MODULES_STARTUP_TIMEOUT, TimeUnit.SECONDS);
           
           
            // The returned strings are not used; get() only surfaces a cancelled, interrupted or
            // failed task, which is logged while the other futures are still checked.
            for (Future<String> future : futures) {
                try {
                    String moduleName = future.get();                   
                } catch (InterruptedException | CancellationException | ExecutionException ex) {
                    CFLogs.SERVER_LOG.error(RB.getString(this,"CFService.module.start.error"), ex);
                }
            }
            // Startup mode ends only after all tasks returned or timed out. The installed-bundles
            // file is rewritten only if bundles were installed during this startup, and the map is
            // then dropped.
            loadingServicesAtStartup = false;
            if(onStartNewInstalls != null && onStartNewInstalls.size() > 0) {
                FelixUtil.updateInstalledBundlesFile(getLibPath());
            }
            onStartNewInstalls = null;
        } catch (InterruptedException ex) {
            CFLogs.SERVER_LOG.error(RB.getString(CFService.class,"bundle_installation_interrupted"), ex);          
        }
        finally {           
            // The pool gets 60 seconds to finish after shutdown before shutdownNow. If this thread
            // is interrupted while waiting, the pool is stopped at once and the thread's interrupt
            // flag is restored.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // The static task list is dropped, so addBundleForInstallation cannot be used after
            // this point.
            listOfBundlesToInstall = null;           
        }
        try
        {
            // Failure is printed and logged only; startup continues and the config watcher still
            // starts.
            SSLContext sc = SSLContext.getDefault(); // Force instantiation of the default SSLContext.
        }
        catch(Throwable ex)
        {
            CFLogs.SERVER_LOG.error(RB.getString(this, "exception_initializing_SSLContext"), ex);
            ex.printStackTrace();
        }
        CentralConfigClientUtil.startCFConfigFilesWatcher();
        
        
    }
    /**
     * Wraps a setup call as a Callable and appends it to the static list, so it must be called
     * before loadPackageInTopologicalOrder hands the list to invokeAll. Exceptions from the setup
     * are logged inside the task.
     */
    public static void addBundleForInstallation(Consumer<String> setupMethod, String argument) {
       
       Callable<String> callableTask = () -> {
            try {
                setupMethod.accept(argument);
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.error(RB.getString(CFService.class,"bundle_installation_start_exception"), ex);
            }
            // The returned text is the Consumer's toString plus -success, the same whether or not
            // the setup threw.
            return setupMethod.toString() + "-success";
        };

        listOfBundlesToInstall.add(callableTask);
           
    }
    /**
     * Reports whether bundlesdependency.json can be read from any of three sources, tried in
     * order: the local bundles file, a path built from the download base URL, then a fetch through
     * FelixUtil. Fetch errors are swallowed, so false means no source gave content.
     */
    public static boolean isBundlesDepencyAccessible() throws IOException {
        // The base URL must be initialised first because the second and third sources below are
        // built from it.
        FelixUtil.initializeDownloadBaseURL(getLibPath(), true);
        String path = getBundlesDependencyFile();
        String content = null;
        String bundlesJsonUrl = FelixUtil.CFDownloadRepositoryBaseURL+ "bundlesdependency.json";
        if(new File(path).exists()) {
            content = new String(Files.readAllBytes(Paths.get(path)));
        }
        else if(new File(FelixUtil.CFDownloadRepositoryBaseURL + "bundlesdependency.json").exists()) {
            content = new String(Files.readAllBytes(Paths.get(bundlesJsonUrl)));
        }
        else
        {
            try
            {
                content = FelixUtil.getBundlesDependencyJSONData(bundlesJsonUrl);
               
            }
            catch (Exception e)  {}
        }
        if(content == null) {
            return false;
        }
        return true;
    }
    /**
     * Two levels above lib: with lib /opt/cf/lib the path
     * /opt/cf/lib/../../bundles/bundlesdependency.json resolves to
     * /opt/bundles/bundlesdependency.json.
     */
    public static String getBundlesDependencyFile() { 
        return getLibPath() + File.separator +".." + File.separator+ ".." +File.separator +"bundles"+ File.separator+"bundlesdependency.json";

    }
    /**
     * Deploys the azureblob bundle and publishes its AzureBlobModuleService without calling start.
     */
    public static void setupAzureBlobService(final String version) throws Exception {
        String bundleName = "azureblob";
        

        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(AzureBlobModuleService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(AzureBlobModuleService.class.getName());
        }

        AzureBlobModuleService azureBlobModuleService;
        if (System.getSecurityManager() != null) {
            azureBlobModuleService = (AzureBlobModuleService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            azureBlobModuleService = (AzureBlobModuleService) context.getService(serviceReg);

        ServiceFactory.setAzureBlobService(azureBlobModuleService);
    }


    /**
     * Deploys the graphqlclient bundle and publishes its GraphQLClientService without calling
     * start; setupGraphQLConfigService checks the same module name.
     */
    public static void setupGraphQLClientService(final String version) throws Exception {
        final String bundleName = "graphqlclient";
        
        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(GraphQLClientService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(GraphQLClientService.class.getName());
        }

        GraphQLClientService graphQLClientService;
        if (System.getSecurityManager() != null) {
            graphQLClientService = (GraphQLClientService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            graphQLClientService = (GraphQLClientService) context.getService(serviceReg);
        }

        ServiceFactory.setGraphQLClientService(graphQLClientService);
    }

    /**
     * Deploys the report bundle and publishes its ReportService without calling start.
     */
    public static void setupReportService(final String version) throws Exception {
        String bundleName = "report";

        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(ReportService.class.getName());
                }
            });

        } else {
            serviceReg = context.getServiceReference(ReportService.class.getName());
        }

        ReportService reportService;
        if (System.getSecurityManager() != null) {
            reportService = (ReportService)  AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getService(serviceReg);
                }
            });
        }

        else {
            reportService = (ReportService)  context.getService(serviceReg);
        }

        ServiceFactory.setReportService(reportService);
    }

    public static void setupExchangeService(final String version) throws Exception {
        String bundleName = "exchange";

        if (!_setupService(bundleName, version)) {
            return;
        }
    }

    /**
     * Deploy-only like setupMongoDB; the startup task list does not call it.
     */
    public static void setupDatabasecoreService(final String version) throws Exception {
        String bundleName = "databasecore";

        if (!_setupService(bundleName, version)) {
            return;
        }
    }

    /**
     * The ajax flag is set only after the bundle is confirmed installed and Felix exists;
     * otherwise it keeps its current value.
     */
    public static void setupAjax(final String version) throws Exception {
    	String bundleName = "ajax";
        
        if (!_setupService(bundleName, version)) {
    	    return;
        }
    
        ServiceFactory.isAjaxEnabled = true;
    }

    public static void setupAdminAPI(final String version) throws Exception {
    	String bundleName = "adminapi";
        
        if (!_setupService(bundleName, version)) {
    	    return;
        }
    }

    public static void setupCCS(final String version) throws Exception {
    	String bundleName = "ccs";
        
        if (!_setupService(bundleName, version)) {
    	    return;
        }
    
    }
    
    public static void setupAdministrator(final String version) throws Exception {
    	String bundleName = "administrator";
    	
        if(!_setupService(bundleName, version))
    	    return;
    }

    /**
     * Deploy-only, with the bundle name chosen by the caller; it takes the same not-installed and
     * no-Felix exits as the others.
     */
    public static void setupInternalService(final String version, final String bundleName) throws Exception {
        if (!_setupService(bundleName, version)) {
            return;
        }
    }

	/**
	 * Deploys the derby bundle and publishes its ApacheDerbyService without calling start.
	 */
	public static void setupDerbyService(final String version) throws Exception {
		String bundleName = "derby";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
		
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(ApacheDerbyService.class.getName());
			}
		});

		} else {
			serviceReg = context.getServiceReference(ApacheDerbyService.class.getName());
		}
			ApacheDerbyService apacheDerbyService;
		
		if (System.getSecurityManager() != null) {
			apacheDerbyService = (ApacheDerbyService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
				
			public Object run() {
			return context.getService(serviceReg);
                }
            });
        } else {

        	apacheDerbyService = (ApacheDerbyService) context.getService(serviceReg);

        }

        ServiceFactory.setApacheDerbyService(apacheDerbyService);

    }

    /**
     * Deploys the oracle bundle and publishes its OracleDriverService.
     */
    public static void setupOracleDriverService(final String version) throws Exception {
		String bundleName = "oracle";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(OracleDriverService.class.getName());
                }
            });

		} else {
			serviceReg = context.getServiceReference(OracleDriverService.class.getName());
        }
        OracleDriverService oracleDriverService;
		if (System.getSecurityManager() != null) {
			oracleDriverService = (OracleDriverService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
            return context.getService(serviceReg);
                }
            });
        } else {

            oracleDriverService = (OracleDriverService) context.getService(serviceReg);

        }

        ServiceFactory.setOracleDriverService(oracleDriverService);

    }

    /**
     * Deploys the mysql bundle and publishes its MySQLDriverService.
     */
    public static void setupMySQLDriverService(final String version) throws Exception {
        String bundleName = "mysql";

        if (!_setupService(bundleName, version)) {
        return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;
        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
            public Object run() {
            return context.getServiceReference(MySQLDriverService.class.getName());
                }
            });

        } else {
            serviceReg = context.getServiceReference(MySQLDriverService.class.getName());
        }
        MySQLDriverService mySQLDriverService;
        if (System.getSecurityManager() != null) {
            mySQLDriverService = (MySQLDriverService) AccessController.doPrivileged(
                    new PrivilegedAction<Object>() {
            public Object run() {
            return context.getService(serviceReg);
                }
            });
        } else {

            mySQLDriverService = (MySQLDriverService) context.getService(serviceReg);

        }

        ServiceFactory.setMySQLDriverService(mySQLDriverService);

    }

    /**
     * Deploys the sqlserver bundle and publishes its SQLServerDriverService.
     */
    public static void setupSQLServerDriverService(final String version) throws Exception {
		String bundleName = "sqlserver";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(SQLServerDriverService.class.getName());
                }
            });

		} else {
			serviceReg = context.getServiceReference(SQLServerDriverService.class.getName());
        }
        SQLServerDriverService sqlServerDriverService;
		if (System.getSecurityManager() != null) {
			sqlServerDriverService = (SQLServerDriverService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
            return context.getService(serviceReg);
                }
            });
        } else {

            sqlServerDriverService = (SQLServerDriverService) context.getService(serviceReg);

        }

        ServiceFactory.setSqlServerDriverService(sqlServerDriverService);

    }

    /**
     * Deploys the db2 bundle and publishes its DB2DriverService; here the lookup and getService
     * run directly, with no SecurityManager branch.
     */
    public static void setupDB2DriverService(final String version) throws Exception {
		String bundleName = "db2";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg = context.getServiceReference(DB2DriverService.class.getName());
        DB2DriverService db2DriverService;
        db2DriverService = (DB2DriverService) context.getService(serviceReg);

        ServiceFactory.setDb2DriverService(db2DriverService);

    }
    
	/**
	 * Deploys the informix bundle and publishes its InformixDriverService; the startup task list
	 * does not call this one.
	 */
	public static void setupInformixDriverService(final String version) throws Exception {
		String bundleName = "informix";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(InformixDriverService.class.getName());
                }
            });

		} else {
			serviceReg = context.getServiceReference(InformixDriverService.class.getName());
        }
        InformixDriverService informixDriverService;
		if (System.getSecurityManager() != null) {
			informixDriverService = (InformixDriverService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getService(serviceReg);
                }
            });

		} else {

			informixDriverService = (InformixDriverService) context.getService(serviceReg);

        }

        ServiceFactory.setInformixDriverService(informixDriverService);

    }

    /**
     * Deploys the postgresql bundle and publishes its PostgreSQLDriverService.
     */
    public static void setupPostgreSQLDriverService(final String version) throws Exception {
		String bundleName = "postgresql";

        if (!_setupService(bundleName, version)) {
			return;
        }
  
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(PostgreSQLDriverService.class.getName());
                }
            });

		} else {
			serviceReg = context.getServiceReference(PostgreSQLDriverService.class.getName());
        }
        PostgreSQLDriverService postgreSQLDriverService;
		if (System.getSecurityManager() != null) {
			postgreSQLDriverService = (PostgreSQLDriverService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
            return context.getService(serviceReg);
                }
            });

		} else {

            postgreSQLDriverService = (PostgreSQLDriverService) context.getService(serviceReg);
        }

        ServiceFactory.setPostgreSQLDriverService(postgreSQLDriverService);

    }
	
	/**
	 * Deploys the awssqs bundle and publishes its SQSService without calling start.
	 */
	public static void setupSQSService(final String version) throws Exception {
		
		String bundleName = "awssqs";

        if (!_setupService(bundleName, version)) {
			return;
        }

		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(SQSService.class.getName());
                }
            });
        }
        else {
        	serviceReg  = context.getServiceReference(SQSService.class.getName());
        }

        SQSService sqs;
        if (System.getSecurityManager() != null) {
            sqs = (SQSService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            sqs = (SQSService) context.getService(serviceReg);

        ServiceFactory.setSqsService(sqs);

    }
	
	/**
	 * Deploys the awssns bundle and publishes its SNSService without calling start.
	 */
	public static void setupSNSService(final String version) throws Exception {
		
		String bundleName = "awssns";

        if (!_setupService(bundleName, version)) {
			return;
        }

		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(SNSService.class.getName());
                }
            });
        }
        else {
        	serviceReg  = context.getServiceReference(SNSService.class.getName());
        }

        SNSService sns;
        if (System.getSecurityManager() != null) {
            sns = (SNSService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            sns = (SNSService) context.getService(serviceReg);

        ServiceFactory.setSnsService(sns);

    }
	 /**
	  * Deploys the gcppubsub bundle and publishes its PubSubService without calling start.
	  */
	 public static void setupPubSubService(final String version) throws Exception {
	    String bundleName = "gcppubsub";
	     
	        if (!_setupService(bundleName, version)) {
	            return;
	        }
	   
	    	BundleContext context = felix.getBundleContext();
	        ServiceReference<?> serviceReg;
	   
	        if (System.getSecurityManager() != null) {
	            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
	                public Object run () {
	                    return context.getServiceReference(PubSubService.class.getName());
	                }
	            });
	        }
	        else {
	        	serviceReg  = context.getServiceReference(PubSubService.class.getName());
	        }
	   
	        PubSubService pubsubSvc;
	        if (System.getSecurityManager() != null) {
	        	pubsubSvc = (PubSubService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
	                public Object run () {
	                    return context.getService(serviceReg);
	                }
	            });
	        }
	        else
	        pubsubSvc = (PubSubService) context.getService(serviceReg);
	   
	      
			ServiceFactory.setPubSubService(pubsubSvc);
			
	        
	    }
	/**
	 * Deploys the azureservicebus bundle and publishes its ServiceBusService without calling
	 * start.
	 */
	public static void setupServiceBusService(final String version) throws Exception {

		String bundleName = "azureservicebus";
	
	    if (!_setupService(bundleName, version)) {
			return;
		}
	
		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;
	
		if (System.getSecurityManager() != null) {
			serviceReg = (ServiceReference<?>) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getServiceReference(ServiceBusService.class.getName());
			}
		});
	
		} else {
			serviceReg = context.getServiceReference(ServiceBusService.class.getName());
		}
	
		ServiceBusService serviceBusService;
	
		if (System.getSecurityManager() != null) {
			serviceBusService = (ServiceBusService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
			return context.getService(serviceReg);
                }
            });
        } else {
            serviceBusService = (ServiceBusService) context.getService(serviceReg);
        }
        ServiceFactory.setServiceBusService(serviceBusService);
    }

        /**
         * Deploys the awsdynamodb bundle and publishes its DynamoDBService without calling start.
         */
        public static void setupDynamoDBService(final String version) throws Exception {
    	
		String bundleName = "awsdynamodb";

        if (!_setupService(bundleName, version)) {
			return;
        }

		BundleContext context = felix.getBundleContext();
		ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(DynamoDBService.class.getName());
                }
            });
        }
        else {
        	serviceReg  = context.getServiceReference(DynamoDBService.class.getName());
        }

        DynamoDBService dynamoDBService;
        if (System.getSecurityManager() != null) {
        	dynamoDBService = (DynamoDBService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
        	dynamoDBService = (DynamoDBService) context.getService(serviceReg);

        ServiceFactory.setDynamoDBService(dynamoDBService);

    }

    /**
     * Deploys the ftp bundle and publishes its FTPService without calling start.
     */
    public static void setupFTPService(final String version) throws Exception {

        String bundleName = "ftp";

        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getServiceReference(FTPService.class.getName());
                }
            });
       }

        else {
            serviceReg = context.getServiceReference(FTPService.class.getName());
        }

        FTPService ftp;
        if (System.getSecurityManager() != null) {
            ftp = (FTPService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getService(serviceReg);
                }
            });
        }


        else {
            ftp = (FTPService) context.getService(serviceReg);
        }

        ServiceFactory.setFTPService(ftp);
    }

    public static void setupSharePointService(final String version) throws Exception {
        String bundleName = "sharepoint";

        if(!_setupService(bundleName, version)) {
            return;
        }
    }

    /**
     * Deploys the print bundle and publishes its PrintService without calling start.
     */
    public static void setupPrint(final String version) throws Exception {

    	String bundleName = "print";

        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getServiceReference(PrintService.class.getName());
                }
            });

        }

        else {
            serviceReg = context.getServiceReference(PrintService.class.getName());
        }

        PrintService ps;
        if (System.getSecurityManager() != null) {
            ps = (PrintService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getService(serviceReg);
                }
            });
        }


        else {
            ps = (PrintService) context.getService(serviceReg);
        }

        ServiceFactory.setPrintService(ps);
    }

    /**
     * Deploys the presentation bundle and publishes its PresentationService without calling start.
     */
    public static void setupPresentationService(final String version) throws Exception {

    	String bundleName = "presentation";

        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getServiceReference(PresentationService.class.getName());
                }
            });

        }

        else {
            serviceReg = context.getServiceReference(PresentationService.class.getName());
        }

        PresentationService ps;
        if (System.getSecurityManager() != null) {
            ps = (PresentationService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getService(serviceReg);
                }
            });
        }


        else {
            ps = (PresentationService) context.getService(serviceReg);
        }

        ServiceFactory.setPresentationService(ps);
    }

    /**
     * The bundle is named spreadsheet while the service type looked up is ExcelService; it is
     * published without a start call.
     */
    public static void setupExcelService(final String version) throws Exception {

        String bundleName = "spreadsheet";
        if (!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getServiceReference(ExcelService.class.getName());
                }
            });
       }

        else {
            serviceReg = context.getServiceReference(ExcelService.class.getName());
        }

        ExcelService es;
        if (System.getSecurityManager() != null) {
            es = (ExcelService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    return context.getService(serviceReg);
                }
            });
        }


        else {
            es = (ExcelService) context.getService(serviceReg);
        }

        ServiceFactory.setExcelService(es);
    }

    /**
     * No bundle involved; a new LanguageImpl is published directly and the version is ignored.
     */
    public static void setupLanguageService(final String version) throws Exception {
        ServiceFactory.setLanguageService(new LanguageImpl());
    }
    
    public static void setupFeedService(final String version) throws Exception {
        String bundleName = "feed";

        if ( !_setupService(bundleName, version)) {
            return;
        }
    }

    /**
     * Deploys the saml bundle and publishes its SamlService, then registers its password observer,
     * so the observer is added only after ServiceFactory holds the service.
     */
    public static void setupSAMLService(final String version) throws Exception {

        String bundleName = "saml";

        if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(SamlService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(SamlService.class.getName());
        }

        SamlService ss;
        if (System.getSecurityManager() != null) {
            ss = (SamlService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            ss = (SamlService) context.getService(serviceReg);
        }

        ServiceFactory.setSamlService(ss);
        ss.addPasswordObserver();
    }

/**
 * Cloud Config setup for the app. Creates, starts and registers the
 * CloudConfigService.
 * 
 * @throws ServiceException
 */    
    public static void setupCloudConfigService() throws ServiceException {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "CloudConfig"));         
        // Not bundle-backed; the config comes from lib through getFile, and the service is
        // published only after a successful start.
        File vconfig = getFile("neo-cloud-config.xml"); 
        CloudConfigService cloudConfigService = new CloudConfigService(vconfig);
        cloudConfigService.start();
        ServiceFactory.setCloudConfigService(cloudConfigService);
    }

/**
 * GraphQL Config setup for the app. Creates, starts and registers the
 * GraphQLConfigService when the graphqlclient module is installed.
 *
 * @throws ServiceException
 */

    public static void setupGraphQLConfigService() throws ServiceException {
        // Checks the same installed-bundles file as _setupService but deploys nothing; when
        // graphqlclient is not installed it returns before logging or reading any config.
        if(!FelixUtil.isModuleInstalled("graphqlclient", getFile(INSTALLED_BUNDLES_TXT))) {
            return;
        }
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "GraphQLConfig"));
        File clientConfig = getFile("neo-graphql-config.xml");
        // Relative to lib: with _path /opt/cf/ this is /opt/cf/lib/../gql/pom.xml, which resolves
        // to /opt/cf/gql/pom.xml.
        File serviceConfig = getFile("../gql/pom.xml");
        GraphQLConfigService graphqlConfigService = new GraphQLConfigService(clientConfig, serviceConfig);
        graphqlConfigService.start();
        ServiceFactory.setGraphQLConfigService( graphqlConfigService);
    }

    /**
     * Deploys the awss3 bundle and publishes its S3ModuleService without calling start.
     */
    public static void setupS3Service(final String version) throws Exception {
    	
    	String bundleName = "awss3";

        if(!_setupService(bundleName, version)) {
            return ;
        }

    	BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(S3ModuleService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(S3ModuleService.class.getName());
        }
 
        S3ModuleService s3Service;
        if (System.getSecurityManager() != null) {
            s3Service = (S3ModuleService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            s3Service = (S3ModuleService) context.getService(serviceReg);

        ServiceFactory.setS3Service(s3Service);
    } 

    /**
     * Deploys the gcpfirestore bundle and publishes its FirestoreService without calling start.
     */
    public static void setupFirestoreService(final String version) throws Exception {
    	
    	String bundleName = "gcpfirestore";

    	if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(FirestoreService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(FirestoreService.class.getName());
        }

        FirestoreService firestoreService;
        if (System.getSecurityManager() != null) {
            firestoreService = (FirestoreService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
          firestoreService = (FirestoreService) context.getService(serviceReg);

    	ServiceFactory.setFirestoreService(firestoreService);
    } 
    
    /**
     * Deploys the gcpstorage bundle and publishes its StorageService without calling start.
     */
    public static void setupStorageService(final String version) throws Exception {
    	
    	String bundleName = "gcpstorage";

    	if(!_setupService(bundleName, version)) {
            return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(StorageService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(StorageService.class.getName());
        }

        StorageService storageService;
        if (System.getSecurityManager() != null) {
           storageService = (StorageService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            storageService = (StorageService) context.getService(serviceReg);

        ServiceFactory.setStorageService(storageService);
    }     
    /**
     * Deploys the msgraph bundle; the reference lookup and getService are combined in one call,
     * inside doPrivileged when a SecurityManager is present, and the registry is published as the
     * MS Graph service.
     */
    public static void setupMSGraphService(final String version) throws Exception {
    	
    	String bundleName = "msgraph";

    	if(!_setupService(bundleName, version)) {
            return;
        }

    	BundleContext context = felix.getBundleContext();

        MSGraphRegistry msGraphService;
        if (System.getSecurityManager() != null) {
            msGraphService = (MSGraphRegistry) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(context.getServiceReference(MSGraphRegistry.class.getName()));
                }
            });

        }
        else {
            msGraphService = (MSGraphRegistry) context.getService(context.getServiceReference(MSGraphRegistry.class.getName()));
        }

        ServiceFactory.setMsGraphService(msGraphService);
    }     

    /**
     * Backup is switched off before start(), so the service starts with that setting; the store
     * file is spstore.xml in lib.
     */
    public static void setupSecureStorageService() throws ServiceException {
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "SecureStorage"));
        File secureStorageFile = getFile("spstore.xml"); 
        SecureStorageService secureStorageService = new SecureStorageService(secureStorageFile);
        secureStorageService.setBackup(false);
        secureStorageService.start();
        ServiceFactory.setSecureStorageService(secureStorageService);
    }

/**
 * Vendor Credential setup for the app. Creates, starts and registers the
 * VendorCredentialService.
 * 
 * @throws ServiceException
 */    
    public static void setupVendorCredentialService() throws ServiceException {
        // Not bundle-backed; built from neo-cloudcredential.xml in lib and published only after a
        // successful start.
        CFLogs.SERVER_LOG.info(RB.getString(CFService.class, "CFService.service.start", "VendorCredential"));         
        File vconfig = getFile("neo-cloudcredential.xml"); 
        VendorCredentialService vendorCredentialService = new VendorCredentialService(vconfig);
        vendorCredentialService.start();
        ServiceFactory.setVendorCredentialService(vendorCredentialService);
    }
    
    /**
     * Deploys the orm bundle and publishes its ORMService before calling init, so ServiceFactory
     * already holds it during initialisation.
     */
    public static void setupORM(final String version) throws Exception {
    	
        String bundleName = "orm";

        if (!_setupService(bundleName, version)) {
        return;
        }

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(ORMService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(ORMService.class.getName());
        }

        ORMService ormService;
        if (System.getSecurityManager() != null) {
            ormService = (ORMService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            ormService = (ORMService) context.getService(serviceReg);

        ServiceFactory.setOrmService(ormService);
        ormService.init();
    }

    /**
     * The legacy S3 store service is registered under the scheme s3 in StoreService's own registry
     * as well as published through ServiceFactory.
     */
    public static void setupS3OldService(final String version) throws Exception {

    	String bundleName = "awss3legacy";

    	if (!_setupService(bundleName, version)) {
			return;
        }    
        
        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(StoreService.class.getName());
                }
            });
       }
        else {
            serviceReg = context.getServiceReference(StoreService.class.getName());
        }
		
        StoreService storeService;
        if (System.getSecurityManager() != null) {
            storeService = (StoreService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else
            storeService = (StoreService) context.getService(serviceReg);

        StoreService.register("s3", storeService);
        ServiceFactory.setStoreService(storeService);
    }
    
    /**
     * Deploys the odbc bundle and publishes its SequeLinkDriverService.
     */
    public static void setupSequeLinkODBC(final String version) throws Exception {

		String bundleName = "odbc";

        if (!_setupService(bundleName, version )) {
			return;
        }

		BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run () {
                    return context.getServiceReference(SequeLinkDriverService.class.getName());
                }
            });

        }
        else {
            serviceReg = context.getServiceReference(SequeLinkDriverService.class.getName());
        }
        
        SequeLinkDriverService sequeLinkDriverService;
        if (System.getSecurityManager() != null) {
			sequeLinkDriverService = (SequeLinkDriverService) AccessController.doPrivileged(
					new PrivilegedAction<Object>() {
			public Object run() {
            return context.getService(serviceReg);
                }
            });
        } else {
            sequeLinkDriverService = (SequeLinkDriverService) context.getService(serviceReg);
        }

        ServiceFactory.setSequelinkService(sequeLinkDriverService);
    }
    
    /**
     * Registers the image I/O providers found on the application classpath.
     **/
    public static void setupImageProviders() {
        // Runs during start() after the registry; any throwable is logged as a JAI failure there
        // and startup continues.
        IIORegistry.getDefaultInstance().registerApplicationClasspathSpis() ;
    }

    /**
     * Reads apim.home, normalises it and, when its lib directory exists, builds grootClassLoader
     * over four directories beneath it. With the property unset it returns at once. A missing lib
     * directory or any exception only logs a warning, leaving grootClassLoader null.
     */
    private void setupGrootEnvironment()
    {
        String grootDir = System.getProperty(GROOT_HOME);
        if (grootDir == null) return;

        // remove ending file separator if any
        grootDir = grootDir.replaceAll("[/\\\\]*$", "");
        // Example: /srv/apim/ and /srv/apim// both become /srv/apim, and that cleaned value
        // replaces the property.
        System.setProperty(GROOT_HOME, grootDir);
        // extend the path as per the AMP groot directory structure
        grootDir = grootDir + _sep + "lib";
        try {
            if(new File(grootDir).exists()) {
                // Comma-separated list in this order: lib/updates/hotfix, lib/updates,
                // lib/connector, lib. ClassloaderHelper turns it into URLs, and the hotfix
                // directory comes first in the list.
                String grootClassPaths = grootDir + _sep + "updates" + _sep + "hotfix," +
                                         grootDir + _sep + "updates," +
                                         grootDir + _sep + "connector," +
                                         grootDir;

                // The parent loader is the system loader's parent rather than the system loader,
                // and this class's own loader is passed as a further argument.
                grootClassLoader = new GrootClassLoader(ClassloaderHelper.getInstance().getURLs(grootClassPaths), ClassLoader.getSystemClassLoader().getParent(), this.getClass().getClassLoader());
            }
            else {
                CFLogs.SERVER_LOG.warn("The specified apim.home path does not exist.");
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(e);
        }
    }

    /**
     * Starts the in-VM server when grootClassLoader exists and the runtime setting is null or
     * true. It runs with the new class loader as the thread context loader, records whether the
     * start succeeded, and stores true when the setting was still undefined. Requires the runtime
     * service to be published.
     */
    public void setupGrootServer() throws Throwable {

        setupGrootEnvironment();   

        Boolean startAPIManager = ServiceFactory.getRuntimeService().getStartAPIManager();

        // null means setting is not yet defined

        if (grootClassLoader != null && (startAPIManager==null || startAPIManager==true)) {
            CFLogs.SERVER_LOG.info(RB.getString(this, "CFService.service.start", "AMP"));
            
            ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();

            try {
                // These two properties are set unconditionally, while the three below are set only
                // when not already defined.
                System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
                System.setProperty("org.jboss.logging.provider", "log4j2");

                if(System.getProperty("log4j.configurationFile") == null) {
                    System.setProperty("log4j.configurationFile", "file:///" + System.getProperty(GROOT_HOME) + _sep + "conf" + _sep + "log4j2.xml");
                }

                if(System.getProperty("Log4jContextSelector") == null) {
                    System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
                }

                if(System.getProperty("AsyncLogger.RingBufferSize") == null) {
                    // default ringbuffer size to 2^20 (1M)
                    System.setProperty("AsyncLogger.RingBufferSize", "1048576");
                }

                // The swap is undone in finally, so the thread's original context loader comes
                // back even if loading or invoking the class throws.
                Thread.currentThread().setContextClassLoader(grootClassLoader);

                Class grootServerClass = grootClassLoader.loadClass("com.adobe.amp.GrootServer");
                Object grootServer = grootServerClass.getDeclaredConstructor().newInstance();

                Method method = grootServerClass.getMethod("startAPIMasInVM");
                // Only a true result enables stopGrootServer.
                apiManagerStarted = (Boolean) method.invoke(grootServer);

                
                // Persisting true makes later starts treat the setting as defined.
                if (startAPIManager == null) {
                  ServiceFactory.getRuntimeService().setStartAPIManager(true);
                }
            }
            finally {
                Thread.currentThread().setContextClassLoader(coldfusionClassLoader);
            }
        }
    }

    /**
     * Does nothing unless setupGrootServer reported a successful start. It loads the class through
     * grootClassLoader, builds a fresh instance, calls stop on it, logs any throwable and restores
     * the original context loader.
     */
    public void stopGrootServer() {
        if (apiManagerStarted) {
       
            ClassLoader coldfusionClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(grootClassLoader);

                Class grootServerClass = grootClassLoader.loadClass("com.adobe.amp.GrootServer");
                // A new instance is created for the stop call; no reference to the instance built
                // in setupGrootServer is kept.
                Object grootServer = grootServerClass.getDeclaredConstructor().newInstance();

                Method method = grootServerClass.getMethod("stop");
                method.invoke(grootServer);
            }
            catch(Throwable t) {
                CFLogs.SERVER_LOG.error(t);
            }
            finally {
                Thread.currentThread().setContextClassLoader(coldfusionClassLoader);
            }
        }
    }

    /**
     * Example: _path /opt/cf/ gives /opt/cf/lib, with no trailing separator; null before the
     * constructor has run.
     */
    public static String getLibPath() {
    	if(_path == null)
    	    return null;
    	else
    	    return _path + getXMLFileDir() ;
    }

    /**
     * The result is the same file that setupGraphQLConfigService passes in,
     * lib/installedBundles.txt.
     */
    private static File getInstalledBundlesFile() {
        return getFile(INSTALLED_BUNDLES_TXT);
    }

    /*
     * Deploys the felixclassloader bundle and hands its class loader to the
     * bootstrap class loader.
     */
    public static void setupFelixclassloader() throws Exception {

        // Unlike _setupService there is no installed check: the current version of
        // felixclassloader is resolved and deployed every time this runs.
        String bundleName = "felixclassloader";
        String version = FelixUtil.getCurrentVersionToInstall(bundleName);
        
        FelixUtil.deployBundle(bundleName, version, getLibPath());
        // When invoked from the client only the deployment is needed, so the method returns before
        // touching the service registry.
        if(FelixUtil.invokedFromClient)
            return;

        BundleContext context = felix.getBundleContext();
        ServiceReference<?> serviceReg;

        if (System.getSecurityManager() != null) {
            serviceReg = (ServiceReference<?>) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run () {
                    return context.getServiceReference(FelixClassloader.class.getName());
                }
            });
        }

        else {
            serviceReg = context.getServiceReference(FelixClassloader.class.getName());
        }

        FelixClassloader fcl;
        if (System.getSecurityManager() != null) {
            fcl = (FelixClassloader) AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run () {
                    return context.getService(serviceReg);
                }
            });
        }
        else {
            fcl = (FelixClassloader) context.getService(serviceReg);
        }

        // Hands the Felix class loader to the bootstrap class loader;
        // loadPackageInTopologicalOrder runs this before queueing any module task.
        BootstrapClassLoader.setFelixClassloader(fcl);
    }

    /**
     * Creates and starts the single Felix framework unless it already exists. Its configuration
     * holds the system packages listed in lib/exportpackages.txt, the cache directory from
     * FelixUtil, an optional boot delegation value, an optional clean-cache flag, package version
     * substitution and the log level. A BundleException from init or start is logged.
     */
    public static void startFelixContainer(String lib) {
        // In Lambda the lib argument is replaced by the fixed path /var/task/cfusion/lib.
        if(ServerlessUtil.isLambdaEnv()) {
            lib = "/var/task/cfusion/lib";
        }

        // Later calls return here, so the framework is configured once per JVM.
        if(felix != null) {
            return;
        }

        Map map = new StringMap();
        String packagesToImport = "";
        BufferedReader buf = null;
        try {
            InputStream is = new FileInputStream(lib + "/exportpackages.txt");
            buf = new BufferedReader(new InputStreamReader(is));
            String line = buf.readLine();
            StringBuilder sb = new StringBuilder();
            while(line != null) {
                // Lines starting with <!-- are skipped and every other line is joined with a
                // comma: the lines a.b, <!-- note -->, c.d give a.b,c.d.
                if(line.startsWith("<!--")){
                    line = buf.readLine();
                    continue;
                }
                sb.append(line).append(",");
                line = buf.readLine();
            }
            // Removes the trailing comma. With no usable lines the builder is empty, deleteCharAt
            // throws, the exception is logged, and packagesToImport stays the empty string.
            sb.deleteCharAt(sb.length()-1);
            packagesToImport = sb.toString().trim();
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
        } finally {
            if (null != buf) {
                try {
                    buf.close();
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }
        }

        // The joined list is exported by the system bundle, so bundles can import those packages
        // from the server's class path.
        map.put("org.osgi.framework.system.packages.extra", packagesToImport);
        map.put("org.osgi.framework.storage", FelixUtil.getFelixCache(lib));
        // The boot delegation property is copied into the framework config only when
        // SystemInfo.isRunningInsideDocker() is true and the property is non-empty.
        if (coldfusion.license.SystemInfo.isRunningInsideDocker()) {
            String osgiBootDelegation = System.getProperty("org.osgi.framework.bootdelegation");
            if (osgiBootDelegation != null && osgiBootDelegation.length() > 0) {
                map.put("org.osgi.framework.bootdelegation", osgiBootDelegation);
            }
        }
        // When coldfusion.clearFelixCache converts to true, the bundle cache is cleaned when the
        // framework first initialises.
        Object clearCache = System.getProperties().get("coldfusion.clearFelixCache");
        if (clearCache != null && Cast._boolean(clearCache)) {
            map.put("org.osgi.framework.storage.clean", "onFirstInit");
        }
        /*
         Substitute version numbers in the exported system packages.
        */
        map.put("felix.systempackages.substitution", "true");
        
        
        map.put(FELIX_LOG_LEVEL, CFLogLevel.getFelixLogLevel());

        felix = new Felix(map);
        try {
            felix.init();
            felix.start();
        } catch (BundleException e) {
            CFLogs.SERVER_LOG.error("Felix container could not be started");
        }
    }


    /**
     * Shuts down in a fixed order: the status file, then each published service in its own try
     * block so one failure does not stop the rest. Then JDBC pools, the usage timer,
     * ServiceFactory, Felix and the translator executor. Requires startFelixContainer to have run,
     * since only BundleException and InterruptedException are caught around felix.stop().
     */
    public void stop() {

        // The status file is marked stopped before any service is touched, so anyone reading it
        // during shutdown sees stopped.
        updateServerStatus("stopped");

        try {
            ArchiveDeployService archiveDeployService = ServiceFactory.getArchiveDeployService();

            if (archiveDeployService != null) {
                archiveDeployService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        // charting service Implementation

        try {
            GraphingService graphingService = ServiceFactory.getNewGraphingService();

            if (graphingService != null) {
                graphingService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();

            if (xmlRpcService != null) {
                xmlRpcService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            MetricsService metricsService = ServiceFactory.getMetricsService();

            if (metricsService != null) {
                metricsService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            ServiceFactory.getClientScopeService().stop();
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            RegistryService registryService = ServiceFactory.getRegistryService();

            if (registryService != null) {
                registryService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            CronService cronService = ServiceFactory.getCronService();
            if (cronService != null) {
                cronService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            ServiceFactory.getRuntimeService().stop();
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try{
            SolrService solrService = ServiceFactory.getSolrService();
            if(solrService != null) {
                solrService.stop();
            }
        }
        catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            MailSpoolService mailSpoolService = ServiceFactory.getMailSpoolService();
            if(mailSpoolService != null){
                mailSpoolService.stop();
            }
        }
        catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try {
            DataSourceService dataSourceService = ServiceFactory.getDataSourceService();
            if (dataSourceService != null) {
                dataSourceService.stop();
            }
        } catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try {
            DebuggingService debuggingService = ServiceFactory.getDebuggingService();
            if(debuggingService!=null)
            debuggingService.stop();
        }catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try {
            SchedulerService schedulerService =  ServiceFactory.getSchedulerService();
            if(schedulerService != null)
            schedulerService.stop();
        }catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try{
            ServiceFactory.getSecurityService().stop();
        }catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try{
            ServiceFactory.getLicenseService().stop();
        }catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try{
            ServiceFactory.getLoggingService().stop();
        }catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try{
            DocumentService documentService = ServiceFactory.getDocumentService();
            if(documentService != null)
                documentService.stop();
        }catch (Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try{
            EventGatewayService eventGatewayService = ServiceFactory.getEventProcessorService();
            if(eventGatewayService != null)
            eventGatewayService.stop();
        }catch(Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }

        try{ 
            DotNetService dotNetService = ServiceFactory.getDotNetService();
            if(dotNetService != null){
                dotNetService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}

        try{ 
            WatchService watchService = ServiceFactory.getWatchService();
            if(watchService != null) {
                watchService.stop();
            }
        }catch(Throwable t) {
            CFLogs.SERVER_LOG.error(t);
        }
        
        try { 
            MonitoringService monitoringService = ServiceFactory.getMonitoringService();
            if (monitoringService != null) {
                monitoringService.stop();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}
        
        // Connection pools are cleared after the datasource service has stopped.
        try {
            JDBCManager manager = JDBCManager.getInstance();
            if(manager != null) {
                manager.clearPools();
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}
  
        // Stops the same UsageLoggerTimer that setupUsageDataLog scheduled, found again through
        // the root directory, and only when the licence service still reports usage checking.
        try {
            LicenseService ls = ServiceFactory.getLicenseService();
            if (ls != null && ls.isCheckUsage()) {
               UsageLoggerTimer usageLoggerTimer = UsageLoggerTimer.getTimer(getRoot()); 
               usageLoggerTimer.stopSend();
               usageLoggerTimer.stop();
               CFLogs.USAGEDATA_LOG.debug(RB.getString(this, "CFService.service.stop", "LicensingAnalyticsInfo"));
           }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}
 
        // ServiceFactory is cleared only after every service above has been stopped through it.
        ServiceFactory.clear();

        try{
            felix.stop();
            // Waits for Felix to stop for coldfusion.felix.shutdown.timeout milliseconds, 2000
            // when the property is unset.
            felix.waitForStop(Long.getLong("coldfusion.felix.shutdown.timeout",2000));
        }catch (BundleException | InterruptedException be) {
            CFLogs.SERVER_LOG.error(be);
        }

        try {
            NeoTranslator.shutDownExecutorService();
        } catch (Exception exception) {
            CFLogs.SERVER_LOG.error(exception);
        }

        CFLogs.SERVER_LOG.info(RB.getString(this,"CFService.server.stop"));
    }

    /**
     * Called at the top of start(), before logging, so the Ehcache and Quartz update checks are
     * off before those libraries initialise.
     */
    private static void setSystemProperties() {

        // disable the latest version checks
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true"); // for Ehcache
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true"); // for Quartz
    }

    /**
     * When invoked from the client the lib folder comes from FelixUtil; otherwise from the runtime
     * service, which must be published. Example: lib /opt/cf/lib gives
     * /opt/cf/lib/serverstatus.properties.
     */
    public static String getServerStatusFile(){
        String lib = null;

        if (FelixUtil.invokedFromClient) {
            lib = FelixUtil.libFolder;
        } else {
            lib = ServiceFactory.getRuntimeService().getLibDir();
        }

        return lib + "/serverstatus.properties";
    }

    /**
     * Sets the status key in serverstatus.properties and writes the file back, keeping its other
     * entries. Lambda skips this. Each IO step logs its own error, and the outer catch logs
     * anything else, so the caller never sees an exception.
     */
    private void updateServerStatus(String status) {

        if(ServerlessUtil.isLambdaEnv()){
            // No need to update server status in Lambda environment.
            return;
        }

        try {
            String file = getServerStatusFile();
            Properties prop = new Properties();

            // A missing file is created empty so the read below finds it; failure to create it is
            // logged and the read then fails and is logged too.
            if(!new File(file).exists()){
                try {
                    new File(file).createNewFile();
                } catch(IOException e) {
                    CFLogs.SERVER_LOG.error(e);
                }
            }

            try (InputStream input = new FileInputStream(file);
                  BufferedInputStream binput = new BufferedInputStream(input);
                  ByteArrayOutputStream bufOut = new ByteArrayOutputStream();)
            {
                // The whole file is copied into memory first, and the properties are parsed from
                // that copy rather than from the stream.
                for (int resChar = binput.read(); resChar != -1; resChar = binput.read()) {
                    bufOut.write((byte)resChar);
                }
                String fileContent = bufOut.toString();
                prop.load(new StringReader(fileContent));
                // Only the status key changes; the other entries loaded above are written back
                // unchanged.
                prop.put("status", status);
            }
            catch(IOException ex) {
                CFLogs.SERVER_LOG.error(ex);
            }

            // The file is rewritten in full with Properties.store and an empty comment header.
            try(FileOutputStream fos = new FileOutputStream(new File(file))) {
                prop.store(fos, "");
            }
            catch(Exception e){
                CFLogs.SERVER_LOG.error(e);
            }
        } catch (Throwable t) {CFLogs.SERVER_LOG.error(t);}
    }
}
