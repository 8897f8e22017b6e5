package com.torrelio.youtu.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GsonUtil {
    private static final GsonUtil m_instance = new GsonUtil();
    private final Gson m_gson = new Gson();
    /**
     * Complex map keys serialise as arrays of key-value pairs instead of the keys' toString.
     */
    private final Gson m_gsonV1 = new GsonBuilder().enableComplexMapKeySerialization().create();

    public static GsonUtil getInstance() {
        return m_instance;
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        // Primitives lose their quotes: "5" and 5 both give "5".
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonElement member(String json, String key) {
        try {
            JsonElement root = JsonParser.parseString(json);
            // A root that is not an object, such as an array, has no members and gives null.
            return root.isJsonObject() ? root.getAsJsonObject().get(key) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A top-level member as text (objects and arrays as JSON); null when missing, JSON null or unparsable. */
    public String getJsonChile(String json, String key) {
        return text(member(json, key));
    }

    public String getValue(String json, String key) {
        return getJsonChile(json, key);
    }

    /**
     * Gives null when the member is missing or is not an array; JSON null items become null
     * entries.
     */
    public List<String> getjsonArrString(String json, String key) {
        JsonElement e = member(json, key);
        if (e == null || !e.isJsonArray()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (JsonElement item : (JsonArray) e) {
            list.add(text(item));
        }
        return list;
    }

    /**
     * A parse error gives null, unlike json2Map, which throws.
     */
    public <T> T json2Bean(String json, Class<T> c) {
        try {
            return m_gson.fromJson(json, c);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gson reads every JSON number here as Double, so 5 comes back as 5.0; malformed input throws.
     */
    public Map<String, Object> json2Map(String json) {
        return m_gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }

    public String toJson(Object obj) {
        return m_gson.toJson(obj);
    }

    public String toJsonV1(Object obj) {
        return m_gsonV1.toJson(obj);
    }
}
