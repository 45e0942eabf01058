/*
 * Keeps the package catalogue, the installed map and the default version in static fields, loaded
 * once by loadCFBundles; every public query calls it first and then reads that cache. Installs and
 * removals change the installed map, re-flag the catalogue entries through markInstalled and write
 * the map back to the installed packages file. At startup, the first isModuleInstalled(name, File)
 * call for a new Felix instance applies the queued changes before CFService deploys anything.
 * Reads go through open, which takes strings containing "://" or starting with "file:" as URLs and
 * anything else as a local path.
 */
package coldfusion.server.felix;

import coldfusion.Version;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.UpdateUtil;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The package manager's back end: the catalogue of packages (fetched from the package repository and kept as
 * <root>/../bundles/bundlesdependency.json, which serves while the repository can't be reached), the installed
 * packages (lib/installedBundles.txt), the queue of changes for the next start (lib/toInstallBundles.txt) and the
 * deploy / undeploy of package bundles into CFService.felix.
 * The package repository is set by "repository" in lib/cfpm.properties: a URL or a folder (relative to lib).
 */
public class FelixUtil {
    /**
     * When true, logError prints to standard error instead of the server log.
     */
    public static boolean invokedFromClient = false;
    /**
     * Third choice in lib(), after an explicit argument and the lib of the last load, before
     * CFService.getLibPath().
     */
    public static String libFolder;
    /**
     * Set by initializeDownloadBaseURL and always ending in "/" or the file separator, so callers
     * append file names directly.
     */
    public static String CFDownloadRepositoryBaseURL;

    private static final String CATALOGUE = "bundlesdependency.json";
    /**
     * The lib folder of the last load; later calls that pass a null lib resolve to it.
     */
    private static String loadedLib;
    /**
     * Null until the first load, which is what makes loadCFBundles do work; each package's
     * versions sit together in ascending version order.
     */
    private static List<CFBundle> bundles;
    private static String defaultVersion = "";
    /**
     * Reset to an empty array before each load, so an unreadable catalogue gives
     * getLatestUpdateLevel 0.
     */
    private static JsonNode coreUpdates;
    /**
     * Package name to installed version; insertion order is kept, so join writes packages in the
     * order they were read or added.
     */
    private static Map<String, String> installed = new LinkedHashMap<>();
    /**
     * Compared by identity with CFService.felix, so a new Felix instance makes the queue be
     * applied again.
     */
    private static Object queueAppliedTo;

    /**
     * Resolution order: the argument, the lib of the last load, libFolder, then
     * CFService.getLibPath().
     */
    private static String lib(String lib) {
        if (lib != null) {
            return lib;
        }
        if (loadedLib != null) {
            return loadedLib;
        }
        return libFolder != null ? libFolder : CFService.getLibPath();
    }

    /**
     * The parent of the absolute lib folder, so <root>/lib gives <root>.
     */
    private static String root() {
        return new File(lib(null)).getAbsoluteFile().getParent();
    }

    private static File bundlesFolder(String lib) throws IOException {
        // Canonical, so the ".." steps are resolved in the returned path.
        return new File(lib(lib), ".." + File.separator + ".." + File.separator + "bundles").getCanonicalFile();
    }

    // ---------------------------------------------------------------- catalogue

