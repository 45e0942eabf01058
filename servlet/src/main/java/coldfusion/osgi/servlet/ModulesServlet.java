/*
 * Installs, uninstalls, lists and inspects server packages ("bundles"), and moves the server's
 * core update level up or down when the requested bundles need it. It serves both RDS requests,
 * through doProcess and the four instance methods, and a console client, through the static
 * handle* methods; FelixUtil.invokedFromClient picks console output or the audit log. Bundle lists
 * travel as comma-separated "name" or "name:version" strings. getVersionedBundles fills in
 * versions, getOrderedBundles puts the bundles into a fixed order and getDependentCFBundles adds
 * dependents. Each entry then reaches the three-argument installBundle, which calls a CFService
 * setup method, or _uninstallBundle, which undeploys the bundle and clears its ServiceFactory
 * slot. Shared static state is lambdaMode and _isStandalone, both set once at class load, and
 * progressInstallAll, keyed by install id; messages gather in a map keyed "success" and "error"
 * through addMsg.
 */
package coldfusion.osgi.servlet;

import coldfusion.Version;
import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.aws.AWSServiceFactory;
import coldfusion.cloud.gcp.GCPServiceFactory;
import coldfusion.log.CFLogs;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.server.UpdateUtil;
import coldfusion.server.XmlRpcService;
import coldfusion.server.felix.CFBundle;
import coldfusion.server.felix.DependentBundle;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;
import coldfusion.wddx.WddxDeserializer;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.fusesource.jansi.Ansi;
import org.xml.sax.InputSource;

/**
 * All members are static except doProcess and the private findBundle, uninstallBundle and
 * installBundle overloads that take an RdsRequest, which read their bundle names from request
 * metadata.
 */
public class ModulesServlet {
	/**
	 * Read once from the LAMBDAMODE system property in the static block. When it is true,
	 * isServerRunning and isServerStartComplete return false, storeToBeInstalledBundles uses
	 * installedBundles.txt and skips downloads, and installBundle rejects bundles without lambda
	 * support.
	 */
	public static boolean lambdaMode = false;
	/**
	 * Set to true in the static block only when config/instances.xml exists two directories above
	 * the lib path. It decides whether installBundle and updateCoreServerToLatestHotfix apply a
	 * core update themselves or only report the level that is required.
	 */
	public static boolean _isStandalone = false;
	/**
	 * Maps an install id to the ModulesStatus of that run. It is synchronized because installs
	 * started on their own thread write to it while getInstallAllStatus reads it.
	 */
	public static Map<Integer, ModulesStatus> progressInstallAll;
	/**
	 * incrementAndGet hands out ids from 1 upward. Callers that pass id 0, such as
	 * installBundle(String) and handleInstallCommand(String), all share slot 0 in
	 * progressInstallAll.
	 */
	private static final AtomicInteger lastInstallId = new AtomicInteger();

