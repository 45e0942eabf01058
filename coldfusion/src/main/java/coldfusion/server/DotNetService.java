/*
 * Service that hands out a ProxyFactory through getDotNetProxyFactory.
 */
package coldfusion.server;

import coldfusion.runtime.ProxyFactory;

public interface DotNetService extends Service {
    ProxyFactory getDotNetProxyFactory();
}
