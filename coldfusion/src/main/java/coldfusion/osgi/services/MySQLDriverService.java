/*
 * Declares no methods, so it is usable only as a type.
 */
package coldfusion.osgi.services;

public interface MySQLDriverService {
}
