// Stand-in for the CFML proxy of a Java object (createObject("java", ...)): it just holds the object.
package coldfusion.runtime.java;

public class JavaProxy {
    private final Object object;

    public JavaProxy(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
