/*
 * Turns a semicolon-separated list of path patterns into an ordered chain of allow and reject
 * filters, then decides a path by the first filter that matches, rejecting it when none does.
 * loadPathFilter reads the patterns from pathfilter.json in the library folder, looks them up by a
 * dotted key and puts any subclass defaults in front. createFilters normalizes each pattern and
 * builds the chain, and checkInput runs it against an input path. Subclasses implement
 * validatePath and can report the outcome through onValidationComplete.
 */
package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public abstract class AbstractCfPathValidator {

    public static final String PATH_FILTER_FILE = CFService.getLibPath() + File.separator + "pathfilter.json";
    /**
     * Regex metacharacters that matchesFilter escapes when they appear literally in a pattern; '*'
     * is absent because it becomes a wildcard instead.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\.^$[](){}+|";

    /**
     * Result of one filter: UNDECIDED means the filter's pattern did not match, so checkInput
     * moves on to the next filter.
     */
    public enum Status {
        UNDECIDED, ALLOWED, REJECTED;
    }

    protected ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Implemented by subclasses; healthCheck is the same flag onValidationComplete uses to decide
     * whether a rejection gets logged.
     */
    public abstract boolean validatePath(String filePath, boolean healthCheck);

    public List<Function<String, Status>> createFilters(String paths) {
        List<Function<String, Status>> filters = new ArrayList<>();
        // Splitting the String by ';'
        String[] pathArray = paths.split(";");

        for (String path : pathArray) {
            path = path.trim();
            if (!path.isEmpty()) {
                boolean isNegation = path.startsWith("!");
                String filterPath = isNegation ? path.substring(1) : path;
                // Only the text after '!' is normalized, so the marker never becomes part of the
                // path.
                String normalizedPathLinux = normalizeFilterPath(filterPath);
                // Create both Linux and Windows variants of the path for better compatibility
                String normalizedPathLinuxStyle = normalizedPathLinux.replaceAll("\\\\", "\\/");
                String normalizedPathWindowsStyle = normalizedPathLinux.replaceAll("\\/", "\\\\");

                if (isNegation) {
                    // Blacklist: check for both Linux and Windows paths
                    filters.add(input -> matchesFilter(input, normalizedPathLinuxStyle) ?
                            Status.REJECTED : Status.UNDECIDED);
                    filters.add(input -> matchesFilter(input, normalizedPathWindowsStyle) ?
                            Status.REJECTED : Status.UNDECIDED);
                } else {
                    // Whitelist: check for both Linux and Windows paths
                    filters.add(input -> matchesFilter(input, normalizedPathLinuxStyle) ?
                            Status.ALLOWED : Status.UNDECIDED);
                    filters.add(input -> matchesFilter(input, normalizedPathWindowsStyle) ?
                            Status.ALLOWED : Status.UNDECIDED);
                }

            }
        }
        return filters;
    }

    /**
     * Normalizes a filter path to resolve relative path segments, keeping the wildcards intact
     */
    protected String normalizeFilterPath(String filterPath) {
        // Create placeholders for different star patterns
        String doubleStarPlaceholder = "__DOUBLE_STAR__";
        // The stars are hidden behind placeholders so Paths.get sees only ordinary name
        // characters. '**' is replaced first, because replacing '*' first would turn it into two
        // single-star placeholders.
        String singleStarPlaceholder = "__SINGLE_STAR__";

        // First replace ** patterns with placeholder
        String processedPath = filterPath.replace("**", doubleStarPlaceholder)
                // Then replace remaining single * with placeholder
                .replace("*", singleStarPlaceholder);

        try {
            // A path starting with two backslashes comes back with only its wildcards restored,
            // with no '.' or '..' resolution. isWindowsPath holds for any text containing a
            // backslash; because matches() needs the whole string, the drive test alone holds only
            // for a bare letter and colon such as C:.
            boolean isUNC = processedPath.startsWith("\\\\");
            boolean isWindowsPath = processedPath.contains("\\") || processedPath.matches("^[A-Za-z]:");

            if (isUNC) {
                String normalized = processedPath.replace(doubleStarPlaceholder, "**")
                        .replace(singleStarPlaceholder, "*");
                return normalized;
            } else if (isWindowsPath) {
                // For Windows paths, convert backslashes to forward slashes for Paths.get()
                String normalizedPath = processedPath.replace("\\", "/");
                // Example: C:\app\..\data\* becomes C:/app/../data/__SINGLE_STAR__, normalizes to
                // C:/data/__SINGLE_STAR__ and comes back as C:\data\*.
                Path path = Paths.get(normalizedPath).normalize();
                // Convert back to Windows style
                String normalized = path.toString().replace("/", "\\");
                // Restore the original patterns
                normalized = normalized.replace(doubleStarPlaceholder, "**")
                        .replace(singleStarPlaceholder, "*");
                return normalized;
            } else {
                Path path = Paths.get(processedPath).normalize();
                String normalizedString = path.toString();
                // Restore the original patterns
                normalizedString = normalizedString.replace(doubleStarPlaceholder, "**")
                        .replace(singleStarPlaceholder, "*");
                return normalizedString;
            }
        } catch (Exception e) {
            // If normalization fails, return original path
            CFLogs.SERVER_LOG.warn("Could not normalize filter path '" + filterPath + "': " + e.getMessage());
            // On any failure the raw pattern, wildcards included, is used without normalization,
            // and the filter is still created.
            return filterPath;
        }
    }

    /**
     * Enhanced pattern matching that handles * and ** wildcards properly
     */
    public boolean matchesFilter(String path, String filterPath) {
        // The input is normalized outside any try, so an input that Paths.get cannot parse throws
        // out of this method and out of checkInput.
        Path normalizedPath = Paths.get(path).normalize();
        StringBuilder regexPattern = new StringBuilder(filterPath.length() * 2);
        regexPattern.append("^");

        char[] chars = filterPath.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '*' && i + 1 < chars.length && chars[i + 1] == '*') {
                // ** matches any number of directories
                regexPattern.append(".*");
                i++; // skip the second *
            } else if (c == '*') {
                // single * matches any characters except directory separators
                regexPattern.append("[^/\\\\]+");
            } else if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                regexPattern.append('\\').append(c);
            } else {
                regexPattern.append(c);
            }
        }

        regexPattern.append("$");
        String regex = regexPattern.toString();
        return normalizedPath.toString().matches(regex);
    }


    /**
     * findFirst stops the lazy stream at the first decided filter, so later filters are never
     * applied; an empty list gives REJECTED, so a chain built from an empty pattern string rejects
     * every path.
     */
    public Status checkInput(String input, List<Function<String, Status>> filters) {
        // Apply each filter in sequence and return the first determined result
        Optional<Status> statusOfFilter = filters.stream()
                .map(filter -> filter.apply(input))
                .filter(status -> status != Status.UNDECIDED)
                .findFirst();

        // If no filter provides a determined result, default to rejecting the path
        return statusOfFilter.orElse(Status.REJECTED);
    }

    /**
     * Defaults and file entries are joined with no separator, so a non-empty override of
     * getDefaultAllowedPaths needs a trailing ';' for createFilters to split them apart. A missing
     * file, or a directory at that path, gives the defaults alone and logs nothing; an empty
     * result from the file is logged.
     */
    public String loadPathFilter(String key) {
        File pathFilterFile = new File(PATH_FILTER_FILE);
        if (pathFilterFile.exists() && !pathFilterFile.isDirectory()) {
            String filteredPaths = parseFilterFile(pathFilterFile, key);
            if (filteredPaths.isEmpty()) {
                logNoPathsMessage(key);
                return getDefaultAllowedPaths(); // Returns "" by default
            }
            return getDefaultAllowedPaths() + filteredPaths;
        }
        return getDefaultAllowedPaths(); // Returns "" by default
    }

    public String getDefaultAllowedPaths() {
        return ""; // Default implementation, can be overridden
    }

    /**
     * Walks nested objects one key segment at a time, so key "a.b" reads root.a.b; a missing
     * segment makes get return null, which stops the walk with an empty result. All whitespace is
     * stripped, even inside paths, so "/a ; /b" becomes "/a;/b". Jackson reports read and parse
     * errors as IOException, and these are logged and give "".
     */
    protected String parseFilterFile(File pathFilterFile, String key) {
        String filteredPaths = "";
        try {
            JsonNode rootNode = jsonMapper.readTree(pathFilterFile);
            String[] keyParts = key.split("\\.");
            JsonNode node = rootNode;
            for (int i = 0; i < keyParts.length && node != null; i++) {
                node = node.get(keyParts[i]);
            }
            filteredPaths = (node != null) ? node.asText("") : "";
            filteredPaths = filteredPaths.replaceAll("\\s+", "").trim();
        } catch (IOException e) {
            logParseError(e);
        }
        return filteredPaths;
    }

    protected void logNoPathsMessage(String key) {
        CFLogs.SERVER_LOG.warn("No paths found for key '" + key + "' in pathfilter.json");
    }

    protected void logParseError(IOException e) {
        CFLogs.SERVER_LOG.error("Error reading path filter JSON file: " + e.getMessage());
    }

    /**
     * Logs only rejections, and only when healthCheck is true; allowed paths and ordinary checks
     * leave no log entry.
     */
    protected void onValidationComplete(Status state, String filePath, String filterKey, boolean healthCheck) {
        if (state == Status.REJECTED && healthCheck)
            CFLogs.SERVER_LOG.info("File is not allowed in " + "pathfilter.json: " + filePath + " for the key " + filterKey);
    }


}
