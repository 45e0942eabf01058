/*
 * Keeps this server's settings files in step with a remote CCS configuration service over HTTP.
 * Connection settings live in static fields that the static initializer loads once from
 * ccs/ccs.properties, and storeCCSServerConfig writes them back after each change. Reads go
 * through the pullFromCCS variants, which fetch a named settings file into a temporary file and
 * otherwise fall back to the caller's local source. Writes go through the pushToCCS overloads,
 * which filter out local-only values before POSTing. Reachability is cached in isCCSRunning and
 * ccsCheckDone, so the health URL is probed again only after a failed request or a settings change
 * clears the cache.
 */
package coldfusion.centralconfig.client;

import coldfusion.centralconfig.client.discovery.CFToCCSMulticastSender;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;

import com.adobe.coldfusion.entman.ProcessServer;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.swing.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class CentralConfigClientUtil {

	/**
	 * Compared with the hash code of the stored secret key in initClientConfig; a match makes the
	 * key regenerate and the hostname re-resolve.
	 */
	private static int ccsConfigHashCode = -1391672429;
	private static String ccsServerProtocol = "http";
	private static String hostname = "";
	private static String hostPort = "";
	private static String context = "";
	private static String ccsServerIP = "localhost";
	private static String ccsEnv = "development";
	private static int ccsServerPort = 7071;
	private static String ccsClusterName = "_CF_DEFAULT";
	/**
	 * Master switch read from the "enabled" property; while it is false, every network method
	 * returns early and reads fall back to local data.
	 */
	private static boolean isCCSEnabled = false;
	/**
	 * Comma-separated file names that excludeFile compares case-insensitively against the
	 * requested file name.
	 */
	private static String filesToBeExcluded = "";
	/**
	 * Cached result of the last health probe; cleared by any failed pull, push or action request
	 * so a later isCCSAvailaible call probes again.
	 */
	private static boolean isCCSRunning = false;
	/**
	 * Set once a probe has finished; while isCCSRunning is false it makes isCCSAvailaible answer
	 * false without probing again, until a setter or a failed request clears it.
	 */
	private static boolean ccsCheckDone = false;
	/**
	 * Version recorded after each push; deleteVersion treats "-1" as unknown and asks the server
	 * for the latest version instead.
	 */
	private static String currentVersion = "1";
	/**
	 * Version whose snapshot is read; together with loadEnvFrom it forms the path of the read and
	 * write URLs.
	 */
	private static String loadVersionFrom = "-1";
	private static String loadEnvFrom = "development";
	/**
	 * Returned by getLatestVersion when its request fails, and copied into currentVersion after
	 * each successful push.
	 */
	private static String latestVersion = "-1";
	/**
	 * Sent as the secretkey query parameter on every request; a random UUID replaces it when the
	 * stored value is missing or empty.
	 */
	private static String ccsSecretKey = "";
	/**
	 * Public flag passed unchanged as the carmigrationstarted parameter on push and action
	 * requests.
	 */
	public static boolean carMigrationStarted = false;
	/**
	 * Read once, at class load, from the coldfusion.ccs.selfsignedcert system property;
	 * getHttpClient uses it to pick its trust setup.
	 */
	private static boolean CCS_SELF_SIGNED_CERT_ENABLE = Boolean.parseBoolean(System.getProperty("coldfusion.ccs.selfsignedcert", "false"));
	
	/**
	 * The only file names that may be pulled from or pushed to CCS; isModuleAllowedInCCS matches
	 * them exactly and case-sensitively.
	 */
	public static Set<String> cfSettingsFiles;
	/**
	 * Maps a settings file to a comma-joined list of keys that stay on this node; isLocalSetting
	 * tests the key as a case-insensitive substring of the whole list.
	 */
	static Map<String, String> localSettingsMap;

	/**
	 * The single config-file watcher thread; non-null means started, and stopCFConfigFilesWatcher
	 * clears it so a new one can be started.
	 */
	private static Thread watcherThread;
	
	/**
	 * Thrown by checkIfRegisteredWithCCS when the health endpoint answers "notregistered".
	 */
	public static class NodeNotRegisteredException extends CacheException {
	}
	
	/**
	 * Thrown by checkIfRegisteredWithCCS when the health request fails with an I/O or SSL setup
	 * error.
	 */
	public static class CCSNotReachableException extends CacheException {
	}
	static {
		// Loads ccs.properties before the file sets are filled; the store and health-probe paths
		// that init can reach do not read those sets.
		init();
		cfSettingsFiles = new HashSet<String>();
		cfSettingsFiles.add("neo-security.xml");
		cfSettingsFiles.add("cache.ccf");
		cfSettingsFiles.add("jvm.config");
		cfSettingsFiles.add("memcachedcache.properties");
		cfSettingsFiles.add("neo_updates.xml");
		cfSettingsFiles.add("neo-clientstore.xml");
		cfSettingsFiles.add("neo-cloud-config.xml");
		cfSettingsFiles.add("neo-comobjmap.xml");
		cfSettingsFiles.add("neo-datasource.xml");
		cfSettingsFiles.add("neo-debug.xml");
		cfSettingsFiles.add("neo-document.xml");
		cfSettingsFiles.add("neo-dotnet.xml");
		cfSettingsFiles.add("neo-drivers.xml");
		cfSettingsFiles.add("neo-event.xml");
		cfSettingsFiles.add("neo-graphing.xml");
		cfSettingsFiles.add("neo-jaxrs.xml");
		cfSettingsFiles.add("neo-logging.xml");
		cfSettingsFiles.add("neo-mail.xml");
		cfSettingsFiles.add("neo-metric.xml");
		cfSettingsFiles.add("neo-monitoring.xml");
		cfSettingsFiles.add("neo-nosql-datasource.xml");
		cfSettingsFiles.add("neo-probe.xml");
		cfSettingsFiles.add("neo-registry.xml");
		cfSettingsFiles.add("neo-runtime.xml");
		cfSettingsFiles.add("neo-saml.xml");
		cfSettingsFiles.add("neo-search.xml");
		cfSettingsFiles.add("neo-secureprofile.xml");
		cfSettingsFiles.add("neo-solr.xml");
		cfSettingsFiles.add("neo-watch.xml");
		cfSettingsFiles.add("neo-websocket.xml");
		cfSettingsFiles.add("neo-xmlrpc.xml");
		cfSettingsFiles.add("rediscache.properties");
		cfSettingsFiles.add("quartz.properties");
		cfSettingsFiles.add("license.properties");
		cfSettingsFiles.add("neo-graphql-config.xml");
		// Keys listed here are treated as node-specific and are never pushed for the file they
		// belong to.
		localSettingsMap = new HashMap<String, String>();
		localSettingsMap.put("neo-logging.xml", "logDirectory");
		localSettingsMap.put("neo-runtime.xml", "ORMSearchIndexDirectory,CFFormScriptSrc");
		localSettingsMap.put("neo-security.xml", "admin.userid.root.salt");
		localSettingsMap.put("neo-mail.xml", "password");
		localSettingsMap.put("neo-websocket.xml", "keystorePassword");
		
	}

	/**
	 * Returns the absolute path of a temporary copy pulled from CCS, or the given path unchanged
	 * when nothing was pulled.
	 */
	public static String pullFromCCSFilename(String fileName, String path) throws Exception {
		File file = pullFromCCSFile(fileName);
		if (null == file) {
			return path;
		}
		
		return file.getAbsolutePath();
	}

	/**
	 * Delegates by the file's base name only, so the directory part of the path plays no role in
	 * the lookup.
	 */
	public static InputSource pullFromCCS(File file, InputSource source) throws Exception {
		return pullFromCCS(file.getName(), source);
	}

	/**
	 * Runs the pull inside doPrivileged so file and network access use this class's permissions; a
	 * checked exception from the pull is printed and turned into null.
	 */
	public static File pullFromCCSFile(final String fileName) {
			try {
				return (File) AccessController.doPrivileged( new PrivilegedExceptionAction() {
				    @Override
				    public Object run() throws Exception {
						return _pullFromCCSFile(fileName);
				    }
				});
			} catch (PrivilegedActionException e) {
				e.printStackTrace();
				return null;
			}			
	}

	/**
	 * Gates run in order (availability, allowed list, exclusion list) and each returns null, which
	 * callers read as "use the local file".
	 */
	public static File _pullFromCCSFile(String fileName) throws Exception {
		if (!isCCSAvailaible()) {
			return null;
		}
		if (!isModuleAllowedInCCS(fileName)) {
			return null;
		}
		if (excludeFile(fileName)) {
			return null;
		}
		// Read URL plus name and query, e.g. base +
		// "/neo/_CF_DEFAULT/development/-1/neo-mail.xml?hostname=...&secretkey=...".
		String url = getReadServerURL();
		url += fileName;
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";

		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			// The response body becomes the file content whatever the HTTP status is.
			content = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing both flags forces a fresh health probe on the next isCCSAvailaible call.
			ccsCheckDone = false;
			isCCSRunning = false;
			return null;
		}
		File tempFile = File.createTempFile("prefix-", "-suffix");
		FileWriter fw = null;
		try {
			// The temporary copy is removed when the JVM exits; until then each pull leaves a new
			// file behind.
			tempFile.deleteOnExit();
			fw = new FileWriter(tempFile.getAbsolutePath());
			fw.write(content);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		} finally {
			if (null != fw) {
				fw.close();
			}
		}
		return tempFile;
	}

	/**
	 * Repeats the gates of _pullFromCCSFile so that a disabled or disallowed file returns the
	 * caller's source without a privileged call; a null pull also falls back to source.
	 */
	public static InputSource pullFromCCS(String fileName, InputSource source) throws Exception {
		if (!isCCSAvailaible()) {
			return source;
		}
		if (!isModuleAllowedInCCS(fileName)) {
			return source;
		}
		if (excludeFile(fileName)) {
			return source;
		}
		File pulledFile = pullFromCCSFile(fileName);
		if (null == pulledFile) {
			return source;
		}
		// The reader uses the platform default charset and is handed to the caller, who is then
		// responsible for closing it.
		source = new InputSource(new FileReader(pulledFile));
		return source;
	}

	private static boolean isModuleAllowedInCCS(String fileName) {
		// Exact match only, e.g. "NEO-MAIL.XML" is not allowed while "neo-mail.xml" is.
		for (String neo: CentralConfigClientUtil.cfSettingsFiles) {
			if (fileName.equals(neo)) {
				return true;
			}
		}
		return false;
	}

	public static String getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Reads use loadEnvFrom rather than the node's own env, so a node can read another
	 * environment's snapshot.
	 */
	private static String getReadServerURL() {
		String profile = getLoadEnvFrom();
		String version = loadVersionFrom;
		return getCcsBaseUrl() + "/neo/" + getClusterName() + "/" + profile + "/" + version + "/";
	}

	private static String appendHostnamePort(String url) {
		// Always opens the query string with "?", so callers append further parameters with "&",
		// e.g. "...?hostname=h1&hostport=8500&context=/cf&secretkey=k".
		url = url + "?" + "hostname" + "=" + hostname + "&" +  "hostport" + "=" + hostPort +  "&" + "context" + "=" + context + "&" + "secretkey" + "=" + ccsSecretKey;
		return url;
	}

	public static String getClusterName() {
		return ccsClusterName;
	}

	/**
	 * Write URLs carry both the node's own env and the env it loaded from, e.g.
	 * ".../neo/_CF_DEFAULT/production/development/3/neo-mail.xml".
	 */
	private static String getWriteServerURL() {
		String env = getEnv();
		String loadedEnv = getLoadEnvFrom();
		String version = loadVersionFrom;
		return getCcsBaseUrl() + "/neo/" + getClusterName() + "/" + env + "/" + loadedEnv + "/" + version + "/";
	}

	/**
	 * Action URLs carry only the cluster and the node's own env: base + "/action/" + cluster + "/"
	 * + env + "/".
	 */
	private static String getActionURL() {
		String env = getEnv();
		String version = loadVersionFrom;
		return getCcsBaseUrl() + "/action/" + getClusterName() + "/" + env + "/";
	}

	/**
	 * Privileged wrapper; a failure is printed, not rethrown, so in-memory values stay changed
	 * even if nothing was written.
	 */
	private static void storeCCSServerConfig()  {
		try {
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
			    @Override
			    public Object run() throws Exception {
			    	_storeCCSServerConfig();
					return null;
			    }
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces ccs.properties with every connection field; when CCS is enabled it also resets the
	 * reachability cache and probes at once, so a new address takes effect immediately.
	 */
	private static void _storeCCSServerConfig() {
		File file = getCCSPropertiesFile();
		Properties props = new Properties();
		props.put("protocol", ccsServerProtocol);
		props.put("server", ccsServerIP);
		props.put("environment", ccsEnv);
		// Numbers and booleans are turned into strings first, because Properties.store writes only
		// String keys and values.
		props.put("port", ccsServerPort + "");
		props.put("context", context);
		props.put("enabled", isCCSEnabled + "");
		props.put("clustername", ccsClusterName + "");
		props.put("loadenvfrom", loadEnvFrom + "");
		props.put("loadversionfrom", loadVersionFrom + "");
		props.put("currentversion", currentVersion);
		props.put("ccssecretkey", ccsSecretKey);
		props.put("hostname", hostname);
		props.put("hostport", hostPort);
		props.put("excludefiles", filesToBeExcluded);
		try (OutputStream stream = new FileOutputStream(file);) {
			props.store(stream, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isCCSEnabled) {
			ccsCheckDone = false;
			isCCSRunning = false;
			isCCSRunning();
		}
	}

	private static File getCCSPropertiesFile() {
		return CFService.getFile("ccs" + File.separator + "ccs.properties");
	}

	private static void init() {
		initClientConfig();
	}

	private static void initMulticast() {
		CFToCCSMulticastSender.startMulticastService();
	}

	/**
	 * A null argument means resolving the local host name; if that fails, the previous hostname is
	 * kept. In both cases the config file is written.
	 */
	public static void initHostname(String hn) {
		if (null == hn) {
			InetAddress localHost = null;
			try {
				localHost = InetAddress.getLocalHost();
				hostname = localHost.getHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else {
			hostname = hn;
		}
		storeCCSServerConfig();
	}

	public static void initHostport(int port) {
		// First value wins: later calls are ignored while hostPort is non-empty.
		if (hostPort == null || hostPort.length() == 0) {
			hostPort = port + "";
			storeCCSServerConfig();
		}
	}

	public static void initContext(String ctx) {
		// Same first-wins rule as initHostport(int), applied to the context path.
		if (context == null || context.length() == 0) {
			context = ctx;
			storeCCSServerConfig();
		}
	}
	
	public static void initHostport() {
		// Overwrites hostPort with the port of the current request when there is one; outside a
		// request nothing changes or is stored.
		if (FusionContext.getCurrent() != null && FusionContext.getCurrent().getRequest() != null) {
			hostPort = FusionContext.getCurrent().getRequest().getServerPort() + "";
			storeCCSServerConfig();
		}
	}

	public static String getHostport() {
		return hostPort;
	}

	/**
	 * A missing file leaves CCS disabled. Each present property overrides its default, and an
	 * absent hostname or hostport is derived and stored. An unparsable port throws
	 * NumberFormatException, which is logged and leaves every property read after it at its
	 * default.
	 */
	private static void initClientConfig() {
		File file = getCCSPropertiesFile();
		if (null == file || !file.exists()) {
			isCCSEnabled = false;
			return;
		}
		String ccsinfo = file.getAbsolutePath();
		if (!new File(ccsinfo).exists()) {
			CFLogs.SERVER_LOG.warn("Could not find : " + ccsinfo);
			return;
		}
		try (DataInputStream ds = new DataInputStream(new FileInputStream(ccsinfo))) {
			Properties _props = new Properties();
			_props.load(ds);

			if (_props.getProperty("enabled") != null) {
				isCCSEnabled = Boolean.valueOf(_props.getProperty("enabled"));
			}
			if (_props.getProperty("server") != null) {
				ccsServerIP = _props.getProperty("server");
			}
			if (_props.getProperty("hostname") != null) {
				hostname = _props.getProperty("hostname");
			} else {
				initHostname(null);
			}
			if (_props.getProperty("hostport") != null) {
				hostPort = _props.getProperty("hostport");
			} else {
				initHostport();
			}
			if (_props.getProperty("clustername") != null) {
				ccsClusterName = _props.getProperty("clustername");
			}
			if (_props.getProperty("excludefiles") != null) {
				filesToBeExcluded = _props.getProperty("excludefiles");
			}
			if (_props.getProperty("port") != null) {
				ccsServerPort = Integer.valueOf(_props.getProperty("port"));
			}
			if (_props.getProperty("protocol") != null) {
				ccsServerProtocol = _props.getProperty("protocol");
			}
			if (_props.getProperty("currentversion") != null) {
				currentVersion = _props.getProperty("currentversion");
			}
			if (_props.getProperty("environment") != null) {
				ccsEnv = _props.getProperty("environment");
			}
			if (_props.getProperty("context") != null) {
				context = _props.getProperty("context");
			}
			if (_props.getProperty("loadenvfrom") != null) {
				loadEnvFrom = _props.getProperty("loadenvfrom");
			}
			if (_props.getProperty("loadversionfrom") != null) {
				loadVersionFrom = _props.getProperty("loadversionfrom");
			}
			if (_props.getProperty("ccssecretkey") != null) {
				ccsSecretKey = _props.getProperty("ccssecretkey");
				// Compared against the fixed hash constant; on a match the key is regenerated even
				// though it is non-empty.
				boolean fixCcsConfig = (ccsSecretKey.hashCode() == ccsConfigHashCode);
				if (ccsSecretKey.length() == 0  ||  fixCcsConfig) {
					generateSecretKey();
				}						
				// On that same match the hostname is re-resolved from the local host and stored.
				if (fixCcsConfig) {
					initHostname(null);
				}
				CFLogs.SERVER_LOG.info("Updated ccs config");
			} else {
				// No key property at all: a new key is generated, which also writes the config
				// file.
				generateSecretKey();
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	private static void generateSecretKey() {
		// generateSecretKey stores right away, so the new key is on disk before any request sends
		// it.
		ccsSecretKey = UUID.randomUUID().toString();
		storeCCSServerConfig();
	}

	/**
	 * Probes base + "/health/" with the host metadata; only a body of exactly "OK" counts as
	 * running. Any other body returns false without clearing isCCSRunning, and ccsCheckDone is set
	 * on every path by the finally block.
	 */
	public static boolean isCCSRunning() {
		String url = getHealthURL();
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			content = EntityUtils.toString(response.getEntity());
			if (content.equals("OK")) {
				isCCSRunning = true;
				return true;
			}
		} catch (Exception ex) {			
			CFLogs.SERVER_LOG.error(RB.getString(CentralConfigClientUtil.class, "CCS.server.not.running", getHealthURL(), ex.toString()), ex);
			return false;
		} finally {
			ccsCheckDone = true;
		}
		return false;
	}

	/**
	 * Decision order: disabled gives false; cached running gives true; a finished check gives
	 * false; otherwise one probe runs, and an unreachable server is logged.
	 */
	public static boolean isCCSAvailaible() {
		if (!isCCSEnabled) {
			return false;
		}

		if (isCCSRunning) {
			return true;
		}

		if (ccsCheckDone) {
			return false;
		}

		isCCSRunning = isCCSRunning();

		if (!isCCSRunning) {
			CFLogs.SERVER_LOG.error(RB.getString(CentralConfigClientUtil.class, "CCS.server.not.accessible", getHealthURL()));
		}

		return isCCSRunning;
	}

	private static String getHealthURL() {
		return getCcsBaseUrl() + "/health/";
	}

	/**
	 * Serializes the properties as key=value lines separated by the system line separator, in the
	 * Properties iteration order; the file name doubles as the key passed on for filtering.
	 */
	public static void pushToCCS(String fileName, Properties props) throws Exception {
		String data = "";
		for (Object key: props.keySet()) {
			data += key + "=" + props.getProperty( key.toString()) + System.lineSeparator();
		}
		pushToCCS(fileName, data, fileName, null, null);
	}

	/**
	 * Same serialization, but the caller's key, value and old value go through to the filters and
	 * the request.
	 */
	public static void pushToCCS(String fileName, Properties props, Object keyStr, Object value, Object oldValue) throws Exception {
		String data = "";
		for (Object key: props.keySet()) {
			data += key + "=" + props.getProperty(key.toString()) + System.lineSeparator();
		}
		pushToCCS(fileName, data, keyStr, value, oldValue);
	}

	/**
	 * Rounds the file's modification time before reading it, then pushes the whole text with no
	 * key, so only the file-level gates apply; Files.readString decodes UTF-8.
	 */
	public static void pushToCCS(File file) throws Exception {
		modifyFileMetadata(file);
		Path path = Paths.get(file.getAbsolutePath());
		String data = Files.readString(path);
		pushToCCS(file.getName(), data, null, null, null);
	}

	public static void pushToCCS(File file, Object key, Object value, Object oldValue) throws Exception {
		modifyFileMetadata(file);
		Path path = Paths.get(file.getAbsolutePath());
		String data = Files.readString(path);
		pushToCCS(file.getName(), data, key, value, oldValue);
	}

	/**
	 * The file supplies only its name; data is pushed exactly as given.
	 */
	public static void pushToCCS(File file, String data, Object key, Object value, Object oldValue) throws Exception {
		pushToCCS(file.getName(), data, key, value, oldValue);
	}

	/**
	 * Only runs while CCS is available. Zeroes the last four digits of the millisecond time, e.g.
	 * 12345678 becomes 12340000, so the stamp falls on a 10-second boundary.
	 */
	public static void _modifyFileMetadata(File file) {
		if (!isCCSAvailaible()) {
			return;
		}
		String ct = System.currentTimeMillis() + "";
		ct = ct.substring(0, ct.length() - 4) + "0000";
		file.setLastModified(Long.valueOf(ct));
	}

	/**
	 * Privileged wrapper; any checked exception is printed, and the file's time is then left as it
	 * was.
	 */
	public static void modifyFileMetadata(final File file) {
		try {
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
			    @Override
			    public Object run() throws Exception {
			    	_modifyFileMetadata(file);
					return null;
			    }
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}


	/**
	 * POSTs an action name, plus a form field "data", to the action URL with 10-second timeouts.
	 * The response body is printed to standard output, and a failed request resets the
	 * reachability cache.
	 */
	public static void pushActionToCCS(String action, String param) throws Exception {
		if (!isCCSAvailaible()) {
			return;
		}

		String username = getUsername();
		if (username != null) {
			username = URLEncoder.encode(username);
		}
		String key = action;

		if (key != null) {
			key = URLEncoder.encode(key);
		}
		String url = getActionURL();

		url = appendMetadata(url);
		// A null action or username appears as the text "null" in the query string.
		url += "&" + "serverid" + "=" + ServiceBase.serverId + "&username=" +  username + "&action=" + key  + "&" + "carmigrationstarted" + "=" + carMigrationStarted;

		HttpPost post = new HttpPost(url);

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("data", param));
		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(10 * 1000)
				  .setConnectionRequestTimeout(10 * 1000)
				  .setSocketTimeout(10 * 1000)
				  .build();
		post.setConfig(config);

		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(post);) {

			String s = EntityUtils.toString(response.getEntity());
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
			ccsCheckDone = false;
			isCCSRunning = false;
		}

	}

	/**
	 * Runs the gates in order (availability, allowed file, local setting, misc setting, exclusion)
	 * before building the request; any gate that trips ends the call silently.
	 */
	public static void pushToCCS(String fileName, String data, Object key, Object value, Object oldValue) throws Exception {
		if (!isCCSAvailaible()) {
			return;
		}
		if (!isModuleAllowedInCCS(fileName)) {
			return;
		}

		// Skips values that name an existing file, password-like keys, and keys listed in
		// localSettingsMap for this file.
		if (isLocalSetting(fileName, key, value)) {
			return;
		}

		// Skips zero cloud-service pool sizes and an empty CFFormScriptSrc, as decided by
		// handleMiscSettings.
		if (handleMiscSettings(key, oldValue)) {
			return;
		}

		if (excludeFile(fileName)) {
			return;
		}

		String username = getUsername();
		if (username != null) {
			username = URLEncoder.encode(username);
		}
		if (key != null) {
			key = URLEncoder.encode((String)key);
		}
		String url = getWriteServerURL() + fileName;
		url = appendMetadata(url);
		url += "&" + "serverid" + "=" + ServiceBase.serverId + "&username=" +  username + "&key=" + key  + "&" + "carmigrationstarted" + "=" + carMigrationStarted;

		HttpPost post = new HttpPost(url);

		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("data", data));
		// String.valueOf turns a null value or old value into the text "null".
		urlParameters.add(new BasicNameValuePair("value", String.valueOf(value)));
		urlParameters.add(new BasicNameValuePair("oldvalue", String.valueOf(oldValue)));
		post.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

		final RequestConfig config = RequestConfig.custom()
				  .setConnectTimeout(10 * 1000)
				  .setConnectionRequestTimeout(10 * 1000)
				  .setSocketTimeout(10 * 1000)
				  .build();
		post.setConfig(config);

		try(CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(post);) {
			final String version = EntityUtils.toString(response.getEntity());
			// A body of "-2" ends the call without touching any version state or the config file.
			if (version.equals("-2")) {
				return;
			}
			// When reads point at a version other than latestVersion, or an env other than this
			// node's, they are moved to latestVersion in the node's own env.
			if (!loadVersionFrom.equals(latestVersion) || !ccsEnv.equals(loadEnvFrom)) {
				currentVersion = latestVersion;
				loadVersionFrom = currentVersion;
				loadEnvFrom  = ccsEnv;
				loadVersion(loadVersionFrom, loadEnvFrom);
			}
			// Records the version and persists it; the write also triggers a fresh health probe
			// when CCS is enabled.
			currentVersion = latestVersion;
			storeCCSServerConfig();

		} catch (Exception e) {
			e.printStackTrace();
			ccsCheckDone = false;
			isCCSRunning = false;
		}
	}

	/**
	 * True when a String value names an existing file, when the key contains "password", or when
	 * the key appears in the file's local list; e.g. neo-logging.xml with key "logDirectory" gives
	 * true.
	 */
	private static boolean isLocalSetting(String fileName, Object key, Object value) {
		if (null != value && (value instanceof String) && new File((String)value).exists()) {
			return true;
		}
		if (!(key instanceof String)) {
			return false;
		}
		if (isPassword((String) key)) {
			return true;
		}
		String ls = CentralConfigClientUtil.localSettingsMap.get(fileName);
		if (null == ls) {
			return false;
		}
		if (key != null) {
			return ls.toLowerCase().contains(((String)key).toLowerCase());
		}
		return false;
	}

	private static boolean isPassword(String key) {
		// Case-insensitive substring test, e.g. "keystorePassword" and "PASSWORD_hash" both match.
		return key != null && key.toLowerCase().contains("password");
	}

	/**
	 * Returns true only for a zero pool size given as Integer or Double (a Long 0 passes through),
	 * or for an empty CFFormScriptSrc; any non-String key gives false.
	 */
	private static boolean handleMiscSettings(Object key, Object value) {
		if (key == null) {
			return false;
		}
		if (!(key instanceof String)) {
			return false;
		}
		String sKey = (String) key;

		if ( sKey.equals("corePoolSizeCloudServices") || sKey.equals("maxPoolSizeCloudServices") ) {
			if (value != null && value instanceof Integer && ((Integer)value) == 0) {
				return true;
			}
			if (value != null && value instanceof Double && ((Double)value) == 0.0) {
				return true;
			}
		}
		if (sKey.equals("CFFormScriptSrc") && value != null && value instanceof String && ((String)value).equals("")) {
			return true;
		}
		return false;
	}

	private static boolean excludeFile(String fileName) {
		// Entries are not trimmed, so in "a.xml, b.xml" the second entry carries a leading space
		// and does not exclude "b.xml".
		String[] files = filesToBeExcluded.split(",");
		for (String file : files) {
             if (file.equalsIgnoreCase(fileName)) {
                 return true;
             }
         }
		return false;
	}

	/**
	 * Returns "" outside a request or when the request has no secure table.
	 */
	private static String getUsername() {
		if (FusionContext.getCurrent() != null && FusionContext.getCurrent().getSecureTable()!= null) {
			return FusionContext.getCurrent().getSecureTable().getUserName();
		}
		return "";
	}

	public static void loadVersion(String version, String env) {
		loadVersion(version, env, false);
	}

	/**
	 * Unless forced, an unchanged version/env pair does nothing. Otherwise the pair is stored and
	 * every module is reloaded through CentralConfigRefreshServlet.
	 */
	public static void loadVersion(String version, String env, boolean force) {
		if (!force && version.equals(loadVersionFrom) && loadEnvFrom.equals(env)) {
			return;
		}

		loadVersionFrom = version;
		loadEnvFrom = env;

		storeCCSServerConfig();
		CentralConfigRefreshServlet.reloadAllModules();
	}

	private static String getCcsBaseUrl() {
		return ccsServerProtocol + "://" + ccsServerIP + ":" + ccsServerPort;
	}

	/**
	 * POSTs to /latestversion/cluster/env and returns the body as-is; "0" when CCS is unavailable,
	 * and the cached latestVersion if the request fails.
	 */
	public static String getLatestVersion() {
		if (!isCCSAvailaible()) {
			return "0";
		}
		String url = getCcsBaseUrl() + "/latestversion/" + getClusterName() +"/" + getEnv();
		url = appendMetadata(url);
		HttpPost post = new HttpPost(url);
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(post);) {
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			return CentralConfigClientUtil.latestVersion;
		}
	}

	private static String appendMetadata(String url) {
		url = appendHostnamePort(url);
		return url;
	}

	/**
	 * Turns the server's JSON map of env to version array into a Struct of env to comma-joined
	 * text, e.g. {"development":["1","2"]} gives development="1,2". Returns an empty Struct when
	 * CCS is unavailable and null on any request or parse failure.
	 */
	public static Struct getEnvVersions() {

		Struct struct = new Struct();
		if (!isCCSAvailaible()) {
			return struct;
		}
		String url = getCcsBaseUrl() + "/env/versions/" + getClusterName();
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			String envVersions = EntityUtils.toString(response.getEntity());

			JsonObject jObj = new JsonObject(envVersions);
			Iterator<?> keys = jObj.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JsonArray jAry = jObj.getJsonArray(key);
				String versions = "";
				for (int i = 0; i < jAry.length(); i++) {
					String v = jAry.getString(i);
					versions += v + ",";
				}
				// Drops the trailing comma left by the loop; an empty array gives "".
				if (versions.endsWith(",")) {
					versions = versions.substring(0, versions.length() - 1);
				}
				struct.put(key, versions);
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		}
		return struct;
	}


	public static String getAvailableVersions() {
		// A null Struct from a failed request becomes "", so callers never get an exception from
		// this lookup.
		Struct struct = getEnvVersions();
		if (null == struct) {
			return "";
		}
		return (String)struct.get(getEnv());
	}

	/**
	 * Returns the server's version history for the node's cluster and env, or null when CCS is
	 * unavailable or the request or JSON parse fails.
	 */
	public static JsonObject getVersionHistory() {
		if (!isCCSAvailaible()) {
			return null;
		}
		String url = getCcsBaseUrl() + "/versions/" + getClusterName() +"/" + getEnv();
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			String versionHistory = EntityUtils.toString(response.getEntity());
			return new JsonObject(versionHistory);
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			return null;
		}
	}

	/**
	 * Refuses, with a RuntimeException, to delete the current version, or the loaded version when
	 * it was loaded from the node's own env; a current version of "-1" is first replaced by the
	 * server's latest. The DELETE response is ignored and errors are only logged.
	 */
	public static void deleteVersion(String version) {
		if (!isCCSAvailaible()) {
			return;
		}
		String cv = getCurrentVersion();
		if (cv.equals("-1")) {
			cv = getLatestVersion();
		}
		if (cv.equals(version) ||  (getLoadVersionFrom().equals(version) && getLoadEnvFrom().equals(getEnv()))) {
			throw new RuntimeException("Current version can not be deleted");
		}
		String url = getCcsBaseUrl() + "/versions/" + getClusterName() +"/" + getEnv() + "/" + version;
		url = appendMetadata(url);
		HttpDelete delete = new HttpDelete(url);
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(delete);) {
			String delVersion  = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * Without CCS the service is stored at once. Otherwise one store(false) is scheduled 20
	 * seconds later on a non-repeating javax.swing.Timer, which fires on the Swing event thread.
	 */
	public static void delayStore(final ServiceBase service) {
		if (!isCCSAvailaible()) {
			try {
				service.store(false);
			} catch (ServiceException e) {
				CFLogs.SERVER_LOG.error(e);
			}
			return;
		}
		Timer timer = new Timer(20 * 1000 , new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
				try {
					service.store(false);
				} catch (ServiceException ee) {
					CFLogs.SERVER_LOG.error(ee);
				}
		    }
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * An unchanged value is a no-op; a change is persisted and ccsCheckDone is cleared, so the
	 * next availability check can probe the new address.
	 */
	public static void setServer(String server) {
		if (ccsServerIP.equals(server)) {
			return;
		}
		ccsServerIP = server;
		storeCCSServerConfig();
		ccsCheckDone = false;
	}

	/**
	 * An instance method, though it only changes static state; a change also reloads every module
	 * so the new cluster's files are read.
	 */
	public void setClusterName(String cluster) {
		if (ccsClusterName.equals(cluster)) {
			return;
		}
		ccsClusterName = cluster;
		storeCCSServerConfig();
		ccsCheckDone = false;
		CentralConfigRefreshServlet.reloadAllModules();
	}

	/**
	 * Changing the env persists it and reloads every module, but leaves the reachability cache as
	 * it is.
	 */
	public void setEnv(String env) {
		if (ccsEnv.equals(env)) {
			return;
		}
		ccsEnv = env;
		storeCCSServerConfig();
		CentralConfigRefreshServlet.reloadAllModules();
	}

	public static void setCcsServerProtocol(String ccsProtocol) {
		if (ccsServerProtocol.equals(ccsProtocol)) {
			return;
		}
		ccsServerProtocol = ccsProtocol;
		storeCCSServerConfig();
		ccsCheckDone = false;
	}
 
	public static void setPort(String port) {
		// Integer.valueOf throws NumberFormatException on non-numeric text, before any state
		// changes.
		int portLocal = Integer.valueOf(port);
		if (portLocal == ccsServerPort) {
			return;
		}
		ccsServerPort = portLocal;
		storeCCSServerConfig();
		ccsCheckDone = false;
	}

	public static void setEnabled(String enabled) {
		// Any value other than "false" first checks registration, which throws when the node is
		// unregistered or the server is unreachable, leaving all state unchanged.
		if (!enabled.equalsIgnoreCase("false")) {
			checkIfRegisteredWithCCS();
		}

		if (enabled.equalsIgnoreCase("push")) {
			setEnabledAndPush();
			return;
		}

		// Only "true" (case-insensitive) enables; e.g. "yes" passes the registration check and
		// then disables CCS. A change starts or stops the watcher, stores, and forces a reload.
		boolean enabledLocal = Boolean.valueOf(enabled);
		if (isCCSEnabled  == enabledLocal) {
			return;
		}
		isCCSEnabled = enabledLocal;
		if (isCCSEnabled) {
			startCFConfigFilesWatcher();
		} else {
			stopCFConfigFilesWatcher();
		}
		storeCCSServerConfig();
		loadVersion(loadVersionFrom, loadEnvFrom, true);
	}

	/**
	 * Pushes each listed file found in the runtime lib directory with key "push", skipping missing
	 * files; an I/O error reading one file stops the loop and propagates.
	 */
	public static void pushLocalToCCS() throws Exception {
		for (String neoFile: cfSettingsFiles) {
			neoFile = ServiceFactory.getRuntimeService().getLibDir() + File.separator + neoFile;

			File file = new File(neoFile);
			if (!file.exists()) {
				continue;
			}			
			Path path = Paths.get(file.getAbsolutePath());
			String data = Files.readString(path);
			
			CentralConfigClientUtil.pushToCCS(file.getName(), data, "push", "", "");
		}
	}

	/**
	 * No-op when already enabled; otherwise enables, starts the watcher, stores, then uploads
	 * local files, with upload errors only logged.
	 */
	public static void setEnabledAndPush() {
		if (isCCSEnabled) {
			return;
		}
		isCCSEnabled = true;
		startCFConfigFilesWatcher();
		storeCCSServerConfig();
		try {
			pushLocalToCCS();
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}
	
	public static void restartServer() {
		try {
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
			    @Override
			    public Object run() throws Exception {
			    	_restartServer();
					return null;
			    }
			});
		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the server's bin launcher with "restart" (adding ".exe" where the path separator is a
	 * backslash); on other systems the command comes from bin/jvm.config via
	 * ProcessServer.LinuxCommandUtils. The process is not waited on, and errors are logged.
	 */
	public static void _restartServer() {
		String directory = ServiceFactory.getRuntimeService().getRootDir();
		try {
				String executablePath = directory + File.separator + "bin";
				String executable = executablePath + File.separator + "coldfusion";

				/* Open Process
				 *	if the operating system is windows. -(windows OS needs .exe extension along with name)
				 */
			if (File.separatorChar == '\\') { //windows OS
				executable += ".exe";
				ProcessBuilder p = new ProcessBuilder(executable, "restart");
				p.directory(new File(executablePath));
				p.start();
			} else {
				String jvmConfig = directory + File.separator + "bin" + File.separator +"jvm.config";
				ProcessBuilder processBuilder = new ProcessBuilder(ProcessServer.LinuxCommandUtils.getCommand(jvmConfig, directory, "restart"));
				processBuilder.directory(new File(executablePath));
				processBuilder.start();
			}
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
			return;
		}
	}
	
	/**
	 * Builds a new client on each call, which callers close through try-with-resources. With the
	 * system property set, the trust material accepts self-signed certificates while hostname
	 * checks keep the default verifier.
	 */
	public static CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		CloseableHttpClient httpClient = null;
		if (CCS_SELF_SIGNED_CERT_ENABLE) {
			SSLContextBuilder builder = new SSLContextBuilder();
			builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
					builder.build(),
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
		} else {
			httpClient = HttpClients.createDefault();
		}
		
		return httpClient;
	}
	
	/**
	 * Any body other than "notregistered" returns normally. I/O and SSL setup errors become
	 * CCSNotReachableException, and the reachability cache is not touched.
	 */
	private static void checkIfRegisteredWithCCS() {
		String url = getHealthURL();
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			content = EntityUtils.toString(response.getEntity());
			if (content.equals("notregistered")) {
				throw new NodeNotRegisteredException();
			}
		} catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {
			throw new CCSNotReachableException();
		}
	}
	

	public static String getServer() {
		// Has a side effect: inside a request it refreshes hostPort from the request and writes
		// the config file before returning.
		initHostport();
		return ccsServerIP;
	}

	public static String getEnv() {
		return ccsEnv;
	}

	public static String getLoadEnvFrom() {
		return loadEnvFrom;
	}

	public static void setLoadEnvFrom(String env) {
		// Only the field changes; nothing is written to disk until another call runs
		// storeCCSServerConfig.
		loadEnvFrom = env;
	}

	public static String getLoadVersionFrom() {
		return loadVersionFrom;
	}

	public static void setLoadVersionFrom(String version) {
		loadVersionFrom = version;
	}
	
	public static String[] getEnvs() {  
		// Unites the envs known to the server with the three built-in names; the array order comes
		// from a HashSet and is unspecified.
		Struct envVersions = getEnvVersions();
		Set<String> envs = null == envVersions ? new HashSet<String>() : envVersions.keySet();
		Set<String> envsSet = new HashSet<String>(envs);
		envsSet.add("development");
		envsSet.add("beta");
		envsSet.add("production");
		return envsSet.toArray(new String[envsSet.size()]);
	}
	

	public static String getCcsServerProtocol() {
		return ccsServerProtocol;
	}

	public static int getPort() {
		return ccsServerPort;
	}

	public static String getHostName() {
		return hostname;
	}

	public static boolean isEnabled() {
		return isCCSEnabled;
	}

	public static String getSecretKey() {
		return ccsSecretKey;
	}

	public static boolean isCCSEnbledButNotRunning() {
		boolean isCCSEnabled = CentralConfigClientUtil.isEnabled();
		if (isCCSEnabled) {
			// Can trigger a health probe when no check has been made yet.
			boolean isCCSRunning = CentralConfigClientUtil.isCCSAvailaible();
			return !isCCSRunning;
		}
		return false;
	}
	
	/**
	 * Returns node list which is down
	 */
	public static String isAnyNodeDown() {
		// Returns the body text as-is, or "" when CCS is unavailable or the body is empty; I/O and
		// SSL setup errors become a RuntimeException and leave the reachability cache unchanged.
		if (!isCCSAvailaible()) {
			return "";
		}
		
		String url = getCcsBaseUrl() + "/health/nodes";
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
		String content = "";
		
		try (CloseableHttpClient httpClient =  getHttpClient();
			CloseableHttpResponse response = httpClient.execute(get);) {
			content = EntityUtils.toString(response.getEntity());
			if (content.length() > 0) {
				return content;
			}
			return "";
		} catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {
			throw new RuntimeException("CCS server is not reachable.");

		}
	}

	/**
	 * Sets the status from outside and marks the check done, so isCCSAvailaible trusts the value
	 * without probing; the watcher starts only if CCS is also enabled.
	 */
	public static void setCCSServerStatus(boolean running) {
		if (running) {
			isCCSRunning = true;
			startCFConfigFilesWatcher();
		} else {
			isCCSRunning = false;
			stopCFConfigFilesWatcher();
		}
		ccsCheckDone = true;
	}

	public static void startCFConfigFilesWatcher() {
		// Requires CCS to be available and allows at most one watcher thread at a time.
		if (!isCCSAvailaible() || watcherThread != null) {
			return;
		}
		CFConfigFilesWatcher watcher = new CFConfigFilesWatcher();
	    watcherThread = new Thread(watcher);
	    watcherThread.start();
	}

	public static void stopCFConfigFilesWatcher() {
		// Interrupting asks the watcher to stop; the field is cleared in any case, so a later
		// start creates a fresh thread.
		if (watcherThread != null) {
			watcherThread.interrupt();
		}
		watcherThread = null;
	}
}