    public static synchronized void loadCFBundles(String lib, boolean force) {
        // Without force only the first call loads; later calls get the cached catalogue even when
        // they pass a different lib.
        if (bundles != null && !force) {
            return;
        }
        lib = lib(lib);
        // Recorded before reading, so later null-lib calls use the same folder.
        loadedLib = lib;
        // Cleared before reading, so a failed read leaves an empty catalogue rather than the
        // previous one.
        bundles = new ArrayList<>();
        coreUpdates = new ObjectMapper().createArrayNode();
        try {
            initializeDownloadBaseURL(lib, force);
        } catch (IOException e) {
            // reported when the repository is needed
        }
        // A forced reload replaces the in-memory installed map with the file's contents.
        installed = readPackages(new File(lib, CFService.INSTALLED_BUNDLES_TXT));
        try {
            File local = new File(bundlesFolder(lib), CATALOGUE);
            try {
                // The download replaces the local copy only after a complete copy, so a failed
                // fetch leaves the earlier catalogue for the read below.
                downloadBundleFromCFDownloadRepository(local.getPath(), CATALOGUE);
            } catch (IOException e) {
                // the local copy, while the package repository can't be reached
            }
            // With no local copy and no download, this throws and the catch below logs it, leaving
            // the catalogue empty.
            JsonNode catalogue = new ObjectMapper().readTree(local);
            // path() yields a missing node for an absent key, whose asText is "".
            defaultVersion = catalogue.path("defaultVersion").asText();
            coreUpdates = catalogue.path("coreUpdates");
            // Shape: packages, then name, then version, holding description, category,
            // lambdaSupport, minimumCoreServerUpdateRequired and a dependencies array of name,
            // version and type.
            Iterator<Map.Entry<String, JsonNode>> packages = catalogue.path("packages").fields();
            while (packages.hasNext()) {
                Map.Entry<String, JsonNode> pkg = packages.next();
                List<CFBundle> versions = new ArrayList<>();
                Iterator<Map.Entry<String, JsonNode>> entries = pkg.getValue().fields();
                while (entries.hasNext()) {
                    Map.Entry<String, JsonNode> e = entries.next();
                    JsonNode v = e.getValue();
                    List<DependentBundle> deps = new ArrayList<>();
                    for (JsonNode d : v.path("dependencies")) {
                        // A dependency without a type counts as "package", the only type
                        // addDependencies follows; "jar" ones are read by getAxisDependencies.
                        deps.add(new DependentBundle(d.path("name").asText(), d.path("version").asText(),
                                d.path("type").asText("package")));
                    }
                    versions.add(new CFBundle(pkg.getKey(), e.getKey(), v.path("description").asText(),
                            v.path("category").asText(), v.path("lambdaSupport").asBoolean(),
                            v.path("minimumCoreServerUpdateRequired").asInt(), deps));
                }
                // Numeric order, so "2.10.0" (2010000) comes after "2.9.0" (2009000), unlike a
                // string sort; the latest-version lookups rely on the newest being last.
                versions.sort(Comparator.comparingDouble(b -> getVersionAsNumber(b.getCurrentVersion())));
                bundles.addAll(versions);
            }
        } catch (Exception e) {
            logError("The package catalogue could not be read: " + e);
        }
        // Runs even after a failed read, so the flags match the installed map.
        markInstalled();
    }

    public static synchronized List<CFBundle> listBundles() {
        loadCFBundles(null, false);
        // The cached list itself, so a caller that changes it changes what every other method
        // reads.
        return bundles;
    }

    public static synchronized String listBundlesStr() {
        loadCFBundles(null, false);
        // The installed packages as "name:version,...", not the catalogue.
        return join(installed);
    }

    private static CFBundle find(String name, String version) {
        for (CFBundle b : listBundles()) {
            // Exact string match: "1.0" does not find an entry listed as "1.0.0".
            if (b.getName().equals(name) && b.getCurrentVersion().equals(version)) {
                return b;
            }
        }
        return null;
    }

    private static void markInstalled() {
        for (CFBundle b : bundles) {
            // At most one entry per name is flagged, the one whose version equals the installed
            // version.
            b.setInstalled(b.getCurrentVersion().equals(installed.get(b.getName())));
        }
    }

    public static String getDefaultVersion() {
        loadCFBundles(null, false);
        return defaultVersion;
    }

    public static double getVersionAsNumber(String version) {
        // Up to three dot parts, each cut at its first non-digit, packed in base 1000:
        // "2025.0.3-beta" gives 2025, 0, 3 and so 2025000003.
        String[] parts = version.split("\\.");
        double number = 0;
        for (int i = 0; i < 3; i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0"; the order holds only while each
            // part stays below 1000.
            String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
            number = number * 1000 + (digits.isEmpty() ? 0 : Double.parseDouble(digits));
        }
        return number;
    }

    public static List<CFBundle> getListOfLatestVersionedBundlesOfGivenUpdate(int updateLevel) {
        // Later entries overwrite earlier ones per name, so with the ascending sort this keeps the
        // highest version the update level allows.
        Map<String, CFBundle> latest = new LinkedHashMap<>();
        for (CFBundle b : listBundles()) {
            if (b.getMinimumCoreServerUpdateRequired() <= updateLevel) {
                latest.put(b.getName(), b);
            }
        }
        return new ArrayList<>(latest.values());
    }

