// Stand-in for the CORBA and .NET proxy factories: factories are only kept by name.
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyFactory {
    private static final Map<String, ProxyFactory> factories = new ConcurrentHashMap<>();

    public static void registerFactory(String name, ProxyFactory factory) {
        if (factory != null) {
            factories.put(name, factory);
        }
    }
}
