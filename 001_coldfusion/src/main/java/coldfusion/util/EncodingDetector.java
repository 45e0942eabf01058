package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Picks the charset to read a stream with: the one asked for, else the one of its byte order mark, else the default.
 */
public class EncodingDetector {

    public InputStreamReader getReader(InputStream in, String defaultCharset, String encoding) throws IOException {
        if (encoding != null && !encoding.isEmpty()) {
            return new InputStreamReader(in, encoding);
        }
        BufferedInputStream bin = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
        String bomCharset = BOMReader.readBom(bin);
        return new InputStreamReader(bin, bomCharset != null ? bomCharset : defaultCharset);
    }
}
