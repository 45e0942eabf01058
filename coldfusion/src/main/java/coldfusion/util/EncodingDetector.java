package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Picks the charset to read a stream with: the one asked for, else the one of its byte order mark, else the default.
 * A mark of the charset asked for is skipped, as BOMReader does.
 */
public class EncodingDetector {

    public InputStreamReader getReader(InputStream in, String defaultCharset, String encoding) throws IOException {
        // An existing BufferedInputStream is reused so bytes it has already buffered are not lost.
        BufferedInputStream bin = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
        // A null or empty encoding counts as not given; the mark then decides, and defaultCharset
        // is used only without one.
        boolean given = encoding != null && !encoding.isEmpty();
        return BOMReader.getReader(bin, given ? encoding : defaultCharset, !given);
    }
}
