// Stand-in for the application event listeners: it only keeps the listeners added.
package coldfusion.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventListeners {
    private static final List<Object> listeners = new CopyOnWriteArrayList<>();

    public static void addApplicationEventListener(Object listener) {
        listeners.add(listener);
    }
}
