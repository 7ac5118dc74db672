/*
 * Converts between JSON text and the values the Flutter codec carries: whole numbers become
 * Integer (Long when they do not fit), {"$bytes": base64} and {"$file": path} become byte[], and a
 * byte[] prints as {"$bytes": base64}.
 */
package host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Json {
    private Json() {
    }

    /**
     * Blank or null text gives null rather than a tokenizer error. Only the first JSON value is
     * read, and the rest of the text is not examined.
     */
    public static Object parse(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) return null;
        return fromJson(new JSONTokener(text).nextValue());
    }

    /**
     * Converts the org.json tree recursively, turning JSONObject.NULL into Java null at any depth.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Only an object whose single key is "$bytes" or "$file" becomes bytes, so
            // {"$bytes":"AA==","x":1} stays a two-entry map.
            if (object.length() == 1 && object.has("$bytes")) return Base64.getDecoder().decode(object.getString("$bytes"));
            if (object.length() == 1 && object.has("$file")) return Files.readAllBytes(Paths.get(object.getString("$file")));
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        // A Long that fits in an int is narrowed, so 7 becomes Integer 7 while 3000000000 stays a
        // Long; doubles and booleans pass through unchanged.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        return value;
    }

    /**
     * byte[] is tested before any other type, because an array would otherwise fall through to
     * String.valueOf.
     */
    public static String write(Object value) {
        if (value == null) return "null";
        if (value instanceof byte[]) return "{\"$bytes\":" + JSONObject.quote(Base64.getEncoder().encodeToString((byte[]) value)) + "}";
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                // A length above 1 means an entry already follows the opening brace, so commas go
                // only between entries. The same test serves the array branch.
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Iterable) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Iterable) value) {
                if (out.length() > 1) out.append(',');
                out.append(write(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof Object[]) return write(java.util.Arrays.asList((Object[]) value));
        // Numbers and booleans print through String.valueOf, which gives their JSON form.
        return String.valueOf(value);
    }
}
