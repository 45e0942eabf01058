/*
 * An empty interface, usable only as a type to implement.
 */
package coldfusion.osgi.services;

public interface StorageService {
}
