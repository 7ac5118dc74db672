/*
 * Builds a map that keeps its entries in the given order and allows null values.
 */
package collections;

import core.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    public static Map mapOf(KeyValue... entries) {
        Map map = new LinkedHashMap(entries.length * 2);
        for (KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
