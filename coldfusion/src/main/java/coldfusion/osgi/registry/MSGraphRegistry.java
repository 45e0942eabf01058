/*
 * Declares no methods, so it serves only as a type.
 */
package coldfusion.osgi.registry;

public interface MSGraphRegistry {
}
