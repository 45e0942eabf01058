// Stand-in for the file filter that calls a CFML function: the (stand-in) function gets the file's path and
// its result is taken as a CFML boolean.
package coldfusion.runtime;

import java.io.File;
import java.io.FileFilter;

public class UDFFileFilter implements FileFilter {
    private final UDFMethod udf;

    public UDFFileFilter(UDFMethod udf) {
        this.udf = udf;
    }

    public boolean accept(File f) {
        return Cast._boolean(udf.invoke(new Object[] {f.getAbsolutePath()}));
    }
}
