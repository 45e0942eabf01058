package coldfusion.server;

/**
 * Marker type for the "PDFG" slot, separate from the "PDF" slot.
 */
public interface PDFGService extends Service {
}
