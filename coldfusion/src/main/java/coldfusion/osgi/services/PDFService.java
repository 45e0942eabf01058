/*
 * Declares no methods, so it serves only as a type.
 */
package coldfusion.osgi.services;

public interface PDFService {
}
