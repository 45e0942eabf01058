// Stand-in for the Java compiler of the JSP layer: the class path is the server's own.
package coldfusion.jsp;

import jakarta.servlet.ServletContext;

public class JavaCompiler {
    public static String createClasspath(ServletContext context) {
        return "";
    }

    public String getClasspath() {
        return System.getProperty("java.class.path", "");
    }
}
