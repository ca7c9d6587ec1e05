// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper (plain host stand-in, not the real class).
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Typed reads from JSON objects; a missing or mistyped member throws JsonSyntaxException. */
public final class GsonHelper {
    private GsonHelper() {}

    public static String convertToString(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        // Unlike the public GsonHelper, a null element gets this JsonSyntaxException rather than a
        // NullPointerException, and the message carries the element's own JSON text rather than a
        // word naming its type.
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + e);
    }
    public static String m_13805_(JsonElement e, String name) { return convertToString(e, name); }
    public static String getAsString(JsonObject o, String key) {
        if (o.has(key)) return convertToString(o.get(key), key);
        throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
    }
    public static String m_13906_(JsonObject o, String key) { return getAsString(o, key); }
    public static String getAsString(JsonObject o, String key, String fallback) { return o.has(key) ? convertToString(o.get(key), key) : fallback; }
    public static String m_13851_(JsonObject o, String key, String fallback) { return getAsString(o, key, fallback); }

    public static float convertToFloat(JsonElement e, String name) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsFloat();
        throw new JsonSyntaxException("Expected " + name + " to be a Float, was " + e);
    }
    public static float getAsFloat(JsonObject o, String key, float fallback) { return o.has(key) ? convertToFloat(o.get(key), key) : fallback; }
    public static float m_13820_(JsonObject o, String key, float fallback) { return getAsFloat(o, key, fallback); }

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }
    public static JsonObject getAsJsonObject(JsonObject o, String key) {
        if (o.has(key)) return convertToJsonObject(o.get(key), key);
        throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonObject");
    }
    public static JsonObject m_13930_(JsonObject o, String key) { return getAsJsonObject(o, key); }

    public static JsonArray convertToJsonArray(JsonElement e, String name) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
    }
    public static JsonArray m_13924_(JsonElement e, String name) { return convertToJsonArray(e, name); }
    public static JsonArray getAsJsonArray(JsonObject o, String key, JsonArray fallback) { return o.has(key) ? convertToJsonArray(o.get(key), key) : fallback; }
    public static JsonArray m_13832_(JsonObject o, String key, JsonArray fallback) { return getAsJsonArray(o, key, fallback); }

    public static JsonElement getNonNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing field " + key);
        return e;
    }
    public static JsonElement m_289747_(JsonObject o, String key) { return getNonNull(o, key); }
}
