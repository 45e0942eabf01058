package coldfusion.tagext.io;

import coldfusion.runtime.OleDateTime;
import coldfusion.sql.QueryTable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * The listInfo="query" result of a directory listing: one row per entry, with the columns below.
 */
public class FileListTable extends QueryTable {
    public static final String[] COLUMNS = {"name", "size", "type", "dateLastModified", "attributes", "mode", "directory"};

    public FileListTable(String directory, boolean recurse) {
        super(COLUMNS);
    }

    /**
     * Adds a row per file (after clearing the table unless append); fileType 0 all, 1 directories, 2 files.
     */
    public void populate(File[] files, boolean append, int fileType) {
        if (!append) {
            getRows().clear();
        }
        for (File f : files) {
            boolean dir = f.isDirectory();
            // fileType 1 drops files, 2 drops directories, 0 keeps every entry.
            if ((fileType == 1 && !dir) || (fileType == 2 && dir)) {
                continue;
            }
            // Directories always report size 0, whatever File.length returns for them.
            addRow(f.getName(), dir ? 0L : f.length(), dir ? "Dir" : "File",
                    new OleDateTime(f.lastModified()), DirFileUtils.getFileAttribString(f), getMode(f), f.getParent());
        }
    }

    // Unix mode in octal, e.g. "644"; "" where the file system has none
    private static String getMode(File f) {
        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
            int mode = 0;
            for (PosixFilePermission p : perms) {
                // Permission ordinals run from OWNER_READ (0) to OTHERS_EXECUTE (8), so ordinal n
                // sets bit 8-n. rw-r--r-- gives 256+128+32+4 = 420, printed as "644".
                mode |= 1 << (8 - p.ordinal());
            }
            return Integer.toOctalString(mode);
        } catch (IOException | UnsupportedOperationException e) {
            return "";
        }
    }
}
