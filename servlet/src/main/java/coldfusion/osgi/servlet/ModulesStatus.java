/*
 * Plain mutable holder with no checks or locking: each setter replaces its field and each getter
 * returns it as is, so the log map is the same object the caller passed in. All fields stay null
 * or 0 until set, except successfullyInstalledModules.
 */
package coldfusion.osgi.servlet;

import java.util.Map;

/**
 * Progress and outcome of one package install run, polled by id through ModulesServlet.getInstallAllStatus.
 */
public class ModulesStatus {
    private Map<String, String> log;
    private String errors;
    private String info;
    private float complete;
    /**
     * Starts as "" rather than null, so it can be read before anything is installed; after a run
     * it holds a comma-joined list in which a dependency comes before the package that needs it,
     * such as "image,pdf".
     */
    private String successfullyInstalledModules = "";

    public Map<String, String> getLog() {
        return log;
    }

    public void setLog(Map<String, String> log) {
        this.log = log;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public float getComplete() {
        return complete;
    }

    public void setComplete(float complete) {
        this.complete = complete;
    }

    public String getSuccessfullyInstalledModules() {
        return successfullyInstalledModules;
    }

    public void setSuccessfullyInstalledModules(String successfullyInstalledModules) {
        this.successfullyInstalledModules = successfullyInstalledModules;
    }
}
