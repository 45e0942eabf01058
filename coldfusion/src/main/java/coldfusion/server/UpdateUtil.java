/*
 * Scans <root>/hf-updates for update folders, turns their names into numeric levels and returns
 * those levels in ascending order.
 */
package coldfusion.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installed core updates: one folder per update under <root>/hf-updates, named hf-<year>-<level>[-<build>],
 * e.g. hf-2025-00001.
 */
public class UpdateUtil {
    /**
     * The year part is ignored and 0* drops leading zeros: hf-2025-00012-b3 gives 12, and
     * hf-2025-00000 gives 0 because \d+ still needs one digit.
     */
    private static final Pattern UPDATE_FOLDER = Pattern.compile("hf-\\d+-0*(\\d+)(-.*)?");

    public static List<Integer> getInstalledUpdateLevelsInAscOrder(String cfRoot) {
        List<Integer> levels = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which yields an empty list;
        // only directories are considered.
        File[] folders = new File(cfRoot, "hf-updates").listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                int level = getUpdateLevel(folder.getName());
                // -1 marks a name that does not match; equal levels from different years are all
                // kept.
                if (level >= 0) {
                    levels.add(level);
                }
            }
        }
        Collections.sort(levels);
        return levels;
    }

    public static File getUpdateFolder(String cfRoot, String name) {
        return new File(new File(cfRoot, "hf-updates"), name);
    }

    public static int getUpdateLevel(String folderName) {
        Matcher m = UPDATE_FOLDER.matcher(folderName);
        // A level too long for an int makes parseInt throw NumberFormatException.
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }
}
