// Stand-in for the Lambda in-memory output stream: bytes are kept in memory (used on Lambda only).
package coldfusion.serverless;

import java.io.ByteArrayOutputStream;

public class InMemoryOutputStream extends ByteArrayOutputStream {
    public InMemoryOutputStream(InMemoryFile file) {
    }
}
