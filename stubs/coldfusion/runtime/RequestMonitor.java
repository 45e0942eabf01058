// Stand-in for the request monitor (request time limits): no request ever times out.
package coldfusion.runtime;

public class RequestMonitor {

    public static boolean isRequestTimedOut() {
        return false;
    }
}
