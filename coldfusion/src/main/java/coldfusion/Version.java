package coldfusion;

import coldfusion.server.UpdateUtil;

import java.util.List;

/**
 * The core update level of a server: the highest update installed under <root>/hf-updates, "0" when none.
 */
public class Version {

    public static String getUpdateLevel(String cfRoot) {
        List<Integer> levels = UpdateUtil.getInstalledUpdateLevelsInAscOrder(cfRoot);
        // Levels come in ascending order, so the last one is the highest; an empty list gives "0".
        return levels.isEmpty() ? "0" : String.valueOf(levels.get(levels.size() - 1));
    }

    // the client (cfpm) reads the same folder as the server
    public static String getUpdateLevel(String cfRoot, boolean fromClient) {
        return getUpdateLevel(cfRoot);
    }
}
