/*
 * Tests WDDX reading and writing. read wraps a data fragment in a packet and returns the
 * deserialized value, and roundTrip serializes a Struct, cuts out its data element and reads it
 * back. The checks cover escaped characters, null, typed structs, dates with offsets, and the
 * types that values come back as.
 */
package coldfusion.wddx;

import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The WDDX used by argumentCollection, returnFormat=wddx and lib/neo-runtime.xml. */
class WddxTest {

    static Object read(String data) throws Exception {
        return new WddxDeserializer().deserialize(new InputSource(new StringReader(
                "<wddxPacket version='1.0'><header/><data>" + data + "</data></wddxPacket>")));
    }

    @Test
    void typedStructsInAnArray() throws Exception {
        // The char element with code 0d stands for a carriage return inside the string.
        Vector v = (Vector) read("<array length='3'><string>a<char code='0d'/>b</string><null/>"
                + "<struct type='coldfusion.server.ConfigMap'><var name='sessionStorage'><string>redis</string></var>"
                + "<var name='when'><dateTime>2024-1-2T3:4:5-7:0</dateTime></var></struct></array>");
        assertEquals("a\rb", v.get(0));
        assertNull(v.get(1));
        ConfigMap m = (ConfigMap) v.get(2);
        assertEquals("redis", m.get("sessionStorage"));
        // The time 3:04:05 at offset -7:00 is 10:04:05 UTC; single-digit fields are accepted.
        assertEquals(Instant.parse("2024-01-02T10:04:05Z"), ((Date) m.get("when")).toInstant());
        // Only some classes may be named as the struct type: ConfigMap passes, while String and
        // HashMap are refused.
        assertThrows(IllegalArgumentException.class, () -> read("<struct type='java.lang.String'></struct>"));
        assertThrows(IllegalArgumentException.class, () -> read("<struct type='java.util.HashMap'></struct>"));
    }

    @Test
    void roundTrip() throws Exception {
        Struct s = new Struct();
        s.put("Name", "a<b & 'c'");
        s.put("n", 1.5);
        s.put("ok", true);
        s.put("when", new Date(86400000L));
        s.put("list", Arrays.asList(1, "x"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WddxSerializer().serialize(s, out);
        // The regex drops everything up to <data> and from </data> on, leaving the fragment that
        // read() expects.
        Map back = (Map) read(out.toString("UTF-8").replaceAll(".*<data>|</data>.*", ""));
        // The key is found as NAME, and the markup characters survive escaping.
        assertEquals("a<b & 'c'", back.get("NAME"));
        assertEquals(1.5, back.get("n"));
        assertEquals(true, back.get("ok"));
        assertEquals(new Date(86400000L), back.get("when"));
        // Numbers come back as doubles and lists as Vector, so 1 becomes 1.0.
        assertEquals(new Vector<Object>(Arrays.asList(1.0, "x")), back.get("list"));
    }
}
