/*
 * Converts values to CFML booleans and strings: booleans from yes/no, true/false or numbers,
 * strings with floating values printed without exponent or trailing zeros.
 */
package coldfusion.runtime;

import java.math.BigDecimal;

/**
 * CFML value conversions.
 */
public class Cast {

    /**
     * Any nonzero number is true, including numeric strings such as "0.5"; null becomes "" and so
     * fails the numeric parse and throws ExpressionException.
     */
    public static boolean _boolean(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = (o == null) ? "" : o.toString().trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
            return false;
        }
        try {
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            throw new ExpressionException("The value " + s + " cannot be converted to a boolean.");
        }
    }

    public static String _String(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return String.valueOf(d);
            }
            // Goes through toString, so 1.0 prints as 1, 2.50 as 2.5 and 1.5E10 as 15000000000.
            return new BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
        }
        return o.toString();
    }
}
