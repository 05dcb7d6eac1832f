/*
 * Two text helpers for switch replies: a case-insensitive equality test that accepts a null value,
 * and a parser that collects key/value lines from a block marked by begin and end lines.
 */
package com.obroren.web.secsan;

import java.util.HashMap;
import java.util.Map;

public class SecureSANUtil
{
    public static boolean match(String expected, String value)
    {
        // A null value gives false, but expected must not be null.
        return value != null && expected.equalsIgnoreCase(value);
    }

    /**
     * Reads the key/value lines between the line begin and the line end
     *
     * @return the values by key; empty when the begin line is absent
     */
    public static Map<String, String> parseData(String data, String begin, String end, String separator)
    {
        Map<String, String> values = new HashMap<>();
        boolean inside = false;
        for (String line : data.split("\r?\n")) {
            line = line.trim();
            if (!inside) {
                // Lines before begin are skipped, and the begin line itself is never parsed.
                inside = line.equals(begin);
            }
            else if (line.equals(end)) {
                // Without an end line, parsing runs to the end of the data.
                break;
            }
            else {
                int pos = line.indexOf(separator);
                // pos > 0 drops lines without the separator or with an empty key, and a later
                // duplicate key overwrites the earlier one. For example, "REALM=SANswitch" with
                // "=" gives REALM -> SANswitch, and "a=b=c" gives a -> b=c.
                if (pos > 0) {
                    values.put(line.substring(0, pos).trim(), line.substring(pos + separator.length()).trim());
                }
            }
        }
        return values;
    }
}
