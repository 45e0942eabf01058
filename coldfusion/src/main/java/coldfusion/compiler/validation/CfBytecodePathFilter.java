/*
 * Decides whether bytecode may be executed from a given file path, using the path-matching
 * machinery inherited from AbstractCfPathValidator. The default allowed set is built once from the
 * WEB-INF and CFIDE locations. The configured filter stored under the bytecode execution key is
 * loaded and compiled into filter functions on the first validation, and reused after that.
 */
package coldfusion.compiler.validation;

import coldfusion.security.AbstractCfPathValidator;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class CfBytecodePathFilter extends AbstractCfPathValidator {
	private String defaultAllowedPaths = "";
	private List<Function<String, Status>> filters = new ArrayList<>();
	private String pathFilterInputs = "";

    public static final String BLOCKED_BYTECODE_EXECUTION_PATHS = "bytecodeexecutionpaths";

    @Override
    public String getDefaultAllowedPaths() {
        // Built once and then cached. The CFIDE path is added in both letter cases because
        // String.replace only changes exact-case matches.
        if (defaultAllowedPaths.isEmpty()) {
            String webinf = ServiceFactory.getRuntimeService().getWEBINF();
            String cfide = ServiceFactory.getRuntimeService().getCFIDE();
            String cfideLowercase = cfide.replace("CFIDE", "cfide");
            String cfideUppercase = cfide.replace("cfide", "CFIDE");
            // Each entry is a normalized directory followed by the separator and "**", and entries
            // are joined with ";".
            defaultAllowedPaths = Paths.get(cfideUppercase).normalize() + File.separator + "**;" + Paths.get(webinf).normalize() + File.separator + "**;" + Paths.get(cfideLowercase).normalize() + File.separator + "**;";        
        }
        return defaultAllowedPaths;
    }

    @Override
    public boolean validatePath(String filePath, boolean logOnFailure) {
        if (pathFilterInputs.isEmpty()) {
            // The appended ";" keeps this field non-empty after the first load, even when the
            // configured filter is empty, so the load is not repeated.
            pathFilterInputs = loadPathFilter(BLOCKED_BYTECODE_EXECUTION_PATHS) + ";";
        }
        if (filters.isEmpty()) {
            // Rebuilt on each call for as long as createFilters returns an empty list.
            filters = createFilters(pathFilterInputs);
        }
        Status status = checkInput(filePath, filters);
        onValidationComplete(status, filePath, BLOCKED_BYTECODE_EXECUTION_PATHS, logOnFailure);
        // Every status other than ALLOWED is reported as a rejection.
        return status == Status.ALLOWED;
    }
}
