package com.zenletia.sdk.base.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Read-only view of a JSON value; a missing member is an empty node, never null.
 */
public class JsonNode {

    public final Object value;

    public JsonNode(Object value) {
        // JSON null is kept as Java null, so a null member and a missing one read the same.
        this.value = value == JSONObject.NULL ? null : value;
    }

    /**
     * Parses JSON text; text that is not JSON gives an empty node.
     */
    public static JsonNode parse(String text) {
        try {
            // Only the first value is read and any text after it is ignored, e.g. "1 2" gives 1.
            return new JsonNode(new JSONTokener(text).nextValue());
        } catch (JSONException | NullPointerException e) {
            // NullPointerException covers null text, as for a missing preference.
            return new JsonNode(null);
        }
    }

    public JsonNode get(String key) {
        return new JsonNode(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    public String asString() {
        return value == null ? null : value.toString();
    }

    public int asInt() {
        return optInt(0);
    }

    public int optInt(int defaultValue) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
