// Stand-in for the licence service: it always refuses (not enterprise, not developer, no usage checks) and reads nothing.
package coldfusion.license;

import coldfusion.server.LicenseService;

import java.io.File;

public class LicenseServiceImpl implements LicenseService {
    public LicenseServiceImpl(File licenseFile) {
    }

    public boolean isCheckUsage() {
        return false;
    }

    public boolean isEnterprise() {
        return false;
    }

    public boolean isDeveloper() {
        return false;
    }
}
