/*
 * Service answering three edition and usage questions as plain booleans.
 */
package coldfusion.server;

public interface LicenseService extends Service {
    boolean isCheckUsage();

    boolean isEnterprise();

    boolean isDeveloper();
}
