// Stand-in for the application event listeners: no application events are fired, so a listener added is not kept.
package coldfusion.runtime;

public class EventListeners {
    public static void addApplicationEventListener(Object listener) {
    }
}