    public static List<CFBundle> getListOfLatestVersionOfEachBundle() {
        // Integer.MAX_VALUE lifts the update-level filter.
        return getListOfLatestVersionedBundlesOfGivenUpdate(Integer.MAX_VALUE);
    }

    public static List<CFBundle> getListOfDefaultVersionBundles() {
        List<CFBundle> list = new ArrayList<>();
        for (CFBundle b : listBundles()) {
            if (b.getCurrentVersion().equals(defaultVersion)) {
                list.add(b);
            }
        }
        return list;
    }

    public static List<CFBundle> getListOfLatestVersionedBundlesOfInstalledBundles() {
        List<CFBundle> list = getListOfLatestVersionOfEachBundle();
        // The newest catalogue version of each installed package, which may differ from the
        // version installed.
        list.removeIf(b -> !installed.containsKey(b.getName()));
        return list;
    }

    public static String getLatestVersionedBundlesForGivenBundlesAtGivenUpdate(String commaBundles, int updateLevel) {
        List<CFBundle> latest = getListOfLatestVersionedBundlesOfGivenUpdate(updateLevel);
        List<String> result = new ArrayList<>();
        // The whole list is lowercased, so only lowercase catalogue names match; entries with a
        // version and unknown names pass through as they are.
        for (String bundle : commaBundles.toLowerCase().split(",")) {
            bundle = bundle.trim();
            for (CFBundle b : latest) {
                // Once a version is appended the ":" check stops further matches: "Foo, bar:1.0"
                // gives "foo:<newest>,bar:1.0".
                if (!bundle.contains(":") && b.getName().equals(bundle)) {
                    bundle = bundle + ":" + b.getCurrentVersion();
                }
            }
            result.add(bundle);
        }
        return String.join(",", result);
    }

    public static int getServerUpdateLevelRequiredForInstall(String commaBundles) {
        // Unknown packages are skipped; an empty or unmatched list gives 0.
        int level = 0;
        for (CFBundle b : findAll(commaBundles)) {
            level = Math.max(level, b.getMinimumCoreServerUpdateRequired());
        }
        return level;
    }

    public static String getBundlesThatRequireServerAtGivenUpdateLevel(String commaBundles, int updateLevel) {
        List<String> names = new ArrayList<>();
        for (CFBundle b : findAll(commaBundles)) {
            // Equality, not "at most", so only packages needing exactly this level are named.
            if (b.getMinimumCoreServerUpdateRequired() == updateLevel) {
                names.add(b.getName());
            }
        }
        return String.join(",", names);
    }

    // the catalogue entries of "name[:version],..."; without a version, the version to install
    private static List<CFBundle> findAll(String commaBundles) {
        List<CFBundle> list = new ArrayList<>();
        for (String bundle : commaBundles.split(",")) {
            String[] nv = bundle.trim().split(":");
            // Without a version the version to install is used; pairs that are not in the
            // catalogue are dropped without notice.
            CFBundle b = find(nv[0], nv.length > 1 ? nv[1] : getCurrentVersionToInstall(nv[0]));
            if (b != null) {
                list.add(b);
            }
        }
        return list;
    }

    public static String getCurrentVersionToInstall(String name) {
        loadCFBundles(null, false);
        if (installed.containsKey(name)) {
            return installed.get(name);
        }
        // A non-numeric update level throws NumberFormatException.
        int level = Integer.parseInt(Version.getUpdateLevel(root()));
        // Order: the installed version, then the newest the server's update level allows, then
        // defaultVersion.
        for (CFBundle b : getListOfLatestVersionedBundlesOfGivenUpdate(level)) {
            if (b.getName().equals(name)) {
                return b.getCurrentVersion();
            }
        }
        return defaultVersion;
    }

    // ---------------------------------------------------------------- dependencies

    public static List<DependentBundle> getDependentCFBundles(String commaBundles) {
        // A dependency shared by two listed packages is added once per package; duplicates are not
        // removed.
        List<DependentBundle> deps = new ArrayList<>();
        for (CFBundle b : findAll(commaBundles)) {
            addDependencies(b, deps);
        }
        return deps;
    }

