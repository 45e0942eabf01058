// Stand-in for the J2EE security glue: it holds nothing.
package coldfusion.server.j2ee;

import coldfusion.server.CFService;

public class SecurityHelper {
    public SecurityHelper(CFService service, boolean isJRun) {
    }
}
