package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads text, handling a byte order mark (UTF-8, UTF-16, UTF-32). With detectBom the mark decides the charset;
 * otherwise the given charset is used, and a mark of that same charset is skipped.
 */
public class BOMReader extends Reader {
    private final Reader reader;

    /**
     * Wrapping in a BufferedInputStream gives the mark and reset that readBom needs.
     */
    public BOMReader(InputStream in, String charset, boolean detectBom) throws IOException {
        reader = getReader(new BufferedInputStream(in), charset, detectBom);
    }

    static InputStreamReader getReader(BufferedInputStream bin, String charset, boolean detectBom) throws IOException {
        // readBom leaves its mark at byte 0, so the reset below returns to the very start.
        String bomCharset = readBom(bin);
        String cs = charset;
        // Charset.forName resolves aliases, so "utf8" and "UTF-8" count as the same charset and
        // that mark is skipped.
        if (bomCharset != null && !detectBom && !Charset.forName(bomCharset).equals(Charset.forName(charset))) {
            bin.reset(); // the mark belongs to another charset: it is content
        } else if (bomCharset != null) {
            cs = bomCharset;
        }
        return new InputStreamReader(bin, cs);
    }

    /**
     * Reads a byte order mark at the start of the stream and returns its charset, or null (then nothing is consumed).
     * Leaves a mark at the start so that reset() goes back there.
     */
    static String readBom(BufferedInputStream in) throws IOException {
        in.mark(4);
        byte[] b = new byte[4];
        int n = in.readNBytes(b, 0, 4);
        // Missing bytes become -1, which equals no mark byte, so streams shorter than a mark never
        // match.
        int b0 = n > 0 ? b[0] & 0xFF : -1, b1 = n > 1 ? b[1] & 0xFF : -1, b2 = n > 2 ? b[2] & 0xFF : -1, b3 = n > 3 ? b[3] & 0xFF : -1;
        String cs = null;
        int len = 0;
        // The UTF-32 marks are checked first because the UTF-32LE mark begins with the UTF-16LE
        // mark FF FE.
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
            cs = "UTF-32BE";
            len = 4;
        } else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
            cs = "UTF-32LE";
            len = 4;
        } else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
            cs = "UTF-8";
            len = 3;
        } else if (b0 == 0xFE && b1 == 0xFF) {
            cs = "UTF-16BE";
            len = 2;
        } else if (b0 == 0xFF && b1 == 0xFE) {
            cs = "UTF-16LE";
            len = 2;
        }
        // Back to byte 0, then past the mark only; with no mark len is 0 and nothing is consumed.
        in.reset();
        in.skip(len);
        return cs;
    }

    public int read(char[] buf, int off, int len) throws IOException {
        return reader.read(buf, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
