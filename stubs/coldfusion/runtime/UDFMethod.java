// Stand-in for a compiled CFML function: its metadata and a Java body that computes the result from the named arguments.
package coldfusion.runtime;

import java.util.Map;
import java.util.function.Function;

public class UDFMethod {
    private final Struct metadata = new Struct();
    private final Function<Map, Object> body;

    /** params: "name" or "name:type", in declaration order. */
    public UDFMethod(String name, Function<Map, Object> body, String... params) {
        this.body = body;
        Object[] parameters = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            String[] p = params[i].split(":");
            Struct param = new Struct();
            param.put("NAME", p[0]);
            param.put("TYPE", (p.length > 1) ? p[1] : "any");
            parameters[i] = param;
        }
        metadata.put("NAME", name);
        metadata.put("PARAMETERS", parameters);
    }

    /** NAME, PARAMETERS, and what the function declares: returnFormat, secureJSON, verifyClient, access... */
    public Object getMetadata() {
        return metadata;
    }

    public Object invoke(Map namedArgs) {
        return body.apply(namedArgs);
    }

    public Object invoke(Object[] args) {
        Object[] parameters = (Object[]) metadata.get("PARAMETERS");
        Struct named = new Struct();
        for (int i = 0; i < args.length && i < parameters.length; i++) {
            named.put((String) ((Map) parameters[i]).get("NAME"), args[i]);
        }
        return invoke(named);
    }
}
