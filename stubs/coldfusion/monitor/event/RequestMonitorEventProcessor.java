// Stand-in for the server monitor's request events: the monitor is not part of the server core, the name is dropped.
package coldfusion.monitor.event;

public class RequestMonitorEventProcessor {

    public static void setRequestFunctionName(String name) {
    }
}