	static {
		// Boolean.getBoolean gives true only when the property value equals "true", ignoring case;
		// any other value, or no property, gives false.
		lambdaMode = (Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				return Boolean.getBoolean("LAMBDAMODE");
			}
		});
		// The path is built from whatever getServerLibPath returns at class load time, so it
		// depends on the runtime service or FelixUtil.libFolder already being set then.
		File instanceFile = new File(getServerLibPath()+ "/../../config/instances.xml");
		if (instanceFile != null && instanceFile.exists()) {
			_isStandalone = true;
		}
		// Collections.synchronizedMap synchronizes each single get and put; a sequence of calls is
		// not atomic as a whole.
		progressInstallAll = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Chooses the resource key that getDependentBundlesMessage uses for the dependent-bundle note.
	 */
	private static enum CoreHotfixAction{
		UPGRADE,DOWNGRADE
	}

	/**
	 * Dispatches on the lowercased command in metadata slot 0; slot 1 holds the bundle list and
	 * slot 2 a version. "test" returns OK, "list" and "listall" return JSON, install and uninstall
	 * return a localized confirmation, and info returns the bundle's JSON details.
	 */
	protected String doProcess(final RdsRequest rdreq, RdsResponse rdresp) throws Exception {
		// The flag is cleared for the whole request and put back in finally, so a command that
		// throws still restores the caller's value.
		boolean cValue = ServiceFactory.shouldForceInitialize;
	    ServiceFactory.shouldForceInitialize = false;
		try{
			String command = rdreq.getMetaString(0).toLowerCase();
			if(command.equals("test")){
				return "OK";
			}
			String bundle;
			String version;
			// list and listall return before slots 1 and 2 are read. Every other command,
			// including info and uninstall, reads and lowercases both slots before it is
			// dispatched.
			if (command.equals("list")) {
				return listBundles();
			} else if (command.equals("listall")) {
				return listAllBundlesByName();
			} else {
				bundle = rdreq.getMetaString(1).toLowerCase();
				version = rdreq.getMetaString(2).toLowerCase();
			}
			if (command.equals("install")) {
				installBundle(rdreq);
				// The reply names the requested bundle and version. The ModulesStatus that
				// installBundle builds is not part of what the RDS caller receives.
				return RB.getString(ModulesServlet.class, "ModulesServlet.moduleinstalled", bundle, version);
			} else if (command.equals("uninstall")) {
				uninstallBundle(rdreq);
				return RB.getString(ModulesServlet.class, "ModulesServlet.moduleuninstalled", bundle);
			} else if (command.equals("info")) {
				return findBundle(rdreq);
			}
			// An unknown command falls through to an empty reply.
			return "";
		}finally{
			ServiceFactory.shouldForceInitialize = cValue;
		}
	}

	/**
	 * Builds one JSON object, with name, current version, installed flag and versions, for each
	 * entry returned by FelixUtil.listBundles, with no merging by name. listAllBundlesByName is
	 * the variant that folds entries of the same name into one object.
	 */
	public static String listBundles() {
		List<CFBundle> cfbundles = FelixUtil.listBundles();
		JsonArray bundlesAry = new JsonArray();
		JsonObject bundleJobj = null;
		for (CFBundle cfb : cfbundles) {
			bundleJobj = new JsonObject();
			bundleJobj.put("name", cfb.getName());
			bundleJobj.put("version", cfb.getCurrentVersion());
			bundleJobj.put("installed", cfb.isInstalled());
			bundleJobj.put("versions", cfb.getVersions());
			bundlesAry.put(bundleJobj);
		}
		return bundlesAry.toString();
	}

	/**
	 * Produces one JSON object per bundle name, adding the awsserverless flag. When a name
	 * repeats, the newer object takes the later entry's version, installed and awsserverless
	 * values, and it reuses the earlier object's versions array with the later current version
	 * appended. Example: pdf at 1.0 followed by pdf at 2.0 gives one pdf object showing 2.0, whose
	 * versions array has "2.0" appended.
	 */
	public static String listAllBundlesByName() {
		List<CFBundle> cfbundles = FelixUtil.listBundles();
		JsonArray bundlesAry = new JsonArray();
		JsonObject bundleJobj = null;
		Map<String, JsonObject> uniqueBundles = new LinkedHashMap<>();
		for (CFBundle cfb : cfbundles) {
			bundleJobj = new JsonObject();
			bundleJobj.put("name", cfb.getName());
			bundleJobj.put("version", cfb.getCurrentVersion());
			bundleJobj.put("installed", cfb.isInstalled());
			bundleJobj.put("awsserverless", cfb.isLambdaSupport());
			JsonObject bundleJobjOld = uniqueBundles.get(cfb.getName());
			if (bundleJobjOld != null) {
				// The cast requires the earlier entry's versions value to be a JsonArray. That
				// array object is carried into the replacement object, so it grows with each
				// repeat of the name.
				JsonArray versions = (JsonArray) bundleJobjOld.get("versions");
				versions.put(cfb.getCurrentVersion());
				bundleJobj.put("versions", versions);
				uniqueBundles.put(cfb.getName(), bundleJobj);
			} else {
				bundleJobj.put("versions", cfb.getVersions());
				uniqueBundles.put(cfb.getName(), bundleJobj);
			}
		}
		// Output follows the order in which each name first appeared, because LinkedHashMap keeps
		// insertion order and putting an existing key again does not move it.
		for (Map.Entry<String, JsonObject> bundles : uniqueBundles.entrySet()) {
			bundlesAry.put(bundles.getValue());
		}
		return bundlesAry.toString();
	}

	/**
	 * Only metadata slot 1 is used. It is lowercased before the case-insensitive match.
	 */
	private String findBundle(RdsRequest rdreq) throws Exception {
		return findBundle(rdreq.getMetaString(1).toLowerCase());
	}

	/**
	 * Returns the first catalog entry whose name matches ignoring case, with its description,
	 * category and one object per dependent bundle giving its name, version and type. When no
	 * entry matches, it throws an Exception carrying the modulenotfound message instead of
	 * returning null.
	 */
	public static String findBundle(String name) throws Exception {
		List<CFBundle> cfbundles = FelixUtil.listBundles();
		for (CFBundle cfb : cfbundles) {
			if (cfb.getName().equalsIgnoreCase(name)) {
				JsonObject bundleJobj = new JsonObject();
				bundleJobj.put("name", cfb.getName());
				bundleJobj.put("version", cfb.getCurrentVersion());
				bundleJobj.put("installed", cfb.isInstalled());
				bundleJobj.put("versions", cfb.getVersions());
				bundleJobj.put("description", cfb.getDescription());
				bundleJobj.put("category", cfb.getCategory());
				List<DependentBundle> deps = cfb.getDependentBundles();
				JsonArray jary = new JsonArray();
				JsonObject jobj = null;
				for (DependentBundle dp : deps) {
					jobj = new JsonObject();
					jobj.put("name", dp.getName());
					jobj.put("version", dp.getVersion());
					jobj.put("type", dp.getType());
					jary.put(jobj);
				}
				bundleJobj.put("dependencies", jary);
				return bundleJobj.toString();
			}
		}
		throw new Exception(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", name));
	}

	private void uninstallBundle(RdsRequest rdreq) throws Exception {
		String bundle = rdreq.getMetaString(1).toLowerCase();
		uninstallBundle(bundle);
	}

	/**
	 * Delegates with uninstalDependents false, so adminapi, administrator or axis with a dependent
	 * bundle is refused on a running server.
	 */
	public static Map<String, String> uninstallBundle(String commaBundles) throws Exception {
		return uninstallBundle(commaBundles, false);
	}

	/**
	 * Lowercases the list, puts it in reverse install order and removes each name through
	 * _uninstallBundle. It returns the accumulated messages keyed by success and error; in client
	 * mode it returns an empty map.
	 */
	public static Map<String, String> uninstallBundle(String commaBundles, boolean uninstalDependents)
			throws Exception {
		commaBundles = commaBundles.toLowerCase();
		// Example: "image,pdf:2.0,zip" in reverse order becomes "pdf:2.0,image,zip", so bundles
		// that others build on are handled after them.
		commaBundles = getOrderedBundles(commaBundles, true);
		String[] bundles = commaBundles.split(",");
		Map<String, String> msgs = new HashMap<>();
		for (String bundle : bundles) {
			bundle = bundle.trim();
			// A name:version entry is still uninstalled by name only. The version part just adds
			// the versionforuninstall notice, filed under success.
			String[] iSplit = bundle.split(":");
			String bundleName = iSplit[0];
			if (iSplit.length > 1) {
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.versionforuninstall", bundle), "success");
			}
			// Each bundle has its own try, so a failure on one records an error message and the
			// loop goes on with the next name. An example is the dependency exception thrown for
			// adminapi.
			try {
				_uninstallBundle(bundleName, msgs, uninstalDependents);
			} catch (Throwable e) {
				if(!FelixUtil.invokedFromClient){
					CFLogs.SERVER_LOG.error(e.getMessage());
				}
				addMsg(msgs, e.getMessage(), "error");
			}
		}
		// In client mode addMsg has already printed every message, so the map is emptied and
		// callers such as handleUninstallCommand do not print them a second time.
		if(FelixUtil.invokedFromClient){
			msgs.clear();
		}
		return msgs;
	}

	/**
	 * Runs its checks in order: redis session storage guard, unknown name, not installed, admin
	 * bundles on a running server, the odbc exemption, a stopped server, and stopping axis. Only
	 * then does it undeploy the bundle and clear its ServiceFactory service. Every refusal records
	 * a message and returns; it throws only for a blocked dependency or an unexpected failure.
	 */
	public static void _uninstallBundle(String bundle, Map<String, String> msgs, boolean uninstalDependents)
			throws Exception {
		// A refusal by the session storage check ends here, with its error already recorded.
		if (checkRedisSessionStorage(bundle, msgs)) {
			return;
		}
		List<CFBundle> cfbundles = FelixUtil.listBundles();
		boolean installationFound = false;
		boolean isgivenBundleValid = false;
		// isgivenBundleValid means some catalog entry has this name; installationFound means some
		// entry of that name is installed. Example: pdf listed in two versions, neither installed,
		// gives true and false, so the alreadyuninstalled error is reported.
		for (CFBundle bun : cfbundles) {
			if (bun.getName().equalsIgnoreCase(bundle) && bun.isInstalled()) {
				installationFound = true;
			}
			if (bun.getName().equalsIgnoreCase(bundle)) {
				isgivenBundleValid = true;
			}
		}
		if (!isgivenBundleValid) {
			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", bundle), "error");
			return;
		} else if (isgivenBundleValid && !installationFound) {
			addMsg(msgs, getUninstalledExcMsg(bundle), "error");
			return;
		} else if ((!lambdaMode) && (bundle.equals("adminapi") || bundle.equals("administrator") || bundle.equals("axis")) && isServerRunning()) {
			String dependentBundleName = FelixUtil.getDependentBundleName(bundle);
			if(null!=dependentBundleName && !uninstalDependents){
				throw new Exception(RB.getString(FelixUtil.class, "FelixUtil.uninstalldependency", bundle,dependentBundleName));
			}
			storeToBeInstalledBundles(bundle+":UNINSTALLED");
			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.serverrunningerror", bundle), "error");
			return;
		} else if((!lambdaMode) && (bundle.equals("odbc") || false)){
			// allow immediate uninstall!
		}else if((!lambdaMode) && (!isServerRunning())){
			storeToBeInstalledBundles(bundle+":UNINSTALLED");
			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.serverrunningerror", bundle), "error");
			return;
		}else if((!lambdaMode) && (!FelixUtil.invokedFromClient) && bundle.equalsIgnoreCase("axis")){
			CFLogs.SERVER_LOG.info("Stopping package : axis");
			XmlRpcService xmlRpcService =  ServiceFactory.getXmlRpcService();
			if(xmlRpcService!= null){
				xmlRpcService.stop();
			}
		}

		try {
			// undeployBundle runs before the ServiceFactory slot is cleared; if it throws, the
			// slot keeps its service. A ServiceNotAvailableException becomes the
			// already-uninstalled error, and any other exception goes to the caller.
			FelixUtil.undeployBundle(bundle, uninstalDependents);

			// The cases match exact lowercase names. uninstallBundle lowercases its input, but a
			// mixed-case name passed straight to this public method reaches the default branch.
			switch (bundle) {
				case "spreadsheet" :
					ServiceFactory.setExcelService(null);
					break;
				case "presentation" :
					ServiceFactory.setPresentationService(null);
					break;
				case "chart" :
					ServiceFactory.setNewGraphingService(null);
					break;
				case "security" :
					// A security service that is already null means the bundle is gone. The plain
					// Exception thrown here is caught for each bundle by uninstallBundle and
					// reported as an error.
					if (ServiceFactory.getSecurityService() == null) {
						throw new Exception(getUninstalledExcMsg(bundle));
					} else {
						ServiceFactory.setSecurityService(null);
					}
					break;
				case "pdf" :
					ServiceFactory.setPDFService(null);
					break;
				case "print" :
					ServiceFactory.setPrintService(null);
					break;
				case "ftp" :
					ServiceFactory.setFTPService(null);
					break;
				case "document" :
					ServiceFactory.setDocumentService(null);
					break;
				case "awss3" :
					ServiceFactory.setS3Service(null);
					// Cloud bundles also unregister their producer for the matching
					// CloudServiceName; the Azure cases go through AWSServiceFactory as well.
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.S3);
					break;
				case "azureblob" :
					ServiceFactory.setAzureBlobService(null);
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.AZURE_BLOB);
					break;
				case "awssns" :
					ServiceFactory.setSnsService(null);
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.SNS);
					break;
				case "awssqs" :
					ServiceFactory.setSqsService(null);
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.SQS);
					break;
				case "azureservicebus" :
					ServiceFactory.setServiceBusService(null);
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.SERVICE_BUS);
					break;
				case "awsdynamodb" :
					ServiceFactory.setDynamoDBService(null);
					AWSServiceFactory.unregisterServiceProducer(CloudServiceName.DYNAMODB);
					break;
				case "derby" :
					ServiceFactory.setApacheDerbyService(null);
					break;
				case "oracle" :
					ServiceFactory.setOracleDriverService(null);
					break;
				case "mysql" :
					ServiceFactory.setMySQLDriverService(null);
					break;
				case "db2" :
					ServiceFactory.setDb2DriverService(null);
					break;
				case "informix" :
					ServiceFactory.setInformixDriverService(null);
					break;
				case "sqlserver" :
					ServiceFactory.setSqlServerDriverService(null);
					break;
				case "postgresql" :
					ServiceFactory.setPostgreSQLDriverService(null);
					break;
				case "odbc" :
					ServiceFactory.setSequelinkService(null);
					// odbc also passes the server root to FelixUtil.uninstallOdbcService after its
					// service slot is cleared.
					FelixUtil.uninstallOdbcService(ModulesServlet.getServerRoot());
					break;
				case "corba" :
					ServiceFactory.setCorbaService(null);
					break;
				case "dotnet" :
					ServiceFactory.setDotNetService(null);
					break;
				case "eventgateways" :
					ServiceFactory.setEventProcessorService(null);
					break;
				case "search" :
					ServiceFactory.setSolrService(null);
					break;
				case "java" :
					ServiceFactory.setLanguageService(null);
					break;
				case "orm" :
					ServiceFactory.setOrmService(null);
					break;
				case "ormsearch" :
					ServiceFactory.setOrmSearchService(null);
					break;
				case "rest" :
					ServiceFactory.setJaxRsService(null);
					break;
				case "report" :
					ServiceFactory.setReportService(null);
					break;
				case "scheduler" :
					ServiceFactory.setCronService(null);
					break;
				case "saml" :
					ServiceFactory.setSamlService(null);
					break;
				case "debugger" :
					ServiceFactory.setDebuggingService(null);
					break;
				case "websocket" :
					ServiceFactory.setWebsocketService(null);
					break;
				case "awss3legacy" :
					ServiceFactory.setStoreService(null);
					break;
				case "mail" :
					ServiceFactory.setMailSpoolService(null);
					break;
				case "image" :
					ServiceFactory.setImageService(null);
					break;
				case "redissessionstorage" :
					ServiceFactory.setSessionStorageService(null);
					break;
				case "ajax" :
					// ajax has no service object, so only the static isAjaxEnabled flag is turned
					// off.
					ServiceFactory.isAjaxEnabled = false;
					break;
				case "caching":
					ServiceFactory.setCachingService(null);
					break;
				case "pmtagent":
					ServiceFactory.setMonitoringService(null);
					break;
				case "axis":
					ServiceFactory.setXmlRpcService(null);
					break;
				case "htmltopdf":
					ServiceFactory.setPDFGService(null);
					break;
				case "awslambda":
					ServiceFactory.setLambdaService(null);
					break;
				case "graphqlclient":
					ServiceFactory.setGraphQLClientService(null);
					break;
				case "gcpfirestore":
					ServiceFactory.setFirestoreService(null);
					GCPServiceFactory.unregisterServiceProducer(CloudServiceName.FIRESTORE);
					break;
				case "gcppubsub":
					ServiceFactory.setPubSubService(null);
					GCPServiceFactory.unregisterServiceProducer(CloudServiceName.PUBSUB);
					break;
				case "gcpstorage":
					ServiceFactory.setStorageService(null);
					GCPServiceFactory.unregisterServiceProducer(CloudServiceName.STORAGE);
					break;
				case "msgraph":
					ServiceFactory.setMsGraphService(null);
					break;
				// Bundles not listed here are only undeployed, and the success message below is
				// still added.
				default :
					// no service associated with the module
			}

			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.moduleuninstalled", bundle), "success");
			return;
		} catch (ServiceFactory.ServiceNotAvailableException sne) {
			addMsg(msgs, getUninstalledExcMsg(bundle), "error");
			return;
		}
	}

	/**
	 * Applies only in client mode and only to redissessionstorage. It reads neo-runtime.xml from
	 * the lib folder as WDDX and returns true, with an error recorded, when session storage is set
	 * to redis. Any read or parse failure is logged and answers false, so the uninstall goes
	 * ahead.
	 */
	private static boolean checkRedisSessionStorage(String bundle, Map<String, String> msgs) {
		if (FelixUtil.invokedFromClient && bundle.equalsIgnoreCase("redissessionstorage")) {

			String file = FelixUtil.libFolder + File.separator + "neo-runtime.xml";
			WddxDeserializer deserializer = new WddxDeserializer();
			InputSource source = null;
			try {
				// A missing neo-runtime.xml is logged and answers false, which lets the uninstall
				// continue.
				source = new InputSource(new FileReader(new File(file)));
			} catch (FileNotFoundException e) {
				CFLogs.SERVER_LOG.error(e);
				return false;
			}

			// try-with-resources closes the file's character stream once deserialization finishes
			// or fails.
			try (Reader reader = source.getCharacterStream()) {
				Vector v = (Vector) deserializer.deserialize(source);
				// The settings map is taken from element 14 of the deserialized Vector. A shorter
				// Vector, another type there, or a missing sessionStorage key throws; the catch
				// below logs it and the method answers false.
				ConfigMap map = (ConfigMap) v.elementAt(14);
				String storage = ((String) map.get("sessionStorage")).toLowerCase();
				// The value is compared after lowercasing. Only redis blocks the uninstall; any
				// other storage lets it continue.
				if (!storage.equals("redis")) {
					return false;
				}
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.redissessionstorage"), "error");
				return true;
			} catch (Exception e) {
				CFLogs.SERVER_LOG.error(e);
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Shared by _uninstallBundle's checks and by the ServiceNotAvailableException catch, so all of
	 * them report the same alreadyuninstalled text.
	 */
	private static String getUninstalledExcMsg(String bundle) {
		return RB.getString(ModulesServlet.class, "ModulesServlet.alreadyuninstalled", bundle);
	}

	private void installBundle(RdsRequest rdreq) throws Exception {
		String bundles = rdreq.getMetaString(1).toLowerCase();
		installBundle(bundles, 0);
	}

	/**
	 * Merges the given entries into the packages property of the pending file and returns the
	 * merged list. Outside lambda mode it then downloads the dependency manifest and each
	 * versioned entry's dependencies. Entries have the form name:version or name:UNINSTALLED.
	 */
	public static String storeToBeInstalledBundles(String commaBundles) {
		FileWriter fw = null;
		FileReader fr = null;
		// The pending list sits in the lib folder. In lambda mode the same merge is done on
		// installedBundles.txt instead.
		String toInstallBundlesPath =  getServerLibPath() + File.separator + "toInstallBundles.txt";
		if(lambdaMode){
			toInstallBundlesPath =  getServerLibPath() + File.separator + "installedBundles.txt";
		}
		try {
			// The file must already exist. If it is missing, FileReader throws
			// FileNotFoundException, an IOException, so nothing is written and the input string is
			// what gets returned and scanned below.
			fr = new FileReader(toInstallBundlesPath);
			Properties bundlesProps = new Properties();
			bundlesProps.load(fr);
			String existingPackages = bundlesProps.getProperty("packages");
			// The writer truncates the file, so it is opened only after the old contents are
			// loaded into bundlesProps; the existing packages value survives into the merge.
			fw = new FileWriter(toInstallBundlesPath);
			if (existingPackages == null) {
				bundlesProps.put("packages", commaBundles);
			} else {
				// Example: existing "pdf:2.0,axis:UNINSTALLED" plus "axis:UNINSTALLED" becomes
				// "pdf:2.0,axis:UNINSTALLED". Duplicates are exact strings, so pdf:2.0 and pdf:3.0
				// would both stay.
				commaBundles = existingPackages + "," + commaBundles;
				commaBundles = removeDuplicates(commaBundles);
				bundlesProps.put("packages", commaBundles);
			}
			// store writes the whole property set back, so any other keys read by load are kept.
			bundlesProps.store(fw, "");
		} catch (IOException e) {
			if(FelixUtil.invokedFromClient){
				printError(e.getMessage());
			}else{
				CFLogs.SERVER_LOG.error(e.getMessage());
			}
		}finally{
				if (fw != null){
					try {
						fw.close();
					} catch (IOException e) {
						if(FelixUtil.invokedFromClient){
							printError(e.getMessage());
						}else{
							CFLogs.SERVER_LOG.error(e.getMessage());
						}
					}
				}
				if (fr != null){
					try {
						fr.close();
					} catch (IOException e) {
						if(FelixUtil.invokedFromClient){
							printError(e.getMessage());
						}else{
							CFLogs.SERVER_LOG.error(e.getMessage());
						}
					}
				}
		}

		// Outside lambda mode, bundlesdependency.json is fetched into the bundles directory beside
		// the server root. Every versioned entry of the merged list, including older queued ones,
		// then has its dependencies downloaded. Each failure is printed and skipped.
		if(lambdaMode == false){
			String downloadPath =  ModulesServlet.getServerRoot() + "/../bundles";
			String dependsFilePathTo = downloadPath + File.separator + "bundlesdependency.json";
			try {
				FelixUtil.downloadBundleFromCFDownloadRepository(dependsFilePathTo, "bundlesdependency.json");
			} catch (Exception e) {
				printError(e.getMessage());
			}

			String version;
			for (String bun : commaBundles.split(",")) {
				if (bun.length() != 0) {
					bun = bun.trim();
					String[] iSplit = bun.split(":");
					String bundle = iSplit[0];
					// Only entries with exactly one colon are considered, and the upper-case
					// UNINSTALLED marker from _uninstallBundle is excluded; bare names are
					// skipped.
					if (iSplit.length == 2) {
						version = iSplit[1];
						if (!version.equals("UNINSTALLED")) {
							try {
								FelixUtil.downloadDependencies(bundle, getServerLibPath(), version);
							} catch (Exception e) {
								printError(e.getMessage());
							}
						}
					}
				}
			}
		}

		return commaBundles;
	}

	/**
	 * Reinstalls every installed bundle at its latest version. Example: latest pdf 2.0 and image
	 * 3.1 give "pdf:2.0,image:3.1", with the trailing comma cut, passed on under the given id.
	 */
	public static ModulesStatus updateAllBundles(int id) throws Exception {
		List<CFBundle> cfbundles = FelixUtil.getListOfLatestVersionedBundlesOfInstalledBundles();
		String commaBundles = "";
		for (CFBundle cfbundle : cfbundles) {
			commaBundles += cfbundle.getName() + ":" + cfbundle.getCurrentVersion() + ",";
		}
		if (commaBundles.endsWith(","))
			commaBundles = commaBundles.substring(0, commaBundles.length() - 1);
		return installBundle(commaBundles, id);
	}

	public static ModulesStatus installBundle(String commaBundles) throws Exception {
		return installBundle(commaBundles, 0);
	}

	public static ModulesStatus installBundle(String commaBundles, int id) throws Exception {
		return installBundle(commaBundles, id, false);
	}

	/**
	 * Integer.parseInt throws NumberFormatException if Version returns a non-numeric level. In
	 * client mode an extra true argument is passed to Version.getUpdateLevel.
	 */
	public static int getUpdateLevel() {
		int currentServerUpdateLevel = 0;
		// get current CF update level
		if (FelixUtil.invokedFromClient) {
			currentServerUpdateLevel = Integer.parseInt(Version.getUpdateLevel(getServerRoot(), true));
		} else {
			currentServerUpdateLevel = Integer.parseInt(Version.getUpdateLevel(getServerRoot()));
		}
		return currentServerUpdateLevel;
	}

	/**
	 * Compares the bundles' required core update level with the current one. It may downgrade to
	 * the previous level or upgrade the core first, asking the client user for confirmation, and
	 * then verifies the results. With no core change it installs each bundle directly, or queues
	 * them while the server is stopped. The returned status carries the successful names plus the
	 * error and success texts.
	 */
	public static ModulesStatus installBundle(String commaBundles, int id, boolean installLatestCoreUpdate)
			throws Exception {
		ModulesStatus mStatus = new ModulesStatus();
		boolean isCoreServerUpdateApplied = false;
		Map<String, String> msgs = new HashMap<>();
		mStatus.setLog(msgs);
		// Registered before any work so that a poller of getInstallAllStatus(id) sees the status
		// at once. msgs is the same map the status holds as its log, so it fills as messages are
		// added.
		progressInstallAll.put(id, mStatus);
		// Taken once at the start. The stopped-server branch and the closing dependency note use
		// this snapshot, not a fresh check.
		boolean isServerRunning = isServerRunning();

		// Missing versions are filled in, felixclassloader is dropped and the order is reversed.
		// initialListOfBundles keeps this form for the messages and the dependent note.
		commaBundles = getVersionedBundles(commaBundles);

		String initialListOfBundles = commaBundles;
		int currentServerUpdateLevel = getUpdateLevel();

		// get module update version info
		int serverUpdateLevelRequired = FelixUtil.getServerUpdateLevelRequiredForInstall(commaBundles);
		String bundlesAtGivenUpdateLevel = FelixUtil
				.getBundlesThatRequireServerAtGivenUpdateLevel(commaBundles, serverUpdateLevelRequired);

		// Only a latest level above zero and above the current level raises the target and marks a
		// core update as applied; otherwise the bundles' own requirement stands.
		if (installLatestCoreUpdate) {
			int serversAvailableLatestUpdate = FelixUtil.getLatestUpdateLevel();
			if (serversAvailableLatestUpdate > 0) {
				if (serversAvailableLatestUpdate > currentServerUpdateLevel) {
					serverUpdateLevelRequired = serversAvailableLatestUpdate;
					isCoreServerUpdateApplied = true;
				}
			}
		}

		// check if bundles that are given are compatible with the installed
		// upgrade
		List<Integer> installedUpdateLevelsInAscOrder = UpdateUtil.getInstalledUpdateLevelsInAscOrder(getServerRoot());
		// previousUpdateLevel is the second-highest installed level, or 0 when fewer than two are
		// installed. Example: installed [3, 5, 7] has size 3, so index 1 gives 5.
		int installedUpdatesSize = installedUpdateLevelsInAscOrder.size();
		boolean canBeDowngraded = false;
		int previousUpdateLevel = 0;
		if (installedUpdatesSize >= 2) {
			previousUpdateLevel = installedUpdateLevelsInAscOrder.get(installedUpdatesSize - 2);
		}

		// When the two levels are equal, the downgrade test is skipped and canBeDowngraded stays
		// false.
		if (currentServerUpdateLevel != previousUpdateLevel) {
			canBeDowngraded = areBundlesGivenDowngradableFromCurrentUpdateLevel(commaBundles, currentServerUpdateLevel,
					previousUpdateLevel);
		}

		// Downgrade path: the target becomes the previous level. The list is widened with
		// installed bundles whose minimum core level differs at that level, then with their
		// dependents that are not yet installed.
		if (canBeDowngraded) {
			serverUpdateLevelRequired = previousUpdateLevel;
			commaBundles = getListOfBundlesForUpgradeOrDowngrade(commaBundles, serverUpdateLevelRequired);
			commaBundles = getDependentCFBundles(commaBundles, true, true);
			// Outside a standalone install no core change is made here. The run either reports the
			// required downgrade or queues the list, then returns a status with no installed
			// bundles.
			if (!_isStandalone) {
				if (serverUpdateLevelRequired < currentServerUpdateLevel) {
					String message = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixdowngrade.jee",
							serverUpdateLevelRequired, currentServerUpdateLevel);
					printMessage(message);
				}
				else{
					logAllInstallingModule(commaBundles);
					storeToBeInstalledBundles(commaBundles);
				}
				return mStatus;
			} else {
				logAllInstallingModule(commaBundles);
				// CORE SERVER DOWN-GRADE CASE
				String message = RB.getString(ModulesServlet.class, "ModulesServlet.modulecorehotfixdowngrade",
						bundlesAtGivenUpdateLevel, serverUpdateLevelRequired, currentServerUpdateLevel);
				// The plural message is chosen when the original request named more than one
				// bundle.
				if (initialListOfBundles.split(",").length > 1) {
					message = RB.getString(ModulesServlet.class, "ModulesServlet.modulescorehotfixdowngrade",
							bundlesAtGivenUpdateLevel, serverUpdateLevelRequired, currentServerUpdateLevel);
				}
				printMessage(message);
				String downgradeNote = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixdowngradenote");
				printMessage(downgradeNote);
				String dependentBundlesDowngradeNote = getDependentBundlesMessage(initialListOfBundles, commaBundles,
						serverUpdateLevelRequired, CoreHotfixAction.DOWNGRADE);
				// Server-side calls never prompt, because getUserConfirmation returns true when
				// the call is not from the client.
				boolean confirm = getUserConfirmation(dependentBundlesDowngradeNote);

				if (!confirm) {
					return mStatus;
				}
				storeToBeInstalledBundles(commaBundles);
				isCoreServerUpdateApplied = true;
				// The list is queued first. FelixUtil then removes hotfix levels from the current
				// one down to the previous one.
				FelixUtil.uninstallGivenHotfixUpdateLevel(currentServerUpdateLevel, previousUpdateLevel);
			}

		} else if (currentServerUpdateLevel < serverUpdateLevelRequired) {
			commaBundles = getListOfBundlesForUpgradeOrDowngrade(commaBundles, serverUpdateLevelRequired);
			commaBundles = getDependentCFBundles(commaBundles, true, true);
			// Outside a standalone install this only prints or audit-logs the required upgrade and
			// returns without installing any bundle.
			if (!_isStandalone) {
				String message = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixupgrade.jee",
						serverUpdateLevelRequired, currentServerUpdateLevel);
				if (FelixUtil.invokedFromClient) {
					System.out.println(message);
				} else {
					FelixUtil.auditLog(message);
				}
				return mStatus;
			} else {
				logAllInstallingModule(commaBundles);
				String message = RB.getString(ModulesServlet.class, "ModulesServlet.modulecorehotfixupgrade",
						bundlesAtGivenUpdateLevel, serverUpdateLevelRequired, currentServerUpdateLevel);
				// Here the plural choice counts bundlesAtGivenUpdateLevel, unlike the downgrade
				// branch. installLatestCoreUpdate replaces both messages with the core-only
				// upgrade text.
				if (bundlesAtGivenUpdateLevel.split(",").length > 1) {
					message = RB.getString(ModulesServlet.class, "ModulesServlet.modulescorehotfixupgrade",
							bundlesAtGivenUpdateLevel, serverUpdateLevelRequired, currentServerUpdateLevel);
				}
				if (installLatestCoreUpdate) {
					message = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixupgrade",
							serverUpdateLevelRequired, currentServerUpdateLevel);
				}
				printMessage(message);

				String upgradeNote = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixupgradenote");
				printMessage(upgradeNote);

				String dependentBundlesUpgradeNote = getDependentBundlesMessage(initialListOfBundles, commaBundles,
						serverUpdateLevelRequired, CoreHotfixAction.UPGRADE);
				boolean confirm = getUserConfirmation(dependentBundlesUpgradeNote);

				if (!confirm) {
					return mStatus;
				}
				// The widened list is queued before the hotfix is looked up, so the bundles are in
				// the pending file whatever the download does.
				storeToBeInstalledBundles(commaBundles);
				isCoreServerUpdateApplied = true;

				String updatesURL = "";
				updatesURL = FelixUtil.getUpdatesURL(getServerRoot());
				String[] updatesData = FelixUtil.getcoreServerUpdatesData(updatesURL, serverUpdateLevelRequired);

				// A null result, or a null element at index 3, counts as update not found. The
				// error is printed or recorded, and the run stops with it in the status.
				if (updatesData == null || (updatesData != null && updatesData[3] == null)) {
					String errorMsg = RB.getString(FelixUtil.class, "FelixUtil.updatenotfound",
							serverUpdateLevelRequired, updatesURL);
					if (FelixUtil.invokedFromClient) {
						printError(errorMsg);
					} else {
						addMsg(msgs, errorMsg, "error");
					}
					mStatus.setErrors(msgs.get("error"));
					return mStatus;
				}

				FelixUtil.downloadAndInstallCoreHotfix(serverUpdateLevelRequired);
			}
		}

		commaBundles = getOrderedBundles(commaBundles, false);
		String[] bundlesSplit = commaBundles.split(",");
		List<String> sucBundles = new ArrayList();
		// After a core change, this loop installs nothing. It only checks each bundle with
		// FelixUtil.isModuleInstalled and records a success or an error.
		if (isCoreServerUpdateApplied) {
			// load bundles again to fetch updated information about the CF
			int retrycount = 0;
			// In the client the process ends here with exit status 0 right after the
			// starting-server notice, so no code below runs there.
			if (FelixUtil.invokedFromClient) {
				System.out.print(RB.getString(ModulesServlet.class, "ModulesServlet.startingserver2"));
				System.out.println();
				System.exit(0);
			}
			boolean isServerStartComplete = isServerStartComplete();
			// Polls the status file up to 50 times at 1.5-second intervals, about 75 seconds in
			// all.
			while (retrycount < 50 && isServerStartComplete == false) {
				System.out.print(" .");
				Thread.sleep(1500);
				isServerStartComplete = isServerStartComplete();
				retrycount++;
			}
			// The loop ends only when one of these holds, so the bundles are reloaded whether or
			// not the start completed.
			if (isServerStartComplete || retrycount >= 50) {
				System.out.println();
				FelixUtil.loadCFBundles(getServerLibPath(), true);
				List<CFBundle> bundlesWithUpdates = FelixUtil.getListOfLatestVersionOfEachBundle();
				String version;
				boolean status;
				for (String bun : bundlesSplit) {
					if (bun.length() != 0) {
						bun = bun.trim();
						String[] iSplit = bun.split(":");
						String bundle = iSplit[0];
						// A bare name takes the current version of its latest catalog entry, or
						// 0.0.1-SNAPSHOT when the name is not there; an explicit version always
						// wins.
						version = "0.0.1-SNAPSHOT";
						if (iSplit.length == 1) {
							for (CFBundle bundleUpd : bundlesWithUpdates) {
								if (bundleUpd.getName().equals(bundle)) {
									version = bundleUpd.getCurrentVersion();
									break;
								}
							}
						}
						if (iSplit.length > 1) {
							version = iSplit[1];
						}
						try {
							status = FelixUtil.isModuleInstalled(bundle, version);
							if (status) {
								sucBundles.add(bundle);
							} else {
								addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotinstalled", bundle), "error");
							}
						} catch (Throwable e) {
							// For a single bundle the raw exception message is recorded as well as
							// the wrapped modulenotinstalled one.
							if (bundlesSplit.length == 1) {
								addMsg(msgs, e.getMessage(), "error");
							}
							addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotinstalled", bundle)
									+ "Error:" + e.getMessage(), "error");
						}
					}
				}
			}
		} else {

			// With no core change, a target above the current level stops the run with
			// packagesnotinstalled before anything is queued or installed.
			if (currentServerUpdateLevel < serverUpdateLevelRequired) {
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.packagesnotinstalled"), "error");
				mStatus.setErrors(msgs.get("error"));
				mStatus.setInfo(msgs.get("success"));
				return mStatus;
			}
			// Dependents are merged in with versions and the whole list is reordered, because the
			// earlier widening ran only on the upgrade and downgrade paths.
			commaBundles = getDependentCFBundles(commaBundles, true, true);
			commaBundles = getOrderedBundles(commaBundles, false);
			bundlesSplit = commaBundles.split(",");
			// With the server stopped, the list is queued for the next start and each entry is
			// still set up through the three-argument installBundle. Every entry must carry
			// ":version" here; a bare name would throw ArrayIndexOutOfBoundsException on
			// iSplit[1].
			if (isServerRunning == false) {
				storeToBeInstalledBundles(commaBundles);
				String version;
				for (String bun : bundlesSplit) {
					if (bun.length() != 0) {
						bun = bun.trim();
						String[] iSplit = bun.split(":");
						String bundle = iSplit[0];
						version = iSplit[1];
						installBundle(bundle, version, msgs);
					}
				}
			} else {

				logAllInstallingModule(commaBundles);
				// Server-side, the bundles are first uninstalled so that each one is deployed
				// again at the requested version. The messages map from that call is discarded.
				if (!FelixUtil.invokedFromClient) {
					uninstallBundle(commaBundles);
				}

				int count = 0;
				int totalCount = bundlesSplit.length;
				// The estimate assumes 20 seconds a bundle, with integer division: 12 bundles give
				// 240 / 60 = 4 minutes.
				if (bundlesSplit.length > 10 && FelixUtil.invokedFromClient) {
					int time = ((bundlesSplit.length * 20) / 60);
					printInfo(RB.getString(ModulesServlet.class, "ModulesServlet.timetoinstall", "" + bundlesSplit.length,
							"" + time));
				}
				boolean status;
				String version;
				for (String bun : bundlesSplit) {
					if (bun.length() != 0) {
						count++;
						// The percentage is computed in integer arithmetic before widening to
						// float: entry 1 of 3 gives 100 / 3 = 33, stored as 33.0.
						float perc = ((count * 100) / totalCount);
						progressInstallAll.get(id).setComplete(perc);
						bun = bun.trim();
						String[] iSplit = bun.split(":");
						String bundle = iSplit[0];
						version = iSplit[1];
						// adminapi, administrator and axis that are already installed are not
						// redeployed on a running server. The entry is queued for the next start
						// and a restartserver message is filed under error.
						if (((bundle.equals("adminapi") && FelixUtil.isModuleInstalled("adminapi"))
								|| (bundle.equals("administrator") && FelixUtil.isModuleInstalled("administrator"))
								|| (bundle.equals("axis") && FelixUtil.isModuleInstalled("axis")))) {
							storeToBeInstalledBundles(bun);
							addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.restartserver", bundle, version),
									"error");
						} else {
							try {
								status = installBundle(bundle, version, msgs);
								if (status) {
									sucBundles.add(bundle);
								}
							} catch (Throwable e) {
								if (bundlesSplit.length == 1) {
									addMsg(msgs, e.getMessage(), "error");
								}
								addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotinstalled", bundle)
										+ "Error:" + e.getMessage(), "error");
								// continue skips the progress line and the half-second pause for a
								// failed bundle.
								continue;
							}
							if (bundlesSplit.length > 10 && FelixUtil.invokedFromClient) {
								printInfo2(RB.getString(ModulesServlet.class, "ModulesServlet.numbermodulesinstalled",
										"" + bundlesSplit.length, "" + count));
							}
							// A 500 ms pause separates successive installs on a running server.
							Thread.sleep(500);
						}
					}
				}
			}
		}

		// Joins the successful names with commas and cuts the trailing one: pdf and image give
		// "pdf,image".
		String sucBundlesStr = "";
		for (String b : sucBundles) {
			sucBundlesStr += b + ",";
		}
		if (sucBundlesStr.endsWith(",")) {
			sucBundlesStr = sucBundlesStr.substring(0, sucBundlesStr.length() - 1);
		}

		// The dependency note is added only when the server was stopped at the start of the run
		// and some success message exists. The plural key is used when more than one bundle
		// succeeded.
		if (msgs.containsKey("success") && (!isServerRunning)) {
			if (sucBundlesStr.split(",").length > 1) {
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulesdependenciesinfo", sucBundlesStr),
						"success");
			} else {
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.moduledependenciesinfo", sucBundlesStr),
						"success");
			}
		}
		mStatus.setSuccessfullyInstalledModules(sucBundlesStr);
		mStatus.setErrors(msgs.get("error"));
		mStatus.setInfo(msgs.get("success"));
		return mStatus;
	}

	/**
	 * Prints to the console in client mode and otherwise writes to the audit log, through
	 * printMessage.
	 */
	public static void logAllInstallingModule(String bundles) {
		printMessage(RB.getString(ModulesServlet.class, "ModulesServlet.scaninfo1", bundles));
	}


	/**
	 * Finds the previous installed update level as installBundle does and queues a list for it.
	 * Because no bundle names are passed, only installed bundles affected by that level, and their
	 * dependents, are included.
	 */
	public static String setupPreInstallationSteps(String typeOfUpdate) {
		List<Integer> installedUpdateLevelsInAscOrder = UpdateUtil.getInstalledUpdateLevelsInAscOrder(getServerRoot());
		int installedUpdatesSize = installedUpdateLevelsInAscOrder.size();
		int previousUpdateLevel = 0;
		if (installedUpdatesSize >= 2) {
			previousUpdateLevel = installedUpdateLevelsInAscOrder.get(installedUpdatesSize - 2);
		}
		// prepares the bundles for the previously installed update level
		return setupPreInstallationSteps(null,previousUpdateLevel);
	}

	/**
	 * Widens the given list with affected installed bundles, adds missing dependents with
	 * versions, and queues the result. It returns the merged pending list from
	 * storeToBeInstalledBundles.
	 */
	public static String setupPreInstallationSteps(String commaBundles, int serverUpdateLevelRequired) {
		commaBundles = getListOfBundlesForUpgradeOrDowngrade(commaBundles, serverUpdateLevelRequired);
		commaBundles = getDependentCFBundles(commaBundles, true, true);
		return storeToBeInstalledBundles(commaBundles);
	}

	/**
	 * Uses the same previous-level rule as installBundle, 0 when fewer than two levels are
	 * installed. No dependents are added and nothing is queued.
	 */
	public static String getListOfBundlesForDowngrade(String commaBundles) {
		// get previous update level
		int updateLevelToConsider = 0;
		List<Integer> installedUpdateLevelsInAscOrder = UpdateUtil.getInstalledUpdateLevelsInAscOrder(getServerRoot());
		int installedUpdatesSize = installedUpdateLevelsInAscOrder.size();
		if (installedUpdatesSize >= 2) {
			updateLevelToConsider = installedUpdateLevelsInAscOrder.get(installedUpdatesSize - 2);
		}
		return getListOfBundlesForUpgradeOrDowngrade(commaBundles, updateLevelToConsider);
	}

	/**
	 * For each installed module, finds the bundle of the same name in the target level's latest
	 * list. It collects that target-level bundle when its minimum core update level differs from
	 * the installed one's. Installed modules with no entry at the target level are not returned.
	 */
	public static List<CFBundle> getUpgradeDowngradeAffectedBundles(int currentUpdatelevel, int serverUpdateLevelRequired) {
		// compares the minimumCoreServerUpdateRequired level of INSTALLED modules only
		List<CFBundle> modulesToBeChanged = new ArrayList();
		if (currentUpdatelevel == serverUpdateLevelRequired) { // nothing changes for the same update level
			return modulesToBeChanged;
		}
		List<String> installedBundles = FelixUtil.getInstalledModules();
		Map<String, CFBundle> installedBundlesMap = FelixUtil.getInstalledBundlesMap();
		
		List<CFBundle> bundlesAtUpdateLevel = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(serverUpdateLevelRequired);
		int minSerVersionRequiredDesired;
		int minSerVersionRequiredInstalled;
		for (String installedBundle : installedBundles) {
			for (CFBundle bundle : bundlesAtUpdateLevel) {
				if (bundle != null && bundle.getName().equals(installedBundle)) {
					minSerVersionRequiredDesired = bundle.getMinimumCoreServerUpdateRequired();
					// installedBundlesMap must hold every name from getInstalledModules; otherwise
					// get returns null and this line throws NullPointerException.
					minSerVersionRequiredInstalled = installedBundlesMap.get(installedBundle)
							.getMinimumCoreServerUpdateRequired();
					if (minSerVersionRequiredDesired != minSerVersionRequiredInstalled) {
						modulesToBeChanged.add(bundle);
					}
				}
			}
		}
		return modulesToBeChanged;
	}

	// check if bundles that are given are compatible with the installed update
	public static boolean areBundlesGivenCompatibleWithCurrentUpdateLevel(String commaBundles,
			int currentServerUpdateLevel) {
		List<CFBundle> latestVersionedBundlesOfCurrentUpdate = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(currentServerUpdateLevel);

		if (commaBundles == null) {
			commaBundles = "";
		}
		commaBundles = getOrderedBundles(commaBundles, false);
		String[] bundlesSplit = commaBundles.split(",");
		
		for (String bun : bundlesSplit) {
			if (bun.length() != 0) {
				bun = bun.trim();
				String[] iSplit = bun.split(":");
				String bundleName = iSplit[0];
				String updVersion = FelixUtil.getDefaultVersion();
				if (iSplit.length > 1) {
					updVersion = iSplit[1];
				}
				double bundleVersionCurr = 0;
				double bundleVersionGiven = FelixUtil.getVersionAsNumber(updVersion);
				
				for (CFBundle latestBundleUpd : latestVersionedBundlesOfCurrentUpdate) {// compare with current
																						// update if they were same
					if (latestBundleUpd.getName().equals(bundleName)) {
						bundleVersionCurr = FelixUtil.getVersionAsNumber(latestBundleUpd.getCurrentVersion());
						break;
					}
				}
				if (bundleVersionCurr != bundleVersionGiven) {
					return false;
				}
			}
		}
		return true;
	}

	// check if the given bundles can be downgraded to the previous update level
	public static boolean areBundlesGivenDowngradableFromCurrentUpdateLevel(String commaBundles, int currentServerUpdateLevel,
			int previousUpdateLevel) {
		List<CFBundle> latestVersionedBundlesOfCurrentUpdate = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(currentServerUpdateLevel);
		List<CFBundle> latestVersionedBundlesOfPreviousUpdate = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(previousUpdateLevel);
		if (commaBundles == null) {
			commaBundles = "";
		}
		commaBundles = getOrderedBundles(commaBundles, false);
		String[] bundlesSplit = commaBundles.split(",");
		
		for (String bun : bundlesSplit) {
			if (bun.length() != 0) {
				bun = bun.trim();
				String[] iSplit = bun.split(":");
				String bundleName = iSplit[0];
				String updVersion = FelixUtil.getDefaultVersion();
				if (iSplit.length > 1) {
					updVersion = iSplit[1];
				}
				double bundleVersionCurr = 0;
				double bundleVersionPrev = 0;
				double bundleVersionGiven = FelixUtil.getVersionAsNumber(updVersion);
				
				for (CFBundle latestBundleUpd : latestVersionedBundlesOfCurrentUpdate) {// compare with current
																						// update if they were same
					if (latestBundleUpd.getName().equals(bundleName)) {
						bundleVersionCurr = FelixUtil.getVersionAsNumber(latestBundleUpd.getCurrentVersion());
						bundleVersionPrev = 0;
						for (CFBundle prevBundleUpd : latestVersionedBundlesOfPreviousUpdate) {// check if given bundle is compatible with previous update
							if (prevBundleUpd.getName().equals(bundleName)) {
								bundleVersionPrev = FelixUtil.getVersionAsNumber(prevBundleUpd.getCurrentVersion());
								break;
							}
						}
						break;
					}
				}

				// a bundle missing from the current update is not downgradable
				if (!(bundleVersionCurr > bundleVersionPrev && bundleVersionGiven == bundleVersionPrev)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Adds installed bundles affected by the target level that the caller did not name, reorders
	 * the list, and fills in missing versions from the target level's latest bundles. Example:
	 * "pdf" with affected image:3.0 becomes "image:3.0,pdf", then "image:3.0,pdf:2.1" if the
	 * target level lists pdf 2.1.
	 */
	public static String getListOfBundlesForUpgradeOrDowngrade(String commaBundles, int serverUpdateLevelRequired) {
		List<CFBundle> latestVersionedBundlesOfGivenUpdate = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(serverUpdateLevelRequired);

		if (commaBundles == null) {
			commaBundles = "";
		}
		List<String> commaBundlesList = new ArrayList<String>();
		String[] givenBundlesSplit = commaBundles.split(",");
		for (String bun : givenBundlesSplit) {
			String[] iSplit = bun.split(":");
			String bundleName = iSplit[0];
			commaBundlesList.add(bundleName);
		}
		
		List<CFBundle> affectedBundles = getUpgradeDowngradeAffectedBundles(getUpdateLevel(), serverUpdateLevelRequired);
		for (CFBundle affectedBundle : affectedBundles) {
			// Membership is checked by name only, so an affected bundle that the caller already
			// named keeps the caller's version.
			if (!commaBundlesList.contains(affectedBundle.getName())) {
				commaBundles = commaBundles + "," + affectedBundle.getName() + ":"
						+ affectedBundle.getCurrentVersion();
			}
		}
		// With a null or empty input the first append leaves a leading comma, which is cut here.
		if (commaBundles.startsWith(",")) {
			commaBundles = commaBundles.substring(1, commaBundles.length());
		}
		commaBundles = getOrderedBundles(commaBundles, false);
		String[] bundlesSplit = commaBundles.split(",");
		String commaBundlesDerived = "";
		for (String bun : bundlesSplit) {
			if (bun.length() != 0) {
				bun = bun.trim();
				String[] iSplit = bun.split(":");
				String bundleName = iSplit[0];
				String updVersion = FelixUtil.getDefaultVersion();
				// A bare name takes its version from the target level. A bare name with no entry
				// at that level is dropped from the result.
				if (iSplit.length == 1) {
					for (CFBundle latestBundleUpd : latestVersionedBundlesOfGivenUpdate) {
						if (latestBundleUpd.getName().equals(bundleName)) {
							updVersion = latestBundleUpd.getCurrentVersion();
							commaBundlesDerived += latestBundleUpd.getName() + ":" + updVersion + ",";
							break;
						}
					}
				} else { // given version is considered
					commaBundlesDerived += bun + ",";
				}
			}
		}
		if (commaBundlesDerived.endsWith(",")) {
			commaBundlesDerived = commaBundlesDerived.substring(0, commaBundlesDerived.length() - 1);
		}
		return commaBundlesDerived;
	}

	/**
	 * Gives every entry a version: an explicit one is kept, a bare name gets the current version
	 * of its latest catalog entry, and an unknown name gets the default version. felixclassloader
	 * is removed. Each entry is prepended, so the order is reversed: "pdf,image:3.0" gives
	 * "image:3.0,pdf:V", where V is pdf's latest version.
	 */
	public static String getVersionedBundles(String commaBundles) {
		List<CFBundle> bundlesWithUpdates = FelixUtil.getListOfLatestVersionOfEachBundle();
		String commaBundlesVersioned = "";
		for (String bun : commaBundles.split(",")) {
			if (bun.length() != 0) {
				bun = bun.trim();
				String[] iSplit = bun.split(":");
				String bundle = iSplit[0];
				String version = FelixUtil.getDefaultVersion();
				if (iSplit.length == 1) {
					for (CFBundle bundleUpd : bundlesWithUpdates) {
						if (bundleUpd.getName().equals(bundle)) {
							version = bundleUpd.getCurrentVersion();
							break;
						}
					}
				} else if (iSplit.length > 1) {
					version = iSplit[1];
				}
				if (!bundle.equals("felixclassloader")) {
					commaBundlesVersioned = bundle + ":" + version + "," + commaBundlesVersioned;
				}
			}
		}
		if (commaBundlesVersioned.endsWith(",")) {
			commaBundlesVersioned = commaBundlesVersioned.substring(0, commaBundlesVersioned.length() - 1);
		}
		return commaBundlesVersioned;
	}

	/**
	 * Pulls a fixed set of bundles out of the list and puts them first in a set order, forward for
	 * install or reverse for uninstall. All other entries follow in their input order. Example:
	 * "image,pdf:2.0,zip" gives "image,pdf:2.0,zip" forward and "pdf:2.0,image,zip" in reverse.
	 */
	public static String getOrderedBundles(String commaBundles, boolean reverse) {
		String bundlesOrdered = "";
		boolean image = false;
		boolean pdf = false;
		boolean document = false;
		boolean print = false;
		boolean htmltopdf = false;
		boolean ormsearch = false;
		boolean orm = false;
		boolean caching = false;
		boolean perfmon = false;
		boolean presentation = false;
		boolean adminapi = false;
		boolean administrator = false;
		boolean sharepoint = false;
		boolean axis = false;
		boolean report = false;
		Map<String, String> bundleNameVersion = new HashMap<String, String>();
		// Each name maps to ":version" or an empty string. For the special bundles, a name that
		// repeats keeps only the version of its last occurrence.
		for (String bundle : commaBundles.split(",")) {
			String[] iSplit = bundle.split(":");
			String bundleName = iSplit[0];
			String version = "";
			if (iSplit.length > 1) {
				version = ":" + iSplit[1];
			}
			bundleNameVersion.put(bundleName, version);
			// image is matched by prefix, so any name starting with image is pulled out of the
			// general list.
			if (bundleName.startsWith("image")) {
				image = true;
			} else if (bundleName.equals("pdf")) {
				pdf = true;
			} else if (bundleName.equals("document")) {
				document = true;
			} else if (bundleName.equals("print")) {
				print = true;
			} else if (bundleName.equals("htmltopdf")) {
				htmltopdf = true;
			} else if (bundleName.equals("ormsearch")) {
				ormsearch = true;
			} else if (bundleName.equals("orm")) {
				orm = true;
			} else if (bundleName.equals("caching")) {
				caching = true;
			} else if (bundleName.equals("pmtagent")) {
				perfmon = true;
			} else if (bundleName.equals("presentation")) {
				presentation = true;
			} else if (bundleName.equals("adminapi")) {
				adminapi = true;
			} else if (bundleName.equals("administrator")) {
				administrator = true;
			} else if (bundleName.equals("sharepoint")) {
				sharepoint = true;
			} else if (bundleName.equals("axis")) {
				axis = true;
			} else if (bundleName.equals("report")) {
				report = true;
			} else {
				// Names outside the special set keep their input text, version included, and are
				// placed after the special ones.
				bundlesOrdered = bundlesOrdered + bundle + ",";
			}

		}
		// Each block prepends, so the last block ends up first. Forward order: axis, sharepoint,
		// adminapi, administrator, caching, pmtagent, orm, ormsearch, document, report,
		// presentation, image, pdf, print, htmltopdf, then the rest.
		if (!reverse) {
			if (htmltopdf) {
				bundlesOrdered = "htmltopdf" + bundleNameVersion.get("htmltopdf") + "," + bundlesOrdered;
			}
			if (print) {
				bundlesOrdered = "print" + bundleNameVersion.get("print") + "," + bundlesOrdered;
			}
			if (pdf) {
				bundlesOrdered = "pdf" + bundleNameVersion.get("pdf") + "," + bundlesOrdered;
			}
			if (image) {
				bundlesOrdered = "image" + bundleNameVersion.get("image") + "," + bundlesOrdered;
			}
			if (presentation) {
				bundlesOrdered = "presentation" + bundleNameVersion.get("presentation") + "," + bundlesOrdered;
			}
			if (report) {
				bundlesOrdered = "report" + bundleNameVersion.get("report") + "," + bundlesOrdered;
			}
			if (document) {
				bundlesOrdered = "document" + bundleNameVersion.get("document") + "," + bundlesOrdered;
			}
			if (ormsearch) {
				bundlesOrdered = "ormsearch" + bundleNameVersion.get("ormsearch") + "," + bundlesOrdered;
			}
			if (orm) {
				bundlesOrdered = "orm" + bundleNameVersion.get("orm") + "," + bundlesOrdered;
			}
			if (perfmon) {
				bundlesOrdered = "pmtagent" + bundleNameVersion.get("pmtagent") + "," + bundlesOrdered;
			}
			if (caching) {
				bundlesOrdered = "caching" + bundleNameVersion.get("caching") + "," + bundlesOrdered;
			}
			if (administrator) {
				bundlesOrdered = "administrator" + bundleNameVersion.get("administrator") + "," + bundlesOrdered;
			}
			if (adminapi) {
				bundlesOrdered = "adminapi" + bundleNameVersion.get("adminapi") + "," + bundlesOrdered;
			}
			if (sharepoint) {
				bundlesOrdered = "sharepoint" + bundleNameVersion.get("sharepoint") + "," + bundlesOrdered;
			}
			if (axis) {
				bundlesOrdered = "axis" + bundleNameVersion.get("axis") + "," + bundlesOrdered;
			}
		} else /* reverse */ {
			if (document) {
				bundlesOrdered = "document" + bundleNameVersion.get("document") + "," + bundlesOrdered;
			}
			if (report) {
				bundlesOrdered = "report" + bundleNameVersion.get("report") + "," + bundlesOrdered;
			}
			if (presentation) {
				bundlesOrdered = "presentation" + bundleNameVersion.get("presentation") + "," + bundlesOrdered;
			}
			if (image) {
				bundlesOrdered = "image" + bundleNameVersion.get("image") + "," + bundlesOrdered;
			}
			if (pdf) {
				bundlesOrdered = "pdf" + bundleNameVersion.get("pdf") + "," + bundlesOrdered;
			}
			if (print) {
				bundlesOrdered = "print" + bundleNameVersion.get("print") + "," + bundlesOrdered;
			}
			if (htmltopdf) {
				bundlesOrdered = "htmltopdf" + bundleNameVersion.get("htmltopdf") + "," + bundlesOrdered;
			}
			if (caching) {
				bundlesOrdered = "caching" + bundleNameVersion.get("caching") + "," + bundlesOrdered;
			}
			if (perfmon) {
				bundlesOrdered = "pmtagent" + bundleNameVersion.get("pmtagent") + "," + bundlesOrdered;
			}
			if (orm) {
				bundlesOrdered = "orm" + bundleNameVersion.get("orm") + "," + bundlesOrdered;
			}
			if (ormsearch) {
				bundlesOrdered = "ormsearch" + bundleNameVersion.get("ormsearch") + "," + bundlesOrdered;
			}
			if (adminapi) {
				bundlesOrdered = "adminapi" + bundleNameVersion.get("adminapi") + "," + bundlesOrdered;
			}
			if (administrator) {
				bundlesOrdered = "administrator" + bundleNameVersion.get("administrator") + "," + bundlesOrdered;
			}
			if (axis) {
				bundlesOrdered = "axis" + bundleNameVersion.get("axis") + "," + bundlesOrdered;
			}
			if (sharepoint) {
				bundlesOrdered = "sharepoint" + bundleNameVersion.get("sharepoint") + "," + bundlesOrdered;
			}
		}
		if (bundlesOrdered.endsWith(",")) {
			bundlesOrdered = bundlesOrdered.substring(0, bundlesOrdered.length() - 1);
		}
		return bundlesOrdered;
	}

	/**
	 * Runs only when the server is up. For each successful bundle it checks the names found in the
	 * bundle cache and re-checks once a second, up to 20 times, then prints whether the bundle
	 * reached the server. The first argument does not affect the checks.
	 */
	public static void checkInstalledStatusOfBundles(String bundles, String sucBundlesStr) {
		boolean isServerRunning = false;
		try {
			isServerRunning = isServerRunning();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		List<String> installedBundlesList = getInstalledBundlesListFromFelixCache();
		if (isServerRunning) {
			if (sucBundlesStr.split(",").length > 1) {
				System.out.println(RB.getString(ModulesServlet.class, "ModulesServlet.checkingstatus"));
			}
			int attempts = 20;

			for (String bun : sucBundlesStr.split(",")) {
				String[] split = bun.split(":");
				bun = split[0];
				if (sucBundlesStr.contains(bun)) {
					String b = bun;
					// The cache names differ from the bundle names for these four, so the name is
					// mapped before the lookup; the messages keep the original name.
					if (b.equals("redissessionstorage")) {
						b = "sessionstorage";
					}
					if (b.equals("odbc")) {
						b = "sequelink";
					}
					if (b.equals("chart")) {
						b = "graph";
					}
					if(b.equals("pmtagent")){
						b = "perfmon";
					}
					boolean hasModuleInstalled = installedBundlesList.contains(b);
					int attempt = 0;
					// Up to 20 extra checks for each bundle, one second apart, and each one is
					// logged to the audit log together with the current cache list.
					while (!hasModuleInstalled && attempt < attempts) {
						attempt++;
						FelixUtil.auditLog("Package " + bun
								+ " not installed yet. Checking status after 1 second again. Attempt number : "
								+ attempt + ".Currently installed packages : " + installedBundlesList);
						try {
							Thread.sleep(1000);
							// ajax and axis are confirmed from the reloaded bundle listing instead
							// of the cache. Their first retry waits five more seconds before the
							// reload.
							if (bun.equals("ajax") || bun.equals("axis")) {
								try {
									if (attempt == 1) {
										Thread.sleep(5000);
									}
									FelixUtil.loadCFBundles(null, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (FelixUtil.listBundlesStr().contains("ajax") && bun.equals("ajax")) {
									installedBundlesList.add(bun);
								}
								if (FelixUtil.listBundlesStr().contains("axis") && bun.equals("axis")) {
									installedBundlesList.add(bun);
								}
							} else {
								installedBundlesList = getInstalledBundlesListFromFelixCache();
							}

							hasModuleInstalled = installedBundlesList.contains(b);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
					if (!hasModuleInstalled) {
						printError(RB.getString(ModulesServlet.class, "ModulesServlet.modulenotinstalledserver", bun));
					} else {
						printInfo(RB.getString(ModulesServlet.class, "ModulesServlet.moduleinstalledserver", bun));
					}
				}
			}
		}
	}

	/**
	 * Lists a name for each cache subfolder that holds a bundle.info file, taken from the second
	 * line of that file. A missing cache folder gives an empty list.
	 */
	private static List<String> getInstalledBundlesListFromFelixCache() {
		List<String> installedBundlesList = new ArrayList<>();

		String felixCache = FelixUtil.getFelixCache(FelixUtil.libFolder);
		File felixCacheFolder = new File(felixCache);
		if (felixCacheFolder.exists()) {
			String[] installedBundles = felixCacheFolder.list();
			String infoFile;
			String line;
			int counter;
			for (String installedBundle : installedBundles) {

				infoFile = felixCache + File.separator + installedBundle + File.separator + "bundle.info";
				if (new File(infoFile).exists()) {
					String installedBundlePath = null;
					try (
						BufferedReader reader = new BufferedReader(new FileReader(infoFile));
					){
						line = "";
						counter = 0;
						// Reading stops after the second line (counter 1). Its first five
						// characters are dropped, then the text after the last slash up to the
						// first hyphen is kept. Example: a line ending in /pdf-1.0.jar yields pdf.
						while (line != null) {
							line = reader.readLine();
							if (counter == 1) {
								installedBundlePath = line;
								installedBundlePath = installedBundlePath.substring(5,installedBundlePath.length());
							}
							if (installedBundlePath != null) {
								installedBundlePath = installedBundlePath
										.substring(installedBundlePath.lastIndexOf("/") + 1);
								installedBundlesList.add(installedBundlePath.split("-")[0]);
								break;
							}
							counter++;
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
		return installedBundlesList;
	}

	/**
	 * Reads the server status file as properties. Lambda mode and a missing file both give false.
	 */
	public static boolean isServerStartComplete() throws Exception {
		if(lambdaMode)return false;
		String file = CFService.getServerStatusFile();
		if (!new File(file).exists()) {
			return false;
		}
		String contents = new String(Files.readAllBytes(Paths.get(file)));
		Properties prop = new Properties();
		prop.load(new StringReader(contents));
		if (prop.containsKey("status")) {
			String status = prop.getProperty("status");
			// Only the exact value started counts; any other status, or a missing status key,
			// gives false.
			if (status.equals("started")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;

		}
	}

	/**
	 * An unset, empty or non-numeric TIMEOUT_SERVERSTATUS_CHECK falls back to 5. The value is
	 * passed to FelixUtil.execute as its timeout.
	 */
	public static int serverStatusCheckTimeOut() {
		String timeOutS = System.getProperty("TIMEOUT_SERVERSTATUS_CHECK");
		int timeOutN = 5;
		try {
			if (timeOutS != null && timeOutS.length() > 0) {
				timeOutN = Integer.parseInt(timeOutS);
			}
		} catch (NumberFormatException nfe) {
			// ignore it, default value will be used
		}
		return timeOutN;
	}

	/**
	 * Answers true at once when the runtime service is initialized inside this JVM. Otherwise it
	 * asks the server's bootstrap class for its status through a child java process, or reads the
	 * status file when the launcher is missing.
	 */
	public static boolean isServerRunning() throws Exception {
		if(lambdaMode)return false;
		if (ServiceFactory.isRuntimeServiceInitialized()){
			return true;
		} else{
			String cfScriptPath=getServerRoot() + "/bin/coldfusion";
			if(SystemInfo.isWindows()){
				cfScriptPath= getServerRoot() + "\\bin\\coldfusion.exe";
			}
			  // When the launcher exists, the output of the -status command alone decides the
			  // answer; the status file is read only when the launcher is missing.
			  if(new File(cfScriptPath).exists()){
				String classPathSep = ":";
				if(SystemInfo.isWindows()) {
			    	classPathSep=";";
			    }
			    String exceutionResult = "";
				String javaPath = System.getProperty("java.home") + "/bin/java";
				// A java path containing spaces is quoted so that it stays one token in the
				// command string.
				if (javaPath.contains(" ")) {
					javaPath = "\"" + javaPath + "\"";
				}
			    String command = javaPath + " -Dcoldfusion.home="+getServerRoot()+" -classpath "+getServerRoot()+"/runtime/bin/tomcat-juli.jar"+classPathSep+getServerRoot()+"/bin/cf-bootstrap.jar com.adobe.coldfusion.bootstrap.Bootstrap -status";
				exceutionResult = FelixUtil.execute(command,true,serverStatusCheckTimeOut());
				// The output is lowercased before the match, so the casing of the reply does not
				// matter.
				if(exceutionResult.toLowerCase().contains("server is running")){
						return true;
				}else{
					return false;
				}
			}
			 return isServerStartComplete();
		}
	}

	/**
	 * Prints the message at once in client mode, in red for error and green for any other type. It
	 * then appends the message to the text stored under that type.
	 */
	private static void addMsg(Map<String, String> msgs, String msg, String type) {
		if (type.equals("error")) {
			if(FelixUtil.invokedFromClient){
				printError(msg);
			}
		} else {
			if(FelixUtil.invokedFromClient){
				printInfo(msg);
			}
		}

		// Each message ends with a blank line: adding "A" then "B" as errors stores "A\n\nB\n\n".
		String m = msg;
		if (msgs.get(type) != null) {
			m = msgs.get(type) + m;
		}
		msgs.put(type, m + "\n\n");
	}
	/**
	 * Writes to the console in client mode and to the audit log otherwise, never to both.
	 */
	private static void printMessage(String msg){
		if(FelixUtil.invokedFromClient){
			System.out.println(msg);
		}else{
			FelixUtil.auditLog(msg);
		}

	}
	/**
	 * Always writes to the audit log; in client mode it also prints in bold bright red, resetting
	 * the colour afterward.
	 */
	public static void printError(String err){
		FelixUtil.auditLog(err);
		if(FelixUtil.invokedFromClient){
			System.out.print(Ansi.ansi().fgBrightRed().bold().a(err).newline().reset());
		}
	}
	/**
	 * Always writes to the audit log; in client mode it also prints in bright green.
	 */
	public static void printInfo(String info){
		FelixUtil.auditLog(info);
		if(FelixUtil.invokedFromClient){
			System.out.print(Ansi.ansi(10).fgBrightGreen().a(info).newline().reset());
		}
	}
	/**
	 * Same as printInfo but in magenta; installBundle uses it for the installed-count progress
	 * line.
	 */
	public static void printInfo2(String info){
		FelixUtil.auditLog(info);
		if(FelixUtil.invokedFromClient){
			System.out.print(Ansi.ansi(10).fgBrightMagenta().a(info).newline().reset());
		}
	}

	/**
	 * A null or empty version passes the bare name on, so getVersionedBundles picks the latest
	 * version.
	 */
	public static ModulesStatus installBundle(String bundle, String version) throws Exception {
		String bundleVersionForInstall = bundle + ":" + version;
		if (version == null || (version != null && version.length() == 0)) {
			bundleVersionForInstall = bundle;
		}
		return installBundle(bundleVersionForInstall);
	}

	/**
	 * The root is the parent of FelixUtil.libFolder, or CFService.getPath() when no lib folder is
	 * set. Lambda mode overrides it with CFUSION_HOME. It returns null only when the chosen source
	 * is null.
	 */
	public static String getServerRoot() {
		String libPath = FelixUtil.libFolder;
		String rootPath = "";
		if (libPath != null) {
			rootPath = libPath + "/../";
		}else{
			rootPath = CFService.getPath();
		}
		if(lambdaMode){
			rootPath = System.getProperty("CFUSION_HOME");
		}

		if (rootPath == null) {
			return null;
		}
		try {
			// getCanonicalPath resolves the "../" part. If it fails, the stack trace is printed
			// and the non-canonical path is returned.
			rootPath = new File(rootPath).getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rootPath;
	}

	/**
	 * Installs one bundle at one version by calling its CFService setup method. Before that it
	 * checks that the name and version exist, lambda support, the available versions, an existing
	 * install, and the odbc platform rule. Returns true on success; on any failure it records an
	 * error, uninstalls the bundle again and returns false.
	 */
	public static boolean installBundle(String bundle, String version, Map<String, String> msgs) throws Exception {
		boolean status = false;
		List<CFBundle> cfbundles = null;
		// The caller's shouldForceInitialize value is restored in finally on every exit, including
		// the early returns and the catch.
		boolean cValue = ServiceFactory.shouldForceInitialize;
		try {
			// The null test comes first, so trim is reached only on a non-null value. null, blank
			// and 0.0.1-SNAPSHOT all become FelixUtil.getDefaultVersion().
			if (version == null || (version != null && (version.equals("0.0.1-SNAPSHOT"))) || version.trim().length()==0) {
				version = FelixUtil.getDefaultVersion();
			}
		    ServiceFactory.shouldForceInitialize = false;
			cfbundles = FelixUtil.listBundles();
			bundle = bundle.toLowerCase();
			boolean found=false;
			// In lambda mode felixclassloader is set up directly and counts as found without a
			// catalog entry.
			if (Boolean.getBoolean("LAMBDAMODE") && bundle.equals("felixclassloader")) {
				found = true;
				CFService.setupFelixclassloader();
			}
			// Only an entry whose name and current version both match counts. The lambda-support,
			// listed-version and existing-install checks all run on that entry.
			for (CFBundle bun : cfbundles) {
				if (bun.getName().equalsIgnoreCase(bundle)) {
					if (bun.getCurrentVersion().equalsIgnoreCase(version)) {
						found = true;
						if(lambdaMode && bun.isLambdaSupport()==false){
							addMsg(msgs, bun.getName() + " package is not supported in AWS Serverless ColdFusion","error");
							return false;
						}
						if(!bun.getVersions().contains(version)){
							addMsg(msgs, "Version " +version+" is not available for the bundle "+bundle+". Available versions are : "+bun.getVersions(),"error");
							return false;
						}
						if (bun.isInstalled()) {
							if (bun.getCurrentVersion().equalsIgnoreCase(version)) {
								addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.alreadyinstalled", bundle, version),"error");
								return false;
							} else {
								uninstallBundle(bundle);
							}
						}
						break;
					}
				}
			}
			// Without an exact name-and-version match the result is modulenotfound; version is
			// non-empty by this point.
			if(found==false && version!= null && version.length()>0){
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotfound", bundle), "error");
				return false;
			}
			// odbc is refused on anything but Windows before any setup is tried.
			if(bundle.equalsIgnoreCase("odbc") && !SystemInfo.isWindows()){
				addMsg(msgs,RB.getString(ModulesServlet.class,"ModulesServlet.modulenotapplicable",bundle),"error");
				return false;
			}
			// Each case calls the CFService setup method for that bundle with the chosen version.
			// Names not listed, felixclassloader among them, reach default and are only reported
			// as installed.
			switch (bundle) {
				case "presentation" :
					CFService.setupPresentationService(version);
					break;
				case "spreadsheet" :
					CFService.setupExcelService(version);
					break;
				case "chart" :
					CFService.setupGraphing(version);
					break;
				case "databasecore" :
					CFService.setupDatabasecoreService(version);
					break;
				case "pdf" :
					CFService.setupPDF(version);
					break;
				case "document" :
					CFService.setupDocument(version);
					break;
				case "print" :
					CFService.setupPrint(version);
					break;
				case "ftp" :
					CFService.setupFTPService(version);
					break;
				case "awss3" :
					CFService.setupS3Service(version);
					break;
				case "azureblob" :
					CFService.setupAzureBlobService(version);
					break;
				case "awssns" :
					CFService.setupSNSService(version);
					break;
				case "awssqs" :
					CFService.setupSQSService(version);
					break;
				case "azureservicebus" :
					CFService.setupServiceBusService(version);
					break;
				case "awsdynamodb" :
					CFService.setupDynamoDBService(version);
					break;
				case "oracle" :
					CFService.setupOracleDriverService(version);
					break;
				case "mysql" :
					CFService.setupMySQLDriverService(version);
					break;
				case "db2" :
					CFService.setupDB2DriverService(version);
					break;
				case "informix" :
					CFService.setupInformixDriverService(version);
					break;
				case "sqlserver" :
					CFService.setupSQLServerDriverService(version);
					break;
				case "postgresql" :
					CFService.setupPostgreSQLDriverService(version);
					break;
				case "exchange" :
					CFService.setupExchangeService(version);
					break;
				case "odbc" :
					CFService.setupSequeLinkODBC(version);
					break;
				case "corba" :
					CFService.setupCorba(version);
					break;
				case "sharepoint" :
					CFService.setupSharePointService(version);
					break;
				case "dotnet" :
					String serviceStatus = null;
					if (SystemInfo.isWindows()) {
						// On Windows the .NET service status is queried. If it is not running, an
						// error is recorded, but setup still runs below and the bundle can still
						// be reported as installed.
						serviceStatus = FelixUtil.executeService("query", "ColdFusion 2025 .NET Service", true);
						if (serviceStatus != null && !serviceStatus.contains("RUNNING")) {
							addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.dotnetnotrunning", bundle),"error");
						}
					}
				CFService.setupDotNetService(version);
				break;
				case "eventgateways" :
					CFService.setupEventProcessor(version);
					break;
				case "search" :
					CFService.setupSolr(version);
					break;
				case "java" :
					CFService.setupLanguageService(version);
					break;
				case "cfmongodb" :
					CFService.setupMongoDB(version);
					break;
				case "orm" :
					CFService.setupORM(version);
					break;
				case "ormsearch" :
					CFService.setupORMSearch(version);
					break;
				case "rest" :
					CFService.setupJaxrs(version);
					break;
				case "feed" :
					CFService.setupFeedService(version);
					break;
				case "derby" :
					CFService.setupDerbyService(version);
					break;
				case "report" :
					CFService.setupReportService(version);
					break;
				case "scheduler" :
					CFService.setupCron(version);
					break;
				case "saml" :
					CFService.setupSAMLService(version);
					break;
				case "debugger" :
					CFService.setupDebugging(version);
					break;
				case "websocket" :
					CFService.setupWebSocketService(version);
					break;
				case "awss3legacy" :
					CFService.setupS3OldService(version);
					break;
				case "mail" :
					CFService.setupMail(version);
					break;
				case "zip" :
					CFService.setupZip(version);
					break;
				case "image" :
					CFService.setupImageService(version);
					break;
				case "redissessionstorage" :
					CFService.setupSessionStorageService(version);
					break;
				case "ajax":
					CFService.setupAjax(version);
					break;
				case "adminapi":
					CFService.setupAdminAPI(version);
					break;
				case "administrator":
					CFService.setupAdministrator(version);
					break;
				case "ccs":
					CFService.setupCCS(version);
					break;
				case "caching":
					CFService.setupCachingService(version);
					break;
				case "pmtagent":
					CFService.setupMonitoringService(version);
					break;
				case "axis":
					CFService.setupXmlrpc(version);
					break;
				case "htmltopdf":
					CFService.setupPDFGService(version);
					break;
				case "awslambda":
					CFService.setupAwsLambdaService(version);
					break;
				case "gcpfirestore":
					CFService.setupFirestoreService(version);
					break;
				case "gcppubsub":
					CFService.setupPubSubService(version);
					break;
				case "gcpstorage":
					CFService.setupStorageService(version);
					break;
				case "msgraph":
					CFService.setupMSGraphService(version);
					break;
				case "graphqlclient":
					CFService.setupGraphQLClientService(version);
					// The GraphQL config service is set up only when CFService._path is set.
					if (null != CFService._path) {
						CFService.setupGraphQLConfigService();
					}
					break;
				default :
					// no service associated with the module
			}
			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.moduleinstalled", bundle, version),"success");
			status = true;
			// In lambda mode, the first successful install of another bundle also installs
			// felixclassloader once; its messages go to a throwaway map.
			if (Boolean.getBoolean("LAMBDAMODE") && !bundle.equals("felixclassloader") && !FelixUtil.isLambdaModuleInstalled("felixclassloader") )
			{
				Map newMsgs = new HashMap();
				installBundle("felixclassloader", null, newMsgs);
			}
			return status;
		} catch (Throwable t) {
			for (CFBundle bun : cfbundles) {
				if (bun.getName().equalsIgnoreCase(bundle)) {
					if (bun.getCurrentVersion().equalsIgnoreCase(version)) {
						bun.setInstalled(true);
						break;
					}
				}
			}
			if(!FelixUtil.invokedFromClient){
				CFLogs.SERVER_LOG.error(RB.getString(ModulesServlet.class, "ModulesServlet.moduleinstallerror2",bundle,t.getMessage()));
			}
			addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.moduleinstallerror2",bundle,t.getMessage()),"error");
			if (bundle.equals("odbc") && !FelixUtil.invokedFromClient) {
				// For odbc on the server, an extra hint gives the path of cfpm.bat under the root
				// directory, with backslashes turned into slashes.
				String scriptPath = ServiceFactory.getRuntimeService().getRootDir().replace("\\", "/")+"/bin/cfpm.bat";
				addMsg(msgs, RB.getString(ModulesServlet.class, "ModulesServlet.modulenotinstalledprivuser", bundle,scriptPath), "error");
			}
			uninstallBundle(bundle);
			return status;
		} finally {
			ServiceFactory.shouldForceInitialize = cValue;
		}
	}

	/**
	 * Lists only bundles that are not installed, as name:version. Example: pdf 2.0 installed and
	 * image 3.0 not gives "image:3.0".
	 */
	public static String convertListToCommaBundles(List<CFBundle> cfbundles) {
		String bundles = "";
		for (CFBundle bundle : cfbundles) {
			if (bundle.isInstalled()) {
				continue;
			}
			bundles = bundles + bundle.getName() + ":" + bundle.getCurrentVersion() + ",";
		}
		if (bundles.endsWith(",")) {
			bundles = bundles.substring(0, bundles.length() - 1);
		}
		return bundles;
	}

	public static int installBundles(List<CFBundle> cfbundles, boolean async) {
		return installBundles(cfbundles, async, false);
	}

	/**
	 * Installs the bundles from the list that are not yet installed, on a new thread when async,
	 * under a fresh id that it returns. It returns -1, after printing allmodulesinstalled, when
	 * nothing is left to install.
	 */
	public static int installBundles(List<CFBundle> cfbundles, boolean async, boolean installLatestCoreUpdate) {
		// Client mode is assumed unless CFService.felix is set, which marks a call from inside the
		// running server.
		FelixUtil.invokedFromClient = true;
		if (CFService.felix != null) {
			FelixUtil.invokedFromClient = false;
		}
		String bundles = "";
		bundles = convertListToCommaBundles(cfbundles);
		if (bundles.length() == 0) {
			printError(RB.getString(ModulesServlet.class, "ModulesServlet.allmodulesinstalled"));
			return -1;
		}
		final int id = lastInstallId.incrementAndGet();
		final String bundlesFinal = bundles;
		if (async) {
			new Thread() {
				@Override
				public void run() {
					handleInstallCommand(bundlesFinal, id, installLatestCoreUpdate);
				}
			}.start();
		} else {
			handleInstallCommand(bundles, id, installLatestCoreUpdate);
		}
		// Both the synchronous and the asynchronous call sleep 15 seconds before returning the id.
		try {
			Thread.sleep(15000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return id;
	}

	public static int handleInstallBaseAllCommand(boolean async) {
		List<CFBundle> cfbundles = FelixUtil.getListOfDefaultVersionBundles();
		return installBundles(cfbundles, async);
	}

	/**
	 * In lambda mode, bundles without lambda support are removed from the list first. The latest
	 * core update is requested as well.
	 */
	public static int handleInstallAllCommand(boolean async) {
		List<CFBundle> cfbundles = FelixUtil.getListOfLatestVersionOfEachBundle();
		if(lambdaMode){
			cfbundles.removeIf(bundle -> !bundle.isLambdaSupport() );
		}
		return installBundles(cfbundles, async, true);
	}

	/**
	 * Reinstalls the latest versions of installed bundles and lets installBundle apply the latest
	 * core update first.
	 */
	public static int handleUpdateAllCommand(boolean async) {
		List<CFBundle> cfbundles = FelixUtil.getListOfLatestVersionedBundlesOfInstalledBundles();
		return installBundles(cfbundles, async, true);
	}

	/**
	 * Polls the status file for about 75 seconds, then reloads the bundle catalog; the reload
	 * happens even if the start never completed. Errors are printed in client mode and
	 * audit-logged otherwise.
	 */
	public static void waitForServerStart() {
		try {
			// load bundles again to fetch updated information about the CF
			int retrycount = 0;
			System.out.print(RB.getString(ModulesServlet.class, "ModulesServlet.startingserver"));
			boolean isServerStartComplete = isServerStartComplete();
			while (retrycount < 50 && isServerStartComplete == false) {
				System.out.print(" .");
				Thread.sleep(1500);
				isServerStartComplete = isServerStartComplete();
				retrycount++;
			}
			if (isServerStartComplete || retrycount >= 50) {
				System.out.println();
				FelixUtil.loadCFBundles(getServerLibPath(), true);
			}
		} catch (Exception e) {
			if(FelixUtil.invokedFromClient){
				ModulesServlet.printError(e.getMessage());
			}else{
				FelixUtil.auditLog(e.getMessage());
			}
		}
	}

	/**
	 * Installs the newest core hotfix when it is above the current level. Returns false when the
	 * latest level cannot be read or when a non-standalone install only reports the upgrade. It
	 * returns true otherwise, including when the hotfix install throws, whose message is then
	 * shown.
	 */
	public static boolean updateCoreServerToLatestHotfix() {
		int currentServerUpdateLevel = getUpdateLevel();
		int latestAvailableServerUpdateLevel = 0;
		try {
			latestAvailableServerUpdateLevel = FelixUtil.getLatestUpdateLevel();
		} catch (Exception e) {
			if(FelixUtil.invokedFromClient){
				ModulesServlet.printError(e.getMessage());
			}else{
				FelixUtil.auditLog(e.getMessage());
			}
			return false;
		}
		if (latestAvailableServerUpdateLevel > currentServerUpdateLevel) {
			if (!_isStandalone) {
				String message = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixupgrade.jee",
						latestAvailableServerUpdateLevel, currentServerUpdateLevel);
				if (FelixUtil.invokedFromClient) {
					ModulesServlet.printInfo(message);
				} else {
					FelixUtil.auditLog(message);
				}
				return false;
			} else {
				String message = RB.getString(ModulesServlet.class, "ModulesServlet.corehotfixupgrade",
						latestAvailableServerUpdateLevel, currentServerUpdateLevel);
				if (FelixUtil.invokedFromClient) {
					ModulesServlet.printInfo(message);
				} else {
					FelixUtil.auditLog(message);
				}
				try {
					FelixUtil.downloadAndInstallCoreHotfix(latestAvailableServerUpdateLevel);
				} catch (Exception e) {
					if(FelixUtil.invokedFromClient){
						ModulesServlet.printError(e.getMessage());
					}else{

						FelixUtil.auditLog(e.getMessage());
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Takes the latest bundles at the current update level whose names are installed in some
	 * version but that are not installed themselves, and installs them without a core update.
	 */
	public static int handleUpdateCommand(boolean async) {
		int currentServerUpdateLevel = getUpdateLevel();
		List<CFBundle> cfbundles = FelixUtil
				.getListOfLatestVersionedBundlesOfGivenUpdate(currentServerUpdateLevel);
		List<CFBundle> cfbundlesToInstall = new ArrayList();
		List<String> allInstalledBundleNames = FelixUtil.getAllInstalledBundleNames();
		for (CFBundle cfbundle : cfbundles) {
			if (allInstalledBundleNames.contains(cfbundle.getName())) {
				if (!cfbundle.isInstalled()) {
					cfbundlesToInstall.add(cfbundle);
				}
			}
		}
		return installBundles(cfbundlesToInstall, async);
	}

	/**
	 * Maps the given names to their latest versions at the current update level and installs them
	 * synchronously under id 0.
	 */
	public static String handleInstallCommand(String bun) {
		int currentServerUpdateLevel = getUpdateLevel();
		String versionedBundles = FelixUtil.getLatestVersionedBundlesForGivenBundlesAtGivenUpdate(bun,
				currentServerUpdateLevel);
		return handleInstallCommand(versionedBundles, 0);
	}

	/**
	 * Returns the new id at once. Unlike installBundles there is no wait; progress is read through
	 * getInstallAllStatus.
	 */
	public static int handleInstallCommand(String bun, boolean async) {
		final int id = lastInstallId.incrementAndGet();
		final String bundlesFinal = bun;
		if (async) {
			new Thread() {
				@Override
				public void run() {
					handleInstallCommand(bundlesFinal, id);

				}
			}.start();
		} else {
			handleInstallCommand(bun, id);
		}
		return id;
	}

	/**
	 * Prefers the runtime service's lib directory when that service is initialized and falls back
	 * to FelixUtil.libFolder; it is null when neither is set.
	 */
	public static String getServerLibPath(){
		String libPath = null;
        if(ServiceFactory.isRuntimeServiceInitialized()){
        	libPath = ServiceFactory.getRuntimeService().getLibDir();
        }
        if(libPath==null){
        	libPath =	FelixUtil.libFolder;
        }
		return libPath;
	}

	private static String handleInstallCommand(String bun, int id) {
		return handleInstallCommand(bun, id, false);
	}

	/**
	 * Runs one install and then, in client mode, checks that the successful bundles and their
	 * dependents are active on the server. It returns "Error:" with the exception text, or an
	 * empty string.
	 */
	private static String handleInstallCommand(String bun, int id, boolean installLatestCoreUpdate) {
		String resp = "";
		String sucBundlesStr = null;
		String depBundles = "";

		try {
				// Dependents are gathered by name only and before the install, so they reflect
				// what was missing beforehand.
				depBundles = getDependentCFBundles(bun, false, false);
				sucBundlesStr = installBundle(bun, id, installLatestCoreUpdate).getSuccessfullyInstalledModules();
		} catch (Exception e) {
			if(FelixUtil.invokedFromClient){
				printError(e.getMessage());
			}
			resp = "Error:" + e.getMessage();

		}
		// The installed-bundles file is refreshed whether or not the install threw.
		FelixUtil.updateInstalledBundlesFile(null);
		if(FelixUtil.invokedFromClient && null!=sucBundlesStr && sucBundlesStr.length()>0){
			String fBuns = bun;
			if (depBundles.length() > 0) {
				fBuns = bun + "," + depBundles;
				// Example: successes "pdf" with dependents "image" give "pdf,image"; a dependent
				// already among the successes appears only once.
				sucBundlesStr = sucBundlesStr + "," + depBundles;
				sucBundlesStr = removeDuplicates(sucBundlesStr);
			}
			checkInstalledStatusOfBundles(fBuns, sucBundlesStr);
		}
		return resp;
	}

	/**
	 * Removes exact repeated entries and keeps first positions: "a,b,a" gives "a,b". pdf:1.0 and
	 * pdf:2.0 are different strings, so both stay.
	 */
	public static String removeDuplicates(String commaSepNames){
		String commaSepNamesUnigues = "";
		List<String> uniqueNames = new ArrayList<>();
		for(String bunname : commaSepNames.split(",")){
			if(!uniqueNames.contains(bunname)){
				uniqueNames.add(bunname);
				if(commaSepNamesUnigues.length()==0){
					commaSepNamesUnigues = bunname;
				}else{
					commaSepNamesUnigues = (commaSepNamesUnigues + "," + bunname);
				}
			}
		}
		return commaSepNamesUnigues;
	}

	/**
	 * Returns the not-yet-installed dependents of the given bundles and, when merging, the given
	 * bundles after them, as names or name:version. The result has no duplicates.
	 */
	public static String getDependentCFBundles(String bundles, boolean mergeGivenAndDependents, boolean includeVersion) {
		String depBundles = "";
		List<DependentBundle> deps = FelixUtil.getDependentCFBundles(bundles);
		String depName;
		String depVersion;
		String dependent;
		List<String> depsnodupes = new ArrayList<>();
		for (DependentBundle dep : deps) {
			depName = dep.getName();
			depVersion = dep.getVersion();
			dependent = "";
			if (includeVersion) {
				dependent = depName + ":" + depVersion;
			} else {
				dependent = depName;
			}
			if (!depsnodupes.contains(dependent)) {
				depsnodupes.add(dependent);
			}else {
				continue;
			}
			// Dependents already installed at their version are left out; repeats are skipped
			// before this check.
			if (!FelixUtil.isModuleInstalled(depName, depVersion)) {
				depBundles += dependent + ",";
			}
		}
		String bundleName;
		String version;
		String[] iSplit;
		String bundleNV;
		// The given bundles follow the dependents. Example: pdf:2.0 with an uninstalled dependent
		// image:3.0 gives "image:3.0,pdf:2.0" when merging with versions.
		if (mergeGivenAndDependents) {
			for (String bundle : bundles.split(",")) {
				iSplit = bundle.split(":");
				bundleName = iSplit[0];
				version = "";
				if (iSplit.length > 1) {
					version = iSplit[1];
				}
				bundleNV = "";

				if (includeVersion) {
					if (version.length() > 0) {
						bundleNV = bundleName + ":" + version;
					} else {
						bundleNV = bundleName;
					}
				} else {
					bundleNV = bundleName;
				}
				depBundles += bundleNV + ",";
			}
		}
		if (depBundles.endsWith(",")) {
			depBundles = depBundles.substring(0, depBundles.length() - 1);
		}

		depBundles = removeDuplicates(depBundles);
		return depBundles;
	}

	/**
	 * Returns null for an id that was never registered.
	 */
	public static ModulesStatus getInstallAllStatus(int id) {
		return progressInstallAll.get(id);
	}

	/**
	 * With more than one name, dependents may be uninstalled as well. Collected messages are
	 * printed, the installed-bundles file is refreshed, and the call waits 2 seconds before
	 * returning any "Error:" text.
	 */
	public static String handleUninstallCommand(String bun) {
		boolean uninstallDependents = false;
		if (bun.split(",").length > 1) {
			uninstallDependents = true;
		}
		String resp = "";
		try {
			Map<String, String> msgs = uninstallBundle(bun, uninstallDependents);
			if (msgs.containsKey("error")) {
				printError(msgs.get("error"));
			}
			if (msgs.containsKey("success")) {
				printInfo(msgs.get("success"));
			}
		} catch (Exception e) {
			resp = "Error:" + e.getMessage();
		}
		FelixUtil.updateInstalledBundlesFile(null);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Uninstalls every installed bundle that is not excluded, as one comma-separated request, then
	 * waits 5 seconds. It prints allmodulesuninstalled when nothing qualifies.
	 */
	public static void handleUninstallallCommand(String exclude) {
		List<CFBundle> cfbundles = FelixUtil.listBundles();
		String bundles = "";
		for (CFBundle bundle : cfbundles) {
			if (!bundle.isInstalled()) {
				continue;
			}
			// exclude is split on commas with any whitespace around them, so "pdf , image"
			// excludes pdf and image; the match against bundle names is exact.
			if (null != exclude && Arrays.asList(exclude.split("\\s*,\\s*")).contains(bundle.getName())) {
				continue;
			}
			bundles = bundles + bundle.getName() + ",";
		}
		if (bundles.length() == 0) {
			printError(RB.getString(ModulesServlet.class, "ModulesServlet.allmodulesuninstalled"));
			return;
		}
		handleUninstallCommand(bundles);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks a server's /mcs endpoint which bundles the code under path needs. It returns that list,
	 * an error text, or null when the URL is malformed, the connection is refused or the request
	 * fails.
	 */
	public static String handleScanCommand(String cmd, String path, String server) {
		String resp = "";
		// Backslashes become slashes before the path is URL-encoded into the path query parameter.
		path = path.replace("\\", "/");
		try {
			URL url = new URL(server + "/mcs?" + "path=" + URLEncoder.encode(path));
			resp = makeHTTPRequest("", url, "GET");
			if (resp.equals("pathnotfound")) {
				resp = "Error: CODEBASEPATH " + path + " not found";
			}
		} catch (MalformedURLException me) {
			printError(RB.getString(ModulesServlet.class, "ModulesServlet.invalidurl", cmd));
			return null;
		} catch (ConnectException ce) {
			printError(RB.getString(ModulesServlet.class, "ModulesServlet.conexc", server));
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// scanandinstall installs the returned bundle list and then replies with scaninfo2; other
		// commands just return the list.
		if (cmd.equals("scanandinstall")) {
			printInfo(RB.getString(ModulesServlet.class, "ModulesServlet.scaninfo1", resp));
			handleInstallCommand(resp);
			System.out.println("\n");
			resp = RB.getString(ModulesServlet.class, "ModulesServlet.scaninfo2");
		}

		return resp;
	}

	/**
	 * Sends the request, reads the whole body as one line-joined string, and returns it with any
	 * "Error:" prefix and the first two colon-separated fields removed.
	 */
	private static String makeHTTPRequest(String data, URL url, String type) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(type);
		// a body is sent with other methods than GET: an output stream turns the request into a POST
		con.setDoOutput(!type.equals("GET"));
		DataOutputStream wr = null;
		try {
			if (con.getDoOutput()) {
				wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
			}

			BufferedReader br = null;
			boolean error = false;
			// A 2xx reply is read from the input stream. Anything else is read from the error
			// stream with "Error:" prefixed; when there is no error stream, the could-not-connect
			// exception is thrown.
			if (200 <= con.getResponseCode() && con.getResponseCode() <= 299) {
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else if (con.getErrorStream() != null) {
				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				error = true;
			}

			if (br == null) {
				throw new Exception("Could not connect to server : " + url.getHost());
			}
			StringBuilder sb = new StringBuilder();
			String output;
			while ((output = br.readLine()) != null) {
				sb.append(output);
			}
			br.close();

			String resp = sb.toString();
			if (error) {
				resp = "Error:" + resp;
			}

			// Exactly three parts keep the third: "a:b:c" gives "c". More parts drop the first two
			// and rejoin the rest: "Error:x:y:z" gives "y:z". One or two parts stay unchanged.
			if (resp.split(":").length == 3) {
				resp = resp.split(":")[2];
			}
			if (resp.split(":").length > 3) {
				String[] ary = resp.split(":");
				resp = "";
				int x = 0;
				for (String a : ary) {
					x++;
					if (x > 2) {
						resp += ":" + a;
					}
				}
			}
			if (resp.startsWith(":")) {
				resp = resp.substring(1, resp.length());
			}
			return resp;
		} catch (IOException exception) {
			throw exception;
		} finally {
			try {
				if (wr != null) {
					wr.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			con.disconnect();
		}
	}


	/**
	 * Builds the upgrade or downgrade note naming the bundles added to the original request.
	 */
	private static String getDependentBundlesMessage(String initialListOfBundles, String commaBundles,
			int serverUpdateLevelRequired, CoreHotfixAction type) {
		// StringUtils.difference returns the rest of the second string from the first differing
		// character. Example: "pdf:2.0" against "pdf:2.0,image:3.0" gives ",image:3.0", which is
		// reported as image:3.0.
		String affectedBundles = StringUtils.difference(initialListOfBundles, commaBundles);
		String dependentBundlesMessage = "";
		String key="ModulesServlet.dependentmodulesupgradenote";
		if(type==CoreHotfixAction.DOWNGRADE){
			key="ModulesServlet.dependentmodulesdowngradenote";
		}
		// only the added bundles, which follow a leading comma, are reported
		if (affectedBundles.length() > 0 && affectedBundles.startsWith(",")) {
			affectedBundles = affectedBundles.substring(1);
			dependentBundlesMessage = RB.getString(ModulesServlet.class,
					key,
					affectedBundles, serverUpdateLevelRequired);
		}
		return dependentBundlesMessage;
	}

	/**
	 * Asks the client user to confirm a core update; server-side calls return true without
	 * prompting.
	 */
	private static boolean getUserConfirmation(String confirmNote) {

		// user confirmation only when this request is invoked from client
		boolean response = true;
		if (FelixUtil.invokedFromClient) {
			if (confirmNote != null && confirmNote != "") {
				printMessage(confirmNote);
			}
			System.out.print(RB.getString(ModulesServlet.class, "ModulesServlet.continueinstall"));
			Scanner scan = new Scanner(System.in);
			String command = "";
			// Lines are read until one equals y or n, ignoring case; end of input counts as n.
			while (!command.equalsIgnoreCase("y") && !command.equalsIgnoreCase("n")) {
				if (scan.hasNextLine()) {
					command = scan.nextLine();
				} else {
					command = "n";
				}
			}
			// Closing the Scanner also closes System.in, so standard input stays closed for the
			// rest of the process.
			scan.close();
			if (command.equalsIgnoreCase("n")) {
				response = false;
			}
		}
		return response;
	}
}
