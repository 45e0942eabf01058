/*
 * Builds the whole packet in a StringBuilder, then writes it to the stream in one call as UTF-8,
 * without flushing or closing it. write checks the runtime type in a fixed order and recurses into
 * maps, lists, arrays and query columns. Any value matching no case is written as its toString
 * text, escaped. Strings, attribute values and map keys all pass through escape.
 */
package coldfusion.wddx;

import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes a value as a WDDX 1.0 packet (UTF-8): string, number, boolean, dateTime, null, array (List or Object[]),
 * struct (Map) and recordset (a query).
 */
public class WddxSerializer {

    /**
     * xxx prints the offset as +hh:mm, for example -07:00 or +00:00 for UTC.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    public void serialize(Object value, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("<wddxPacket version='1.0'><header/><data>");
        write(value, sb);
        sb.append("</data></wddxPacket>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("<null/>");
        } else if (v instanceof Boolean) {
            sb.append("<boolean value='").append(v).append("'/>");
        } else if (v instanceof Number) {
            sb.append("<number>").append(Cast._String(v)).append("</number>");
        } else if (v instanceof Date) {
            // Dates are written in the JVM default zone together with that zone's offset, so the
            // instant can be recovered.
            sb.append("<dateTime>").append(DATE_FORMAT.format(((Date) v).toInstant().atZone(ZoneId.systemDefault()))).append("</dateTime>");
        } else if (v instanceof QueryTable) {
            QueryTable q = (QueryTable) v;
            String[] columns = q.getColumnNames();
            // A recordset is written column by column: each field lists that column's value from
            // every row, in row order. rowCount comes from the size of the row list.
            sb.append("<recordset rowCount='").append(q.getRows().size()).append("' fieldNames='")
                    .append(escape(String.join(",", columns))).append("'>");
            for (int c = 0; c < columns.length; c++) {
                sb.append("<field name='").append(escape(columns[c])).append("'>");
                for (Object[] row : q.getRows()) {
                    // Takes the value at this column's index from each row, recursing so every
                    // cell gets its own typed element.
                    write(row[c], sb);
                }
                sb.append("</field>");
            }
            sb.append("</recordset>");
        } else if (v instanceof Map) {
            sb.append("<struct>");
            for (Object e : ((Map) v).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // Keys go through String.valueOf, so a null key becomes the text null.
                sb.append("<var name='").append(escape(String.valueOf(entry.getKey()))).append("'>");
                write(entry.getValue(), sb);
                sb.append("</var>");
            }
            sb.append("</struct>");
        } else if (v instanceof List || v instanceof Object[]) {
            // Arrays.asList wraps the array in place. Primitive arrays are not Object[], so they
            // fall through to the string case.
            List list = (v instanceof List) ? (List) v : Arrays.asList((Object[]) v);
            sb.append("<array length='").append(list.size()).append("'>");
            for (Object e : list) {
                write(e, sb);
            }
            sb.append("</array>");
        } else {
            sb.append("<string>").append(escape(v.toString())).append("</string>");
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '\'') {
                // The apostrophe is escaped because attribute values here are quoted with single
                // quotes. Double quotes are left as they are.
                sb.append("&apos;");
            } else if (c < 0x20) {
                // A control character below 0x20 becomes a char element with two hex digits, so a
                // newline becomes code 0a.
                sb.append("<char code='").append(String.format("%02x", (int) c)).append("'/>");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
