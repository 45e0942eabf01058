/*
 * Keeps one Logger per name in a shared map and writes CSV-style lines: quoted level label, thread
 * name, date, time and message. Lines below INFO are dropped. Every write runs under the class
 * lock, and the static folder set by configure switches all loggers from stderr to files at once;
 * a line whose file cannot be opened goes to stderr instead.
 */
package coldfusion.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named log. Until LogService sets a log folder, lines go to stderr; after that they are
 * appended to &lt;logDir&gt;/&lt;fileName&gt;.log.
 */
public class Logger {
    public static final int DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4, FATAL = 5;
    /**
     * Indexed by the level constants 1 to 5; index 0 is never used.
     */
    private static final String[] LABELS = {"", "Debug", "Information", "Warning", "Error", "Fatal"};
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();
    private static File logDir;

    private final String fileName;

    private Logger(String fileName) {
        this.fileName = fileName;
    }

    public static Logger getLogger(String name, String fileName) {
        // The first call for a name fixes its file; a later call with the same name but another
        // file name gets the existing logger and keeps the first file.
        return loggers.computeIfAbsent(name, n -> new Logger(fileName));
    }

    public static boolean isLogger(String name) {
        return loggers.containsKey(name);
    }

    static synchronized void configure(File dir) {
        logDir = dir;
    }

    private File getLogFile() {
        File dir = logDir;
        return dir == null ? null : new File(dir, fileName + ".log");
    }

    public void debug(Object message) {
        log(DEBUG, message, null);
    }

    public void info(Object message) {
        log(INFO, message, null);
    }

    public void warn(Object message) {
        log(WARN, message, null);
    }

    public void error(Object message) {
        log(ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log(ERROR, message, t);
    }

    public void fatal(Object message) {
        log(FATAL, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log(FATAL, message, t);
    }

    private void log(int level, Object message, Throwable t) {
        // DEBUG is the only level below INFO, so debug calls write nothing.
        if (level < INFO) {
            return;
        }
        // A Throwable passed as the message also has its stack trace printed after the line.
        if (t == null && message instanceof Throwable) {
            t = (Throwable) message;
        }
        Date now = new Date();
        String line = "\"" + LABELS[level] + "\",\"" + Thread.currentThread().getName() + "\",\""
                + new SimpleDateFormat("MM/dd/yy").format(now) + "\",\"" + new SimpleDateFormat("HH:mm:ss").format(now)
                + "\",\"" + message + "\"";
        synchronized (Logger.class) {
            File file = getLogFile();
            if (file != null) {
                // The file is opened in append mode for each line and closed right after; an
                // IOException drops to the stderr path below.
                try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                    out.println(line);
                    if (t != null) {
                        t.printStackTrace(out);
                    }
                    return;
                } catch (IOException e) {
                    // fall through to stderr
                }
            }
            System.err.println(line);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
