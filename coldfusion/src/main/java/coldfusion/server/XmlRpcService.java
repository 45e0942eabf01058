package coldfusion.server;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;

/**
 * Service that takes a class path and builds two Servlets, each from a ServletConfig.
 */
public interface XmlRpcService extends Service {
    void setClassPath(String classPath);

    Servlet initCFAxisServlet(ServletConfig config);

    Servlet initCFAxis2Servlet(ServletConfig config);
}
