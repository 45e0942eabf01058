/*
 * An empty interface: no methods, usable only as a type.
 */
package coldfusion.osgi.services;

public interface GraphQLClientService {
}
