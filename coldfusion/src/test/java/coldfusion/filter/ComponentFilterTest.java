/*
 * Drives ComponentFilter.invoke end to end against in-memory components and a proxied request from
 * Http. The components are registered once in TemplateProxy, and each call builds a new Http and
 * FusionContext, so tests share only the registry and the static services. Requests put arguments
 * in the query string, a form body or argumentCollection in JSON or WDDX. The tests then read the
 * serialised output, the redirect or the exception thrown, and the report test also starts the
 * OSGi container that the .cfr path needs.
 */
package coldfusion.filter;

import coldfusion.runtime.Array;
import coldfusion.runtime.MalformedReportException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.CFService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;
import coldfusion.sql.QueryTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Remote component calls through ComponentFilter.invoke. */
class ComponentFilterTest {

    @BeforeAll
    static void components() {
        // The security service is replaced by a no-op lambda so that no security setup is needed
        // for these calls.
        ServiceFactory.setSecurityService(() -> { });
        // The secureJSON metadata flag makes the JSON result come back prefixed with "//", as
        // secureSum's test expects.
        UDFMethod secure = new UDFMethod("secureSum", a -> num(a.get("a")) + num(a.get("b")), "a", "b");
        ((Map) secure.getMetadata()).put("secureJSON", "yes");
        // Calc.cfc holds one method per output case, and "list:array" declares the list argument
        // as an array.
        TemplateProxy.register("Calc.cfc", new TemplateProxy("Calc", false)
                .add(new UDFMethod("add", a -> num(a.get("a")) + num(a.get("b")), "a", "b"))
                .add(new UDFMethod("people", a -> new QueryTable("id", "name").addRow(1, a.get("who"))))
                .add(new UDFMethod("info", a -> new Struct()))
                .add(new UDFMethod("count", a -> ((Array) a.get("list")).size(), "list:array"))
                .add(new UDFMethod("echo", a -> a.get("v"), "v"))
                .add(new UDFMethod("newYearsEve", a -> java.sql.Timestamp.valueOf("2023-12-31 23:59:58")))
                .add(secure));
        // Sales.cfr answers isClickable and so can be requested directly, while Hidden.cfr has no
        // methods and is refused.
        TemplateProxy.register("Sales.cfr", new TemplateProxy("Sales", false)
                .add(new UDFMethod("isClickable", a -> "yes"))
                .add(new UDFMethod("report", a -> "<h1>Sales " + a.get("region") + "</h1>", "region")));
        TemplateProxy.register("Hidden.cfr", new TemplateProxy("Hidden", false));
        // Shape.cfc is registered with the flag set to true, and a remote call to it throws
        // NeoException.
        TemplateProxy.register("Shape.cfc", new TemplateProxy("Shape", true));
    }

    /**
     * Both numbers and strings are parsed through their text form; a missing argument becomes
     * "null" and fails to parse.
     */
    static double num(Object o) {
        return Double.parseDouble(String.valueOf(o));
    }

    /**
     * Returns the Http so that callers can read the output, redirect, response type or attributes
     * after the filter has run.
     */
    static Http call(String method, String path, String query, String body) throws Throwable {
        Http h = new Http(method, path, query, body);
        new ComponentFilter().invoke(new FusionContext(h.request(), h.response()));
        return h;
    }

