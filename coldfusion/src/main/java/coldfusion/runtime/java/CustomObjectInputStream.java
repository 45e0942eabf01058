package coldfusion.runtime.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects, finding their classes through the thread's context class loader as well
 * (classes of the application). The JVM-wide deserialization filter applies as to any ObjectInputStream.
 */
public class CustomObjectInputStream extends ObjectInputStream {

    public CustomObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The context loader is tried first so that classes visible only to the application
        // resolve.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // false means naming a class in the stream does not run its static initializers.
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // fall back to the default lookup
            }
        }
        // The default lookup also covers primitive type names and threads that have no context
        // loader.
        return super.resolveClass(desc);
    }
}
