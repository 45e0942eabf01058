/*
 * HashMap with Object keys and values, adding no behaviour of its own.
 */
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap<Object, Object> {
}
