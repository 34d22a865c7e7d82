// Stand-in for Minecraft 1.21.1's net.minecraft.util.GsonHelper: only what Skyfront uses.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;
import java.io.StringReader;
import javax.annotation.Nullable;

public class GsonHelper {
    public static JsonObject parse(Reader reader) {
        // JsonParser reads leniently, so comments or unquoted names pass here, while Minecraft's
        // parse reads strictly.
        JsonElement element = JsonParser.parseReader(reader);
        if (!element.isJsonObject()) throw new JsonSyntaxException("Expected a JSON object, was " + getType(element));
        return element.getAsJsonObject();
    }

    public static JsonObject parse(String json) {
        return parse(new StringReader(json));
    }

    public static String getAsString(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a string");
        JsonElement e = json.get(member);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + member + " to be a string, was " + getType(e));
        return e.getAsString();
    }

    public static String getAsString(JsonObject json, String member, @Nullable String fallback) {
        return json.has(member) ? getAsString(json, member) : fallback;
    }

    public static int getAsInt(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a Int");
        JsonElement e = json.get(member);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + member + " to be a Int, was " + getType(e));
        return e.getAsInt();
    }

    public static int getAsInt(JsonObject json, String member, int fallback) {
        return json.has(member) ? getAsInt(json, member) : fallback;
    }

    public static float getAsFloat(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a Float");
        JsonElement e = json.get(member);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + member + " to be a Float, was " + getType(e));
        return e.getAsFloat();
    }

    public static float getAsFloat(JsonObject json, String member, float fallback) {
        return json.has(member) ? getAsFloat(json, member) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a Boolean");
        JsonElement e = json.get(member);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + member + " to be a Boolean, was " + getType(e));
        return e.getAsBoolean();
    }

    public static boolean getAsBoolean(JsonObject json, String member, boolean fallback) {
        return json.has(member) ? getAsBoolean(json, member) : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
        JsonElement e = json.get(member);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + member + " to be a JsonObject, was " + getType(e));
        return e.getAsJsonObject();
    }

    @Nullable
    public static JsonObject getAsJsonObject(JsonObject json, String member, @Nullable JsonObject fallback) {
        return json.has(member) ? getAsJsonObject(json, member) : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject json, String member) {
        if (!json.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonArray");
        JsonElement e = json.get(member);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + member + " to be a JsonArray, was " + getType(e));
        return e.getAsJsonArray();
    }

    @Nullable
    public static JsonArray getAsJsonArray(JsonObject json, String member, @Nullable JsonArray fallback) {
        return json.has(member) ? getAsJsonArray(json, member) : fallback;
    }

    public static String getType(@Nullable JsonElement json) {
        String s = String.valueOf(json);
        // Minecraft shortens the text to 10 characters by cutting out the middle ({"a":1,"b":2}
        // gives {"a"...:2}); this stub keeps the first 10 and appends the dots, giving
        // {"a":1,"b"....
        if (s.length() > 10) s = s.substring(0, 10) + "...";
        if (json == null) return "null (missing)";
        if (json.isJsonNull()) return "null (json)";
        if (json.isJsonArray()) return "an array (" + s + ")";
        if (json.isJsonObject()) return "an object (" + s + ")";
        if (json.isJsonPrimitive()) {
            if (json.getAsJsonPrimitive().isNumber()) return "a number (" + s + ")";
            if (json.getAsJsonPrimitive().isBoolean()) return "a boolean (" + s + ")";
        }
        return s;
    }
}
