package coldfusion.server.felix;

/**
 * One dependency of a catalogue entry: a package ("package") or a library jar ("jar").
 */
public class DependentBundle {
    private final String name;
    private final String version;
    /**
     * "package" entries are followed and installed; "jar" entries only name library jars. A
     * missing type reads as "package".
     */
    private final String type;

    public DependentBundle(String name, String version, String type) {
        this.name = name;
        this.version = version;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }
}
