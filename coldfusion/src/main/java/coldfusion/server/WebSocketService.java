/*
 * Adds a start overload taking a ServletContext beside Service's no-argument start.
 */
package coldfusion.server;

import jakarta.servlet.ServletContext;

public interface WebSocketService extends Service {
    void start(ServletContext context);
}
