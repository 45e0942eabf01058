// Stand-in for the .NET integration: a no-op service whose proxy factory creates nothing.
package coldfusion.runtime.dotnet;

import coldfusion.runtime.ProxyFactory;
import coldfusion.server.DotNetService;

import java.io.File;

public class DotNetServiceImpl implements DotNetService {
    public DotNetServiceImpl(File config) {
    }

    public ProxyFactory getDotNetProxyFactory() {
        return new ProxyFactory();
    }
}
