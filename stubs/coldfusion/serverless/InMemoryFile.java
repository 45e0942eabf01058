// Stand-in for the Lambda in-memory config file: a File named after the config file (used on Lambda only).
package coldfusion.serverless;

import java.io.File;

public class InMemoryFile extends File {
    public InMemoryFile(String name, File source) {
        super(source.getPath());
    }
}
