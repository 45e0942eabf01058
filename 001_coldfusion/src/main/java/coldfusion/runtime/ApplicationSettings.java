package coldfusion.runtime;

/**
 * The settings of one application (from Application.cfc) that the server core reads.
 */
public class ApplicationSettings {

    private String blockedExtForFileUpload;
    private String serializeQueryFormat = "row";

    public String getBlockedExtForFileUpload() {
        return blockedExtForFileUpload;
    }

    public String getSerializeQueryFormat() {
        return serializeQueryFormat;
    }
}
