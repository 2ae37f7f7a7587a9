/*
 * Wraps an org.json array so callers can walk its elements as JsonReader2 objects without handling
 * type checks or exceptions.
 */
package api.parser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only view of a JSON array whose elements are objects.
 */
public class JsonArrayReader {
    private final JSONArray array;

    /**
     * Created only by JsonReader2.getArray, which never passes null.
     */
    JsonArrayReader(JSONArray array) {
        this.array = array;
    }

    public int elementCount() {
        return array.length();
    }

    /**
     * An element that is not an object reads as an empty object.
     */
    public JsonReader2 getElement(int index) {
        // optJSONObject also gives null for an index outside the array, so an out-of-range index
        // reads as an empty object instead of throwing.
        JSONObject value = array.optJSONObject(index);
        return new JsonReader2(value == null ? new JSONObject() : value);
    }
}
