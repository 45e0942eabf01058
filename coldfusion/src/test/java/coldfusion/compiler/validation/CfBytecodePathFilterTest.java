/*
 * Checks which paths the bytecode path filter accepts, first with no path filter file and then
 * with one that lists bytecodeexecutionpaths. Each filter is built only after the file has been
 * written or deleted, so a filter reflects the file as it stood when it was constructed. The
 * default allowances under the web root keep passing once the file's patterns are added.
 */
package coldfusion.compiler.validation;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.AbstractCfPathValidator;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Which folders may run compiled CFML (defaults, then lib/pathfilter.json). */
class CfBytecodePathFilterTest {

    @Test
    void defaultsThenPathFilterJson(@TempDir Path root) throws Exception {
        // The default checks run against root/wwwroot, so the server root and runtime service
        // point at the temp folder before any filter is built.
        CFService._path = root + File.separator;
        ServiceFactory.setRuntimeService(new RuntimeServiceImpl(root.toString()));
        File json = new File(AbstractCfPathValidator.PATH_FILTER_FILE);
        json.getParentFile().mkdirs();
        // With no file left from an earlier run, only the defaults apply.
        Files.deleteIfExists(json.toPath());
        String www = root + "/wwwroot";

        CfBytecodePathFilter defaults = new CfBytecodePathFilter();
        assertTrue(defaults.validatePath(www + "/CFIDE/administrator/index.cfm", false));
        // "cfide/x/../y.cfm" normalises to cfide/y.cfm, and the lower-case folder name is still
        // accepted.
        assertTrue(defaults.validatePath(www + "/cfide/x/../y.cfm", false));
        assertTrue(defaults.validatePath(www + "/WEB-INF/cfclasses/a.class", false));
        assertFalse(defaults.validatePath(www + "/app/index.cfm", false));
        // "CFIDE/../app" resolves to wwwroot/app, which is outside the allowed folders, so the
        // leading CFIDE does not let it through.
        assertFalse(defaults.validatePath(www + "/CFIDE/../app/index.cfm", false));

        // Patterns are separated by semicolons with surrounding spaces; a leading "!" excludes,
        // "**" spans any depth and "*" matches within one folder.
        Files.writeString(json.toPath(), "{\"bytecodeexecutionpaths\": \"!/srv/app/secret/** ; /srv/app/**; /opt/*.cfm\"}");
        CfBytecodePathFilter filter = new CfBytecodePathFilter();
        assertTrue(filter.validatePath("/srv/app/a/b/index.cfm", true));
        assertFalse(filter.validatePath("/srv/app/secret/key.cfm", true));
        assertTrue(filter.validatePath("/opt/one.cfm", false));
        assertFalse(filter.validatePath("/opt/sub/one.cfm", false));
        // The defaults still apply after the file adds its own patterns.
        assertTrue(filter.validatePath(www + "/CFIDE/main.cfm", false));
        assertFalse(filter.validatePath("/tmp/x.cfm", false));

        // A file with no bytecodeexecutionpaths key adds nothing, so /srv/a.cfm is refused.
        Files.writeString(json.toPath(), "{\"other\": \"/srv/**\"}");
        assertFalse(new CfBytecodePathFilter().validatePath("/srv/a.cfm", false));
    }
}
