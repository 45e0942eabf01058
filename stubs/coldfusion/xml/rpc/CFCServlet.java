// Stand-in for the web-services servlet: no instance exists, so the server never hands it Axis servlets.
package coldfusion.xml.rpc;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;

public class CFCServlet extends HttpServlet {
    public Servlet cfAxisServlet;
    public Servlet cfAxis2Servlet;

    public static CFCServlet getCFCServlet() {
        return null;
    }
}
