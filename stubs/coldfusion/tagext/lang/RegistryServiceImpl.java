// Stand-in for the Windows registry service (cfregistry): a plain no-op service.
package coldfusion.tagext.lang;

import coldfusion.server.RegistryService;

import java.io.File;

public class RegistryServiceImpl implements RegistryService {
    public RegistryServiceImpl(File registryDir, File config) {
    }
}
