// Stand-in for the client-variable storage: a plain no-op service.
package coldfusion.runtime;

import java.io.File;

public class ClientScopeServiceImpl implements ClientScopeService {
    public ClientScopeServiceImpl(File config) {
    }
}
