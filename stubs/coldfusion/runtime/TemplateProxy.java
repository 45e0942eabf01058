// Stand-in for the CFC runtime (CFML compiler and component instances): a component is a set of Java-coded
// UDFMethods, registered under its file name (e.g. "Calc.cfc"), which TemplateProxyFactory.resolveFile finds.
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.Map;

public class TemplateProxy {
    private static final Struct components = new Struct();

    private final Struct metadata = new Struct();
    private final Struct methods = new Struct();
    private final boolean isInterface;

    public TemplateProxy(String name, boolean isInterface) {
        metadata.put("name", name);
        this.isInterface = isInterface;
    }

    public static synchronized void register(String fileName, TemplateProxy component) {
        components.put(fileName, component);
    }

    static synchronized TemplateProxy lookup(String fileName) {
        return (TemplateProxy) components.get(fileName);
    }

    public TemplateProxy add(UDFMethod method) {
        methods.put((String) ((Map) method.getMetadata()).get("NAME"), method);
        return this;
    }

    public CfJspPage setupScopesForReport(NeoPageContext pageContext, FusionContext context, boolean b) {
        return new CfJspPage(pageContext);
    }

    public Object invoke(String method, Object[] args, NeoPageContext pageContext) throws Throwable {
        return find(method).invoke(args);
    }

    public Object invoke(String method, Map args, NeoPageContext pageContext) throws Throwable {
        return find(method).invoke(args);
    }

    public Object getMetadata() {
        return metadata;
    }

    public boolean isInterface() {
        return isInterface;
    }

    public void verifyInterfacesImpl(NeoPageContext pageContext) {
    }

    public UDFMethod resolveMethod(String name, boolean b) {
        return (UDFMethod) methods.get(name);
    }

    private UDFMethod find(String name) {
        UDFMethod m = resolveMethod(name, false);
        if (m == null) {
            throw new NeoException("The method " + name + " was not found in component " + metadata.get("name") + ".");
        }
        return m;
    }
}
