// Stand-in for the CFML boolean value type (YES/NO).
package coldfusion.runtime;

public class CFBoolean {
    private final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "YES" : "NO";
    }
}