    // dependencies of dependencies come first, so they are installed first
    private static void addDependencies(CFBundle bundle, List<DependentBundle> deps) {
        for (DependentBundle d : bundle.getDependentBundles()) {
            if (d.getType().equals("package")) {
                // A dependency missing from the catalogue is still listed, just without
                // dependencies of its own.
                CFBundle dep = find(d.getName(), d.getVersion());
                if (dep != null) {
                    addDependencies(dep, deps);
                }
                // Added after its own dependencies: A needing B needing C gives C, B.
                deps.add(d);
            }
        }
    }

    public static String getDependentBundleName(String name) {
        // The first installed package listing name as a package dependency, or null;
        // undeployBundle refuses on a non-null result.
        for (CFBundle b : getInstalledBundlesMap().values()) {
            for (DependentBundle d : b.getDependentBundles()) {
                if (d.getName().equals(name) && d.getType().equals("package")) {
                    return b.getName();
                }
            }
        }
        return null;
    }

    public static List<String> getAxisDependencies(String name, String version) {
        List<String> jars = new ArrayList<>();
        CFBundle b = find(name, version);
        if (b != null) {
            for (DependentBundle d : b.getDependentBundles()) {
                // Only "jar" dependencies of that exact version; an unknown version gives an empty
                // list.
                if (d.getType().equals("jar")) {
                    jars.add(d.getName());
                }
            }
        }
        return jars;
    }

