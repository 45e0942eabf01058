/*
 * Marker type for the "MailSpool" slot; only Service's lifecycle.
 */
package coldfusion.server;

public interface MailSpoolService extends Service {
}
