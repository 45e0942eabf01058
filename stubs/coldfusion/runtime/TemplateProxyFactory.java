// Stand-in for the CFC loader: finds the component registered under the file's name (see TemplateProxy).
package coldfusion.runtime;

import java.io.File;

public class TemplateProxyFactory {

    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
        TemplateProxy tp = TemplateProxy.lookup(file.getName());
        if (tp == null) {
            throw new NeoException("Could not find the ColdFusion component or interface " + file.getPath() + ".");
        }
        return tp;
    }
}
