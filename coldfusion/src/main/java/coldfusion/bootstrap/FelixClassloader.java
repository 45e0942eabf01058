/*
 * Declares no methods, so it is usable only as a marker type.
 */
package coldfusion.bootstrap;

public interface FelixClassloader {
}
