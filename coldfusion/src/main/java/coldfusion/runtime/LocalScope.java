package coldfusion.runtime;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * A request scope (URL, FORM, ...): case-insensitive names, and the set of names that the request itself filled.
 */
public class LocalScope {

    protected Struct table = new Struct();

    /**
     * Names compare case-insensitively, matching the keys of table.
     */
    private Set<String> filledKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public void put(String key, Object value) {
        table.put(key, value);
    }

    public Object get(String key) {
        return table.get(key);
    }

    public Iterator keys() {
        return table.keySet().iterator();
    }

    /**
     * True only for names passed to addFilledKeys, not for every key that was put.
     */
    public boolean isFilled(String key) {
        return filledKeys.contains(key);
    }

    public void addFilledKeys(Set<String> keys) {
        filledKeys.addAll(keys);
    }

    /**
     * Both are cleared, so a reused scope forgets what the last request filled.
     */
    public void clear() {
        table.clear();
        filledKeys.clear();
    }
}
