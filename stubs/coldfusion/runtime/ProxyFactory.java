// Stand-in for the CORBA and .NET proxy factories: there are no proxies, so a factory registered is not kept.
package coldfusion.runtime;

public class ProxyFactory {
    public static void registerFactory(String name, ProxyFactory factory) {
    }
}
