/*
 * Contract for root-relative folder paths, upload blocking, session and CORBA setup, and the
 * API-manager flag.
 */
package coldfusion.server;

public interface RuntimeService extends Service {
    /**
     * Implicitly public static final; RuntimeServiceImpl.getDefaultCharset returns it.
     */
    String defaultFileCharset = "UTF-8";

    String getLibDir();

    String getRootDir();

    String getWEBINF();

    String getCFIDE();

    String getBlockedExtForFileUpload();

    void initSessionStore(boolean restart);

    void loadCorba();

    Boolean getStartAPIManager();

    void setStartAPIManager(Boolean start);
}