    static String get(String path, String query) throws Throwable {
        return call("GET", path, query, null).out.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void namedArgumentsAndArgumentCollection() throws Throwable {
        assertEquals("3", get("/Calc.cfc", "method=add&a=1&b=2&returnFormat=json"));
        // a=5 comes from argumentCollection and b=4 from the form body, so the sum is 9.
        assertEquals("9", call("POST", "/Calc.cfc", "method=add",
                "argumentCollection=" + enc("{\"a\":5}") + "&b=4&returnFormat=json").out.toString());
        String wddx = "<wddxPacket version='1.0'><header/><data><struct><var name='a'><number>2</number></var>"
                + "<var name='b'><number>5.5</number></var></struct></data></wddxPacket>";
        // Without returnFormat the result is WDDX, so 2 plus 5.5 comes back as a WDDX number 7.5.
        assertEquals("<wddxPacket version='1.0'><header/><data><number>7.5</number></data></wddxPacket>",
                get("/Calc.cfc", "method=add&argumentCollection=" + enc(wddx)));
        // The "//" prefix comes from secureSum's secureJSON metadata.
        assertEquals("//11", get("/Calc.cfc", "method=secureSum&a=5&b=6&returnFormat=json"));
        // A 20-digit integer is echoed with all its digits intact.
        assertEquals("12345678901234567890", get("/Calc.cfc",
                "method=echo&returnFormat=json&argumentCollection=" + enc("{\"v\":12345678901234567890}")));
        // A JSON string inside an array stays a string, with its inner quotes escaped, and is not
        // parsed as an object.
        assertEquals("[\"{\\\"id\\\":7}\"]", get("/Calc.cfc",
                "method=echo&returnFormat=json&argumentCollection=" + enc("{\"v\":[\"{\\\"id\\\":7}\"]}")));
        // A timestamp serialises in the "December, 31 2023 23:59:58" form.
        assertEquals("\"December, 31 2023 23:59:58\"", get("/Calc.cfc", "method=newYearsEve&returnFormat=json"));
        assertEquals("\"\"", get("/Calc.cfc", "method=echo&v=&returnFormat=json"));
    }

    @Test
    void queryFormats() throws Throwable {
        String q = "method=people&who=Ann&returnFormat=json";
        // The default JSON query form holds COLUMNS plus DATA as one array per row.
        assertEquals("{\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":[[1,\"Ann\"]]}", get("/Calc.cfc", q));
        // queryFormat=column adds ROWCOUNT and lists DATA per column.
        assertEquals("{\"ROWCOUNT\":1,\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":{\"ID\":[1],\"NAME\":[\"Ann\"]}}",
                get("/Calc.cfc", q + "&queryFormat=column"));
        // queryFormat=struct gives one object per row, keyed by upper-case column names.
        assertEquals("[{\"ID\":1,\"NAME\":\"Ann\"}]", get("/Calc.cfc", q + "&queryFormat=struct"));
        // With no returnFormat the query comes back as a WDDX recordset that keeps the lower-case
        // field names.
        assertEquals("<wddxPacket version='1.0'><header/><data><recordset rowCount='1' fieldNames='id,name'><field name='id'>"
                + "<number>1</number></field><field name='name'><string>Ann</string></field></recordset></data></wddxPacket>",
                get("/Calc.cfc", "method=people&who=Ann"));
        assertThrows(FilterUtils.InvalidQueryFormatException.class, () -> get("/Calc.cfc", q + "&queryFormat=list"));
    }

    @Test
    void refusedCalls() throws Throwable {
        // An argumentCollection key with a scope prefix, such as "session.user", is rejected, and
        // the exception names the scope.
        FilterUtils.InvalidArgumentCollectionException scope = assertThrows(FilterUtils.InvalidArgumentCollectionException.class,
                () -> get("/Calc.cfc", "method=add&argumentCollection=" + enc("{\"session.user\":1}")));
        assertEquals("session", scope.disabledScope);
        FilterUtils.InvalidReturnFormatException format = assertThrows(FilterUtils.InvalidReturnFormatException.class,
                () -> get("/Calc.cfc", "method=add&a=1&b=2&returnFormat=" + enc("<script>")));
        // The reported format is HTML-escaped, with the script tag already replaced by InvalidTag.
        assertEquals("&lt;InvalidTag&gt;", format.returnFormat);
        // A struct result can't be sent as plain text.
        assertThrows(FilterUtils.InvalidPlainReturnFormatTypeException.class, () -> get("/Calc.cfc", "method=info&returnFormat=plain"));
        assertThrows(NeoException.class, () -> get("/Shape.cfc", "method=area"));
    }

    @Test
    void ajaxCallGetsJsonArguments() throws Throwable {
        Http h = new Http("GET", "/Calc.cfc", "method=count&returnFormat=json&list=" + enc("[1,2,3]"), null);
        // With the ajax header, the array argument given as "[1,2,3]" arrives as an Array of three
        // elements.
        h.headers.put("X-Requested-With", "XMLHttpRequest");
        new ComponentFilter().invoke(new FusionContext(h.request(), h.response()));
        assertEquals("3", h.out.toString());
    }

    @Test
    void noMethodRedirectsToExplorer() throws Throwable {
        Http h = call("GET", "/Calc.cfc", null, null);
        assertEquals("http://127.0.0.1:8500/CFIDE/componentutils/cfcexplorer.cfc?method=getcfcinhtml&name=Calc&path=/Calc.cfc", h.redirect);
        assertNotNull(h.attributes.get("coldfusion.filter.BrowserDebugFilter.biscuit"));
    }

    @Test
    void reports(@TempDir File dir) throws Throwable {
        // the report engine is the installed report package, set up as the server start does
        File cf = new File(CFService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        // Builds a minimal server root: the exported packages list, a repository pointer and an
        // installed-packages file that names the report package.
        File root = new File(dir, "cfusion"), lib = new File(root, "lib");
        lib.mkdirs();
        Files.copy(new File(cf, "cf/cfusion/lib/exportpackages.txt").toPath(), new File(lib, "exportpackages.txt").toPath());
        Files.writeString(new File(lib, "cfpm.properties").toPath(), "repository=" + new File(cf, "cf/repository"));
        Files.writeString(new File(lib, "installedBundles.txt").toPath(), "packages=report:2025.0.0");
        CFService._path = root.getPath() + File.separator;
        FelixUtil.loadCFBundles(lib.getPath(), true);
        CFService.startFelixContainer(lib.getPath());
        // The flag is set as it would be during startup, before setupReportService deploys the
        // report bundle.
        CFService.loadingServicesAtStartup = true;
        try {
            CFService.setupReportService(null);
            // The report call renders the method output for the region argument and sets
            // text/html.
            Http h = call("GET", "/Sales.cfr", "region=North", null);
            assertEquals("<h1>Sales North</h1>", h.out.toString());
            assertEquals("text/html", h.responseType);
            // Hidden.cfr has no isClickable method, so direct access is denied.
            assertThrows(ComponentFilter.DirectReportAccessDenied.class, () -> get("/Hidden.cfr", null));
            // No component is registered for Missing.cfr, so the call fails as a malformed report.
            assertThrows(MalformedReportException.class, () -> get("/Missing.cfr", null));
        } finally {
            // Resets the static server state and waits up to 5000 ms for Felix to stop, so later
            // tests start without a running container.
            CFService.loadingServicesAtStartup = false;
            CFService.felix.stop();
            CFService.felix.waitForStop(5000);
            CFService.felix = null;
            CFService._path = null;
        }
    }
}
