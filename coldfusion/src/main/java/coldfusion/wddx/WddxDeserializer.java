/*
 * Parses a WDDX packet with a DOM parser that rejects DOCTYPE declarations. It finds the first
 * element inside data and converts it recursively: read switches on the tag name and calls itself
 * for each array item and struct variable. A struct's type attribute is checked against an
 * allow-list before any class is loaded. The first and next helpers step over text, whitespace and
 * comment nodes, so indentation between elements does not matter. Any malformed part throws, and
 * the exception ends the whole deserialize call.
 */
package coldfusion.wddx;

import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a WDDX 1.0 packet: string, number, boolean, dateTime, null, array (a Vector) and struct (a Struct, or the
 * class named in its type attribute when it is one of STRUCT_TYPES, e.g. coldfusion.server.ConfigMap).
 */
public class WddxDeserializer {

    // the classes a struct's type attribute may name; any other is refused
    private static final Set<String> STRUCT_TYPES = Set.of(Struct.class.getName(), ConfigMap.class.getName());

    /**
     * Groups 1 to 6 are year, month, day, hour, minute and second. Group 7 is the zone sign, and
     * groups 8 and 9 are its hours and minutes; the three are either all present or all absent.
     */
    private static final Pattern DATE = Pattern.compile("(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+)(?:([+-])(\\d+):(\\d+))?");

    public Object deserialize(InputSource source) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Refusing DOCTYPE rules out entity declarations and external entities. parse throws on
        // any packet that contains one.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element packet = f.newDocumentBuilder().parse(source).getDocumentElement();
        if (!packet.getTagName().equals("wddxPacket")) {
            throw new IllegalArgumentException("Not a WDDX packet: <" + packet.getTagName() + ">");
        }
        Element data = child(packet, "data");
        // A missing data element or an empty one yields null, the same as a null value.
        Element value = (data == null) ? null : first(data);
        return (value == null) ? null : read(value);
    }

    private Object read(Element e) throws Exception {
        String tag = e.getTagName();
        switch (tag) {
            case "null":
                return null;
            case "string":
                return text(e);
            case "number":
                // Every number comes back as a Double, so 3 reads as 3.0. Text that is not numeric
                // throws NumberFormatException.
                return Double.valueOf(e.getTextContent().trim());
            case "boolean":
                // getAttribute returns an empty string for a missing attribute. Boolean.valueOf is
                // true only for true in any letter case, so a missing or other value reads as
                // false.
                return Boolean.valueOf(e.getAttribute("value"));
            case "dateTime":
                return parseDate(e.getTextContent().trim());
            case "array":
                Vector<Object> list = new Vector<Object>();
                for (Element item = first(e); item != null; item = next(item)) {
                    list.add(read(item));
                }
                return list;
            case "struct":
                // An absent type attribute arrives here as an empty string, which newMap turns
                // into a plain Struct.
                Map map = newMap(e.getAttribute("type"));
                for (Element var = first(e); var != null; var = next(var)) {
                    // Each var holds one value element, and an empty var maps its name to null. A
                    // duplicate name keeps the last value read.
                    Element v = first(var);
                    map.put(var.getAttribute("name"), (v == null) ? null : read(v));
                }
                return map;
            default:
                throw new IllegalArgumentException("Unsupported WDDX element <" + tag + ">");
        }
    }

    // yyyy-m-dThh:mm:ss with an optional zone such as -7:0 or +05:30
    private static Date parseDate(String s) {
        Matcher m = DATE.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad WDDX dateTime " + s);
        }
        Calendar c = Calendar.getInstance();
        // Without a zone, the calendar keeps the JVM default zone. With -7:0, minutes is 420 and
        // is negated, giving an offset of -25,200,000 ms.
        if (m.group(7) != null) {
            int minutes = Integer.parseInt(m.group(8)) * 60 + Integer.parseInt(m.group(9));
            c.setTimeZone(new SimpleTimeZone((m.group(7).equals("-") ? -minutes : minutes) * 60000, "WDDX"));
        }
        // clear zeroes every field, milliseconds included, but keeps the zone set above.
        c.clear();
        // WDDX months start at 1 and Calendar months at 0, so 3 becomes 2, which is March.
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        return c.getTime();
    }

    private static Map newMap(String type) throws Exception {
        if (type.length() == 0) {
            return new Struct();
        }
        if (!STRUCT_TYPES.contains(type)) {
            throw new IllegalArgumentException("WDDX struct type " + type + " is not allowed");
        }
        // Passing false loads the class without running its static initialisers. The allow-list
        // check has already passed at this point.
        Class<?> c = Class.forName(type, false, WddxDeserializer.class.getClassLoader());
        // The class needs an accessible no-argument constructor. Reflection exceptions propagate
        // out of deserialize.
        return (Map) c.getDeclaredConstructor().newInstance();
    }

    // string content: text, with <char code='0d'/> for control characters
    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("char")) {
                // The code is hex: 0d parses to 13, a carriage return.
                sb.append((char) Integer.parseInt(((Element) n).getAttribute("code"), 16));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    private static Element child(Element e, String tag) {
        for (Element c = first(e); c != null; c = next(c)) {
            if (c.getTagName().equals(tag)) {
                return c;
            }
        }
        return null;
    }

    private static Element first(Element e) {
        Node n = e.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
