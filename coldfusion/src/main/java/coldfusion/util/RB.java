/*
 * Loads the message table once, when the class is initialised, and formats an entry each time one
 * is looked up.
 */
package coldfusion.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The server's messages, all in coldfusion/messages.properties, looked up by key alone.
 */
public class RB {
    private static final Properties messages = new Properties();

    static {
        // If the resource is missing, the table stays empty instead of failing, and every lookup
        // then returns its key.
        try (InputStream in = RB.class.getResourceAsStream("/coldfusion/messages.properties")) {
            if (in != null) {
                // The reader is UTF-8 because Properties.load with a raw InputStream would assume
                // ISO-8859-1.
                messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("coldfusion/messages.properties could not be read: " + e);
        }
    }

    public static String getString(Object classOrInstance, String key, Object... args) {
        String text = messages.getProperty(key);
        if (text == null) {
            return key;
        }
        // MessageFormat fills {0}, {1} and so on from args. For example, the text Init of {0}
        // failed: {1} with args mail and x gives Init of mail failed: x.
        return MessageFormat.format(text, args);
    }
}
