package coldfusion.server;

/**
 * The debugging service (a module): records the time spent in each template.
 */
public interface DebuggingService extends Service {

    /**
     * Callers can skip debug work when this returns false for the given type.
     */
    boolean check(int debugType);

    /**
     * Reached through ServiceFactory.getDebuggingService, which returns null until a service is
     * set.
     */
    Debugger getDebugger();

    interface Debugger {
        void template(String path, long startTime, long endTime);
    }
}
