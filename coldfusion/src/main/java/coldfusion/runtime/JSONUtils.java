/*
 * Converts between JSON text and CFML values through one shared Jackson ObjectMapper:
 * deserializeJSON parses to a tree and toValue maps it to Struct, Array, Boolean, integer types,
 * Double or String. serializeJSON walks a value with toNode into a node tree and prints it.
 * queryFormat is passed down every recursive call, so queries nested in structs or arrays use the
 * same format. Any parse error reaches the caller as ExpressionException.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * serializeJSON / deserializeJSON / isJSON on Jackson. JSON objects become Struct, arrays Array.
 * A query is written in the row, column or struct format.
 */
public class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final JsonNodeFactory nodes = JsonNodeFactory.instance;

    public static Object deserializeJSON(String json) {
        try {
            return toValue(mapper.readTree(json));
        } catch (Exception e) {
            throw new ExpressionException("JSON parsing failure: " + e.getMessage());
        }
    }

    public static String serializeJSON(Object value, String queryFormat) {
        return toNode(value, queryFormat).toString();
    }

    /** With secureJSON the text is prefixed with "//", so a script tag cannot run it. */
    public static String serializeJSON(Object value, String queryFormat, boolean secureJSON) {
        return (secureJSON ? "//" : "") + serializeJSON(value, queryFormat);
    }

    /** True when the value already is JSON text: a string that parses as JSON, a number or a boolean. */
    public static boolean isJSON(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        try (com.fasterxml.jackson.core.JsonParser p = mapper.getFactory().createParser((String) value)) {
            // Reads one value and then requires that no token follows, so "1 2" or "{} x" is
            // rejected; plain text such as abc fails to parse and also gives false.
            return mapper.readTree(p) != null && p.nextToken() == null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Object toValue(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) {
            return null;
        }
        if (n.isObject()) {
            Struct s = new Struct();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                s.put(e.getKey(), toValue(e.getValue()));
            }
            return s;
        }
        if (n.isArray()) {
            Array a = new Array();
            for (JsonNode e : n) {
                a.add(toValue(e));
            }
            return a;
        }
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isIntegralNumber()) {
            // Picks the smallest fitting type: 42 gives Integer, 3000000000 gives Long, and
            // anything past the long range gives BigInteger.
            return n.canConvertToInt() ? (Object) n.intValue() : n.canConvertToLong() ? (Object) n.longValue() : n.bigIntegerValue();
        }
        if (n.isNumber()) {
            // Non-integral numbers become Double, so a value like 0.1 keeps only double precision.
            return n.doubleValue();
        }
        // Text nodes, and any node kind not handled above, end as their text form.
        return n.asText();
    }

    private static JsonNode toNode(Object v, String queryFormat) {
        if (v == null) {
            return nodes.nullNode();
        }
        if (v instanceof String) {
            return nodes.textNode((String) v);
        }
        if (v instanceof Boolean) {
            return nodes.booleanNode((Boolean) v);
        }
        // NaN and infinity must skip the BigDecimal path below, since Cast._String gives "NaN" or
        // "Infinity" and BigDecimal throws NumberFormatException on those.
        if ((v instanceof Double || v instanceof Float) && !Double.isFinite(((Number) v).doubleValue())) {
            return nodes.numberNode(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            // Going through Cast._String writes 1.0 as 1 and 1.5E10 as 15000000000, with no
            // exponent; integers pass through unchanged.
            return nodes.numberNode(new BigDecimal(Cast._String(v)));
        }
        if (v instanceof Date) {
            // Month name, two-digit day, four-digit year and 24-hour time, formatted in the JVM's
            // default time zone.
            return nodes.textNode(new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss", Locale.ENGLISH).format((Date) v));
        }
        if (v instanceof QueryTable) {
            return queryNode((QueryTable) v, queryFormat);
        }
        if (v instanceof Map) {
            ObjectNode o = nodes.objectNode();
            for (Object e : ((Map) v).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Keys are written with String.valueOf, keeping the map's own iteration order and
                // case.
                o.set(String.valueOf(entry.getKey()), toNode(entry.getValue(), queryFormat));
            }
            return o;
        }
        if (v instanceof List || v instanceof Object[]) {
            ArrayNode a = nodes.arrayNode();
            // Object[] arrays are walked like lists; primitive arrays are not Object[] and fall to
            // the toString case below.
            for (Object e : (v instanceof List) ? (List) v : java.util.Arrays.asList((Object[]) v)) {
                a.add(toNode(e, queryFormat));
            }
            return a;
        }
        return nodes.textNode(v.toString());
    }

    /**
     * With columns id and name and one row (1, "a"): struct gives [{"ID":1,"NAME":"a"}]; column
     * gives {"ROWCOUNT":1,"COLUMNS":["ID","NAME"],"DATA":{"ID":[1],"NAME":["a"]}}; any other
     * format, including null or row, gives {"COLUMNS":["ID","NAME"],"DATA":[[1,"a"]]}.
     */
    private static JsonNode queryNode(QueryTable q, String queryFormat) {
        String[] columns = q.getColumnNames();
        List<Object[]> rows = q.getRows();
        if ("struct".equalsIgnoreCase(queryFormat)) {
            ArrayNode a = nodes.arrayNode();
            for (Object[] row : rows) {
                ObjectNode o = a.addObject();
                for (int c = 0; c < columns.length; c++) {
                    // Each row needs at least as many cells as there are columns, or row[c] throws
                    // ArrayIndexOutOfBoundsException.
                    o.set(columns[c].toUpperCase(), toNode(row[c], queryFormat));
                }
            }
            return a;
        }
        ObjectNode o = nodes.objectNode();
        if ("column".equalsIgnoreCase(queryFormat)) {
            o.put("ROWCOUNT", rows.size());
        }
        ArrayNode cols = o.putArray("COLUMNS");
        for (String c : columns) {
            cols.add(c.toUpperCase());
        }
        if ("column".equalsIgnoreCase(queryFormat)) {
            ObjectNode data = o.putObject("DATA");
            for (int c = 0; c < columns.length; c++) {
                ArrayNode col = data.putArray(columns[c].toUpperCase());
                for (Object[] row : rows) {
                    col.add(toNode(row[c], queryFormat));
                }
            }
        } else {
            ArrayNode data = o.putArray("DATA");
            for (Object[] row : rows) {
                ArrayNode r = data.addArray();
                // The row format writes every cell the row holds, not just one per column name.
                for (Object cell : row) {
                    r.add(toNode(cell, queryFormat));
                }
            }
        }
        return o;
    }
}
