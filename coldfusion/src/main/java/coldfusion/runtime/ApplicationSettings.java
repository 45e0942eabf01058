package coldfusion.runtime;

/**
 * The settings of one application (from Application.cfc) that the server core reads. Nothing sets them here, so
 * each is the default: no extra blocked upload extensions, queries serialized by row.
 */
public class ApplicationSettings {

    /**
     * null means this application adds no blocked upload extensions.
     */
    public String getBlockedExtForFileUpload() {
        return null;
    }

    /**
     * Queries are serialized in JSONUtils' row layout.
     */
    public String getSerializeQueryFormat() {
        return "row";
    }
}