    public static String getBundlesDependencyJSONData(String url) throws IOException {
        // A URL response shorter than its announced length throws EOFException here rather than
        // returning a cut text.
        try (InputStream in = open(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- installed state

    public static synchronized boolean isModuleInstalled(String name) {
        loadCFBundles(null, false);
        // Any installed version counts.
        return installed.containsKey(name);
    }

    public static synchronized boolean isModuleInstalled(String name, String version) {
        loadCFBundles(null, false);
        // A null version gives false.
        return version != null && version.equals(installed.get(name));
    }

    /**
     * Asked by CFService before it deploys a package. At start, true for what installedBundles.txt lists once the
     * queue in toInstallBundles.txt is applied; otherwise the package is being installed on demand (ModulesServlet,
     * from cfpm or in the running server), so true.
     */
    public static boolean isModuleInstalled(String name, File installedBundlesFile) {
        if (!CFService.loadingServicesAtStartup) {
            // Outside startup the file is not read at all.
            return true;
        }
        try {
            // The file's folder is the lib folder; the queue is applied once per Felix instance,
            // so later calls only read the file.
            applyToInstallBundles(installedBundlesFile.getParent());
        } catch (Exception e) {
            logError("The queued package changes could not be applied: " + e);
        }
        // Read from the file on each call, which applyToInstallBundles has rewritten when the
        // queue held entries.
        return readPackages(installedBundlesFile).containsKey(name);
    }

    public static boolean isLambdaModuleInstalled(String name) {
        return isModuleInstalled(name);
    }

    public static List<String> getInstalledModules() {
        // Catalogue entries flagged installed; an installed package missing from the catalogue
        // appears only in getAllInstalledBundleNames.
        return new ArrayList<>(getInstalledBundlesMap().keySet());
    }

    public static synchronized Map<String, CFBundle> getInstalledBundlesMap() {
        Map<String, CFBundle> map = new LinkedHashMap<>();
        for (CFBundle b : listBundles()) {
            if (b.isInstalled()) {
                map.put(b.getName(), b);
            }
        }
        return map;
    }

    public static synchronized List<String> getAllInstalledBundleNames() {
        loadCFBundles(null, false);
        // Straight from the installed map, including names absent from the catalogue.
        return new ArrayList<>(installed.keySet());
    }

    public static synchronized void updateInstalledBundlesFile(String lib) {
        loadCFBundles(lib, false);
        // A given lib is written to even when the catalogue was loaded from another.
        writePackages(new File(lib(lib), CFService.INSTALLED_BUNDLES_TXT), join(installed));
    }

    private static Map<String, String> readPackages(File file) {
        Map<String, String> packages = new LinkedHashMap<>();
        for (String[] nv : readEntries(file)) {
            // A repeated name keeps its last version in the position of its first occurrence.
            packages.put(nv[0], nv[1]);
        }
        return packages;
    }

    // the name:version entries of a packages file, in their order
    private static List<String[]> readEntries(File file) {
        List<String[]> entries = new ArrayList<>();
        Properties props = new Properties();
        try (Reader r = new FileReader(file)) {
            props.load(r);
        } catch (IOException e) {
            // A missing or unreadable file counts as no packages.
            return entries;
        }
        // A properties file whose one key "packages" holds "name:version,..."; an entry without
        // ":" gets version "".
        for (String p : props.getProperty("packages", "").split(",")) {
            String[] nv = p.trim().split(":");
            // Skips empty entries, such as the single "" that an empty property splits into.
            if (nv[0].length() > 0) {
                entries.add(new String[] { nv[0], nv.length > 1 ? nv[1] : "" });
            }
        }
        return entries;
    }

    private static void writePackages(File file, String packages) {
        Properties props = new Properties();
        // The file is replaced with this key alone; Properties.store adds a timestamp comment
        // line.
        props.setProperty("packages", packages);
        try (Writer w = new FileWriter(file)) {
            props.store(w, "");
        } catch (IOException e) {
            logError(file + " could not be written: " + e);
        }
    }

    private static String join(Map<String, String> packages) {
        List<String> list = new ArrayList<>();
        // {a=1.0, b=2.0} gives "a:1.0,b:2.0".
        packages.forEach((n, v) -> list.add(n + ":" + v));
        return String.join(",", list);
    }

    /*
     * At the first start-up check for a started Felix: the changes queued in toInstallBundles.txt (while the server
     * was stopped) are applied, the new packages deployed (CFService.onStartNewInstalls tells CFService not to deploy
     * them again), bundles left in the Felix cache that are no longer installed are removed, and the queue emptied.
     */
    private static synchronized void applyToInstallBundles(String lib) throws Exception {
        // With no Felix, as under cfpm, the queue stays for a later start.
        if (CFService.felix == null || queueAppliedTo == CFService.felix) {
            return;
        }
        // Set before the work, so a failure part-way is not retried on the same Felix instance.
        queueAppliedTo = CFService.felix;
        loadCFBundles(lib, false);
        File queue = new File(lib, "toInstallBundles.txt");
        List<String[]> queued = readEntries(queue);
        Map<String, String> newInstalls = new HashMap<>();
        for (String[] q : queued) {
            // The version "UNINSTALLED" marks a removal; a later entry for the same name overrides
            // an earlier one, and the sweep below uninstalls a bundle deployed earlier in the
            // loop.
            if (q[1].equals("UNINSTALLED")) {
                installed.remove(q[0]);
                newInstalls.remove(q[0]);
            } else if (find(q[0], q[1]) != null) {
                try {
                    // During startup deployBundle does not write the installed file; it is written
                    // once below.
                    deployBundle(q[0], q[1], lib);
                    // Recorded only when deployBundle returned, which is also when it added the
                    // package to installed.
                    newInstalls.put(q[0], q[1]);
                } catch (Exception e) {
                    logError("The package " + q[0] + " could not be deployed: " + e);
                }
            }
        }
        for (Bundle b : CFService.felix.getBundleContext().getBundles()) {
            // Bundle 0 is the OSGi system bundle and stays; any other bundle whose package is not
            // installed is removed, including leftovers in the Felix cache.
            if (b.getBundleId() != 0 && !installed.containsKey(nameOf(b.getLocation()))) {
                b.uninstall();
            }
        }
        markInstalled();
        // Replaced on each apply, so it holds only this start's installs.
        CFService.onStartNewInstalls = newInstalls;
        if (!queued.isEmpty()) {
            // Emptied to an empty "packages" value, which readEntries reads as no entries.
            writePackages(queue, "");
            updateInstalledBundlesFile(lib);
        }
    }

    // ---------------------------------------------------------------- Felix

    public static String getFelixCache(String lib) {
        // <root>/felix-cache beside the lib folder, created when missing.
        File cache = new File(new File(lib(lib)).getAbsoluteFile().getParentFile(), "felix-cache");
        cache.mkdirs();
        return cache.getPath();
    }

    // the packages whose bundles are in the running Felix
    public static List<String> getDeployedBundleNames() {
        List<String> names = new ArrayList<>();
        // Empty without Felix; otherwise one name per bundle, the system bundle included.
        if (CFService.felix != null) {
            for (Bundle b : CFService.felix.getBundleContext().getBundles()) {
                names.add(nameOf(b.getLocation()));
            }
        }
        return names;
    }

    // the name of a package bundle from its location file:.../<name>-<version>.jar (as ModulesServlet reads it)
    private static String nameOf(String location) {
        // The text after the last "/" up to the first "-": ".../mypkg-1.0.0.jar" gives "mypkg", so
        // package names must contain no "-".
        return location.substring(location.lastIndexOf('/') + 1).split("-")[0];
    }

    /**
     * Installs and starts file:<bundles>/<name>-<version>.jar in Felix, fetching the jar from the package repository
     * when it is not in the bundles folder, and records the package as installed. With no Felix (cfpm), it only
     * records the state.
     */
    public static synchronized void deployBundle(String name, String version, String lib) throws Exception {
        loadCFBundles(lib, false);
        if (CFService.felix != null) {
            // localJar may download the jar first; the location is its file: URI, the form nameOf
            // parses.
            String location = localJar(name + "-" + version + ".jar", lib).toURI().toString();
            BundleContext context = CFService.felix.getBundleContext();
            for (Bundle b : context.getBundles()) {
                // Other versions of the package are removed first, so one version per name runs; a
                // bundle already at this location is kept.
                if (nameOf(b.getLocation()).equals(name) && !b.getLocation().equals(location)) {
                    b.uninstall();
                }
            }
            // A failed install or start throws before the package is recorded.
            context.installBundle(location).start();
        }
        // Recorded even without Felix, so cfpm only changes the state.
        installed.put(name, version);
        markInstalled();
        // During startup the file is not rewritten here; applyToInstallBundles writes it once.
        if (!CFService.loadingServicesAtStartup) {
            updateInstalledBundlesFile(lib);
        }
    }

    public static void deployAXISBundle(String name, String version, String lib) throws Exception {
        deployBundle(name, version, lib);
    }

    /**
     * Without withDependents it refuses when an installed package depends on name; with it, only
     * name is removed and the dependent stays installed.
     */
    public static synchronized void undeployBundle(String name, boolean withDependents) throws Exception {
        loadCFBundles(null, false);
        String dependent = getDependentBundleName(name);
        if (dependent != null && !withDependents) {
            throw new Exception(RB.getString(FelixUtil.class, "FelixUtil.uninstalldependency", name, dependent));
        }
        if (CFService.felix != null) {
            for (Bundle b : CFService.felix.getBundleContext().getBundles()) {
                // Every bundle of the package goes, whatever its version.
                if (nameOf(b.getLocation()).equals(name)) {
                    b.uninstall();
                }
            }
        }
        installed.remove(name);
        markInstalled();
        // A null lib writes to the lib of the last load.
        updateInstalledBundlesFile(null);
    }

    public static void uninstallOdbcService(String root) {
        // Stops and then deletes each of the two Windows services with sc, waiting up to 60
        // seconds per command; the outputs are ignored.
        executeService("stop", "ColdFusion 2025 ODBC Agent", true);
        executeService("delete", "ColdFusion 2025 ODBC Agent", true);
        executeService("stop", "ColdFusion 2025 ODBC Server", true);
        executeService("delete", "ColdFusion 2025 ODBC Server", true);
    }

    // ---------------------------------------------------------------- package repository

    public static void initializeDownloadBaseURL(String lib, boolean force) throws IOException {
        // Read once; force reads cfpm.properties again.
        if (CFDownloadRepositoryBaseURL != null && !force) {
            return;
        }
        lib = lib(lib);
        Properties props = new Properties();
        // A missing cfpm.properties throws IOException to the caller.
        try (Reader r = new FileReader(new File(lib, "cfpm.properties"))) {
            props.load(r);
        }
        // A missing key gives "", which resolves below to the lib folder itself.
        String repository = props.getProperty("repository", "").trim();
        if (!repository.contains("://") && !repository.startsWith("file:")) {
            File folder = new File(repository);
            // A value without a scheme is a folder: an absolute one is used as it is, a relative
            // one resolved against lib, so "repo" gives <lib>/repo/.
            repository = (folder.isAbsolute() ? folder : new File(lib, repository)).getCanonicalPath() + File.separator;
        }
        // Ensures the trailing "/" so appended file names form a path: a URL ending in "pkgs"
        // becomes ".../pkgs/".
        if (!repository.endsWith("/") && !repository.endsWith(File.separator)) {
            repository += "/";
        }
        CFDownloadRepositoryBaseURL = repository;
    }

    private static InputStream open(String urlOrPath) throws IOException {
        if (urlOrPath.contains("://") || urlOrPath.startsWith("file:")) {
            URLConnection connection = new URL(urlOrPath).openConnection();
            // -1 when the server sends no length, which turns the check below off.
            long length = connection.getContentLengthLong();
            // a response that ends before its announced length is an error, not a shorter file
            return new FilterInputStream(connection.getInputStream()) {
                long read;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // 600 bytes read of an announced 1000 at end of stream throws EOFException
                    // instead of returning -1.
                    if (n < 0 && length >= 0 && read < length) {
                        throw new EOFException(urlOrPath + " ended after " + read + " of " + length + " bytes");
                    }
                    read += Math.max(n, 0);
                    return n;
                }
            };
        }
        // Any other string is a local path, as the folder form of CFDownloadRepositoryBaseURL
        // gives.
        return new FileInputStream(urlOrPath);
    }

    public static void downloadBundleFromCFDownloadRepository(String dest, String file) throws IOException {
        initializeDownloadBaseURL(null, false);
        File to = new File(dest);
        // Creates the parent folder, such as the bundles folder, when missing.
        to.getParentFile().mkdirs();
        // fetched whole into a .part file first, so a failed download leaves the file kept at dest as it was
        File part = new File(dest + ".part");
        try (InputStream in = open(CFDownloadRepositoryBaseURL + file)) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Reached only after the whole copy, so dest changes only on success.
            Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes a partial file after a failure; after the move there is nothing left to
            // delete.
            part.delete();
        }
    }

    // fetches the jars of a package and of the packages it depends on into the bundles folder
    public static void downloadDependencies(String bundle, String lib, String version) throws Exception {
        CFBundle b = find(bundle, version);
        // An unknown name or version fetches nothing and raises no error.
        if (b == null) {
            return;
        }
        List<String> jars = new ArrayList<>();
        jars.add(bundle + "-" + version + ".jar");
        // Dependencies come deepest first; a failed fetch stops the rest, and jars already fetched
        // stay.
        for (DependentBundle d : getDependentCFBundles(bundle + ":" + version)) {
            jars.add(d.getName() + "-" + d.getVersion() + ".jar");
        }
        for (String jar : jars) {
            // A jar already in the bundles folder is not fetched again.
            localJar(jar, lib);
        }
    }

    // a jar in the bundles folder, fetched from the package repository when it is not there
    private static File localJar(String jar, String lib) throws IOException {
        // Named <name>-<version>.jar, the form nameOf parses back.
        File file = new File(bundlesFolder(lib), jar);
        if (!file.exists()) {
            downloadBundleFromCFDownloadRepository(file.getPath(), jar);
        }
        return file;
    }

    // ---------------------------------------------------------------- core server updates

    public static int getLatestUpdateLevel() {
        loadCFBundles(null, false);
        int level = 0;
        // The highest level in the cached catalogue; 0 when it lists none.
        for (JsonNode u : coreUpdates) {
            level = Math.max(level, u.path("level").asInt());
        }
        return level;
    }

    // the core updates are listed in the package repository's catalogue
    public static String getUpdatesURL(String root) {
        try {
            // Already set, the base URL is kept and root is not consulted.
            initializeDownloadBaseURL(root + File.separator + "lib", false);
        } catch (IOException e) {
            logError(e.toString());
        }
        return CFDownloadRepositoryBaseURL + CATALOGUE;
    }

    // level, version, description, update folder; all null when the update is not offered
    public static String[] getcoreServerUpdatesData(String url, int updateLevel) {
        // Stays all null unless a listed level matches; with a repeated level the last entry wins.
        String[] data = new String[4];
        try {
            // Fetched fresh from the URL on each call, not from the cached catalogue.
            for (JsonNode u : new ObjectMapper().readTree(getBundlesDependencyJSONData(url)).path("coreUpdates")) {
                if (u.path("level").asInt() == updateLevel) {
                    data = new String[] { "" + updateLevel, u.path("version").asText(), u.path("description").asText(),
                            u.path("folder").asText() };
                }
            }
        } catch (IOException e) {
            logError(e.toString());
        }
        return data;
    }

    /*
     * Stand-in for the core hotfix installer (an outside program): installing update N records it as the folder
     * <root>/hf-updates/hf-<year>-<N>, which is where Version and UpdateUtil read the update level.
     */
    public static void downloadAndInstallCoreHotfix(int updateLevel) throws Exception {
        String url = getUpdatesURL(root());
        String folder = getcoreServerUpdatesData(url, updateLevel)[3];
        // Null when the catalogue offers no entry for this level.
        if (folder == null) {
            throw new Exception(RB.getString(FelixUtil.class, "FelixUtil.updatenotfound", updateLevel, url));
        }
        // Only creates the folder; nothing is downloaded here.
        UpdateUtil.getUpdateFolder(root(), folder).mkdirs();
        auditLog("Core server update " + updateLevel + " installed.");
    }

    public static void uninstallGivenHotfixUpdateLevel(int currentUpdateLevel, int previousUpdateLevel) {
        File[] folders = new File(root(), "hf-updates").listFiles();
        // Every folder under hf-updates whose name gives currentUpdateLevel is removed;
        // previousUpdateLevel only appears in the message.
        for (File folder : folders == null ? new File[0] : folders) {
            if (UpdateUtil.getUpdateLevel(folder.getName()) == currentUpdateLevel) {
                for (File f : folder.listFiles()) {
                    // Deletes one level deep; a folder that still holds subfolders is not removed
                    // by the delete below.
                    f.delete();
                }
                folder.delete();
            }
        }
        auditLog("Core server update " + currentUpdateLevel + " uninstalled; the server is at update "
                + previousUpdateLevel + ".");
    }

    // ---------------------------------------------------------------- other

    // the package manager's audit trail: <root>/logs/cfpm-audit.log
    public static void auditLog(String message) {
        File log = new File(root(), "logs" + File.separator + "cfpm-audit.log");
        log.getParentFile().mkdirs();
        // Appended, one line per message stamped with Date.toString(); when the log cannot be
        // written the message goes to standard error.
        try (Writer w = new FileWriter(log, true)) {
            w.write(new Date() + " " + message + System.lineSeparator());
        } catch (IOException e) {
            System.err.println(message);
        }
    }

    private static void logError(String message) {
        if (invokedFromClient) {
            System.err.println(message);
        } else {
            CFLogs.SERVER_LOG.error(message);
        }
        // Errors therefore appear in both the server or console output and the audit log.
        auditLog(message);
    }

    public static String execute(String cmd, boolean wait, int timeoutSec) {
        // Split on single spaces, so no argument can contain a space and doubled spaces give empty
        // arguments.
        return run(Arrays.asList(cmd.split(" ")), wait, timeoutSec);
    }

    public static String executeService(String action, String name, boolean wait) {
        // The service name stays one argument however many spaces it holds.
        return run(Arrays.asList("sc", action, name), wait, 60);
    }

    private static String run(List<String> cmd, boolean wait, int timeoutSec) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(wait ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.DISCARD).start();
            // Without wait the output is discarded and "" returned at once, without waiting for
            // the command.
            if (!wait) {
                return "";
            }
            // the output is read while the command runs; at the timeout the command is ended, and so the read
            p.onExit().orTimeout(timeoutSec, TimeUnit.SECONDS).exceptionally(timedOut -> p.destroyForcibly());
            // Decoded with the platform default charset.
            return new String(p.getInputStream().readAllBytes());
        } catch (Exception e) {
            // Any failure, including one to start the command, returns the exception text in place
            // of the output.
            return e.toString();
        }
    }
}
