package coldfusion.tagext.io;

import coldfusion.runtime.OleDateTime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The listInfo="query" result of a directory listing: one row per entry, with the columns below.
 */
public class FileListTable {
    public static final String[] COLUMNS = {"name", "size", "type", "dateLastModified", "attributes", "mode", "directory"};

    public final String directory;
    public final boolean recurse;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public FileListTable(String directory, boolean recurse) {
        this.directory = directory;
        this.recurse = recurse;
    }

    /**
     * Adds a row per file (after clearing the table unless append); fileType 0 all, 1 directories, 2 files.
     */
    public void populate(File[] files, boolean append, int fileType) {
        if (!append) {
            rows.clear();
        }
        for (File f : files) {
            boolean dir = f.isDirectory();
            if ((fileType == 1 && !dir) || (fileType == 2 && dir)) {
                continue;
            }
            rows.add(new Object[] {f.getName(), dir ? 0L : f.length(), dir ? "Dir" : "File",
                    new OleDateTime(f.lastModified()), DirFileUtils.getFileAttribString(f), getMode(f), f.getParent()});
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getField(int row, String column) {
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equalsIgnoreCase(column)) {
                return rows.get(row)[i];
            }
        }
        throw new IllegalArgumentException("No column " + column);
    }

    // Unix mode in octal, e.g. "644"; "" where the file system has none
    private static String getMode(File f) {
        try {
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
            int mode = 0;
            for (PosixFilePermission p : perms) {
                mode |= 1 << (8 - p.ordinal());
            }
            return Integer.toOctalString(mode);
        } catch (IOException | UnsupportedOperationException e) {
            return "";
        }
    }
}
