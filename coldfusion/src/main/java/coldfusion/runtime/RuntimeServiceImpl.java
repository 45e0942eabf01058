package coldfusion.runtime;

import coldfusion.server.RuntimeService;

import java.io.File;

/**
 * The runtime service: where the server's folders are, under one root folder.
 */
public class RuntimeServiceImpl implements RuntimeService {
    private final String rootDir;
    /**
     * null until decided. setupGrootServer treats null as yes and then stores true.
     */
    private Boolean startAPIManager;

    public RuntimeServiceImpl(String rootDir) {
        this.rootDir = rootDir;
    }

    public static String getDefaultCharset() {
        return defaultFileCharset;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getLibDir() {
        // rootDir plus the platform separator, so "<root>" gives "<root>/lib" on Unix-like
        // systems.
        return rootDir + File.separator + "lib";
    }

    public String getWEBINF() {
        // WEB-INF and CFIDE both sit under <root>/wwwroot.
        return rootDir + File.separator + "wwwroot" + File.separator + "WEB-INF";
    }

    public String getCFIDE() {
        return rootDir + File.separator + "wwwroot" + File.separator + "CFIDE";
    }

    /** Comma-separated extensions refused on upload; null blocks nothing. */
    public String getBlockedExtForFileUpload() {
        return null;
    }

    /** Session storage lives in the redissessionstorage package; the in-memory store needs no setup. */
    public void initSessionStore(boolean restart) {
    }

    /** CORBA objects come from the corba package's proxy factory; nothing is loaded here. */
    public void loadCorba() {
    }

    public Boolean getStartAPIManager() {
        // May be null, which means the setting is not yet decided.
        return startAPIManager;
    }

    public void setStartAPIManager(Boolean start) {
        this.startAPIManager = start;
    }
}
