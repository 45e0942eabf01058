// Replacement of cos (com.oreilly.servlet.multipart, servlets.com:cos): a file part of a multipart/form-data request.
// Its content is in the temp file that FormScope keeps for it.
package com.oreilly.servlet.multipart;

/**
 * Unlike cos, this FilePart has no getInputStream or writeTo methods.
 */
public class FilePart extends Part {
    private final String filePath;
    private final String contentType;

    /** filePath is the file name as the client sent it (may hold its folders); null when no file was chosen. */
    public FilePart(String name, String filePath, String contentType) {
        super(name);
        this.filePath = filePath;
        this.contentType = contentType;
    }

    /** The file name without the client's folders, or null. */
    public String getFileName() {
        if (filePath == null) {
            return null;
        }
        return filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isFile() {
        return true;
    }
}
