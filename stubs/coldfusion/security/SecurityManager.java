// Stand-in for the security subsystem (sandboxes, passwords, roles): start, stop and the secure profile do nothing;
// the cross-site protection is the real one of SecurityService.
package coldfusion.security;

import coldfusion.server.SecurityService;
import coldfusion.server.j2ee.SecurityHelper;

import jakarta.servlet.ServletContext;

import java.io.File;

public class SecurityManager implements SecurityService {
    public SecurityManager(File config, File passwords, File roles, String rootDir, SecurityHelper helper, ServletContext context) {
    }

    public void loadSecureProfileHelper() {
    }
}
