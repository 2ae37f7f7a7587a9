/*
 * Turns a response stream into text and, where that text is JSON, into an org.json object or
 * array. Readers for members and elements are built from the same org.json values, and their
 * getters never throw for a missing or wrong-typed member. JsonArrayReader hands elements back
 * through the package-private constructor. The text is always kept, so the raw body can still be
 * shown or sliced when parsing fails.
 */
package api.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Read-only view of one JSON value: the whole body of a response, or an element or member of one.
 * A body that is not JSON is kept as text only, so it is neither array nor object. Missing
 * members read as null, 0 or false rather than throwing.
 */
public class JsonReader2 {
    private final String text;
    private final JSONObject object;
    private final JSONArray array;

    /**
     * Reads the stream to its end as UTF-8. A null stream (a response without a body) gives an
     * empty text.
     */
    public JsonReader2(InputStream in) throws IOException {
        // The whole body is buffered in memory first; the stream is read to its end but never
        // closed here, so the caller still owns it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // Decoding only after all bytes are read keeps a multi-byte UTF-8 character that spans two
        // 8192-byte reads intact.
        text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        Object value = null;
        try {
            // nextValue reads only the first JSON value; a body that is a bare string or number
            // parses but is neither object nor array.
            value = new JSONTokener(text).nextValue();
        } catch (JSONException ex) {
            // Not JSON: only the text is kept
        }
        // At most one of object and array is non-null; both are null for plain text or a scalar
        // value.
        object = value instanceof JSONObject ? (JSONObject) value : null;
        array = value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Wraps the same JSONObject, not a copy. The text is its re-serialization, so it can differ in
     * spacing and member order from the body it came from.
     */
    JsonReader2(JSONObject object) {
        this.text = object.toString();
        this.object = object;
        this.array = null;
    }

    public boolean isArray() {
        return array != null;
    }

    public boolean isObject() {
        return object != null;
    }

    /**
     * True when the member is missing or JSON null, and for any key when this is not an object.
     */
    public boolean isNull(String key) {
        // org.json's isNull is true both for a missing key and for a member holding JSON null.
        return object == null || object.isNull(key);
    }

    public String getString(String key) {
        if (isNull(key)) {
            return null;
        }
        // The isNull check keeps JSON null from being read as text; a non-string member such as a
        // number comes back as its text, e.g. 5 as "5".
        return object.optString(key, null);
    }

    public int getInt(String key) {
        // A member that cannot be read as a number gives 0, the same as a missing one, so 0 alone
        // cannot tell them apart.
        return object == null ? 0 : object.optInt(key, 0);
    }

    public long getLong(String key) {
        return object == null ? 0L : object.optLong(key, 0L);
    }

    public double getDouble(String key) {
        return object == null ? 0d : object.optDouble(key, 0d);
    }

    public boolean getBoolean(String key) {
        return object != null && object.optBoolean(key, false);
    }

    /**
     * The member as an object, or null when it is missing or not an object.
     */
    public JsonReader2 getObject(String key) {
        JSONObject value = object == null ? null : object.optJSONObject(key);
        // The returned reader shares this object's member, so both see the same data.
        return value == null ? null : new JsonReader2(value);
    }

    /**
     * The member as an array; missing or not an array gives an empty one.
     */
    public JsonArrayReader getArray(String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return new JsonArrayReader(value == null ? new JSONArray() : value);
    }

    /**
     * This value as an array; an object or plain text gives an empty one.
     */
    public JsonArrayReader getArray() {
        // A reader built from a JSONObject never holds an array, so for element and member readers
        // this is always empty.
        return new JsonArrayReader(array == null ? new JSONArray() : array);
    }

    /**
     * Length and substring work on the raw text, not on the parsed structure; substring throws
     * when the bounds fall outside the text.
     */
    public int length() {
        return text.length();
    }

    public String substring(int start, int end) {
        return text.substring(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
