package coldfusion.tagext.io;

import java.io.File;

/**
 * File attributes as the directory listing shows them.
 */
public class DirFileUtils {

    /** "R" for read-only, "H" for hidden, both, or "". */
    public static String getFileAttribString(File f) {
        String s = "";
        // File.canWrite is also false for a missing file, so existence is checked first.
        if (f.exists() && !f.canWrite()) {
            s += "R";
        }
        if (f.isHidden()) {
            s += "H";
        }
        return s;
    }
}
