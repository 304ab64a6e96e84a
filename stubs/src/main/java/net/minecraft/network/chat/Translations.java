// Stand-in for Minecraft's Language lookup (net.minecraft.locale.Language): en_us of the mod, plus host entries.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads only this mod's en_us.json from the classpath, once on first lookup, and falls back to
 * entries the host adds; the game's Language merges every loaded language file and resource pack.
 * If the file is missing or unreadable, the map stays empty and each key shows as itself.
 */
final class Translations {
    private static final String LANG_FILE = "assets/learnbyanalogy/lang/en_us.json";
    private static final Map<String, String> HOST = new HashMap<>();
    private static Map<String, String> lang;

    private Translations() {
    }

    static synchronized void add(String key, String text) { HOST.put(key, text); }

    /** The translation, or the key itself when missing. */
    static synchronized String get(String key) {
        if (lang == null) lang = load();
        String text = lang.get(key);
        if (text == null) text = HOST.get(key);
        return text == null ? key : text;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Translations.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(LANG_FILE)) {
            if (in == null) return map;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) {
            System.err.println("[stand-in] Could not read " + LANG_FILE + ": " + e);
        }
        return map;
    }

    /** Fills %s, %1$s and %% with the args; a broken format shows the raw text, as in the game. */
    static String format(String format, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        try {
            while (i < format.length()) {
                char c = format.charAt(i);
                if (c != '%') {
                    out.append(c);
                    i++;
                    continue;
                }
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                int index;
                if (j > i + 1) {
                    if (j + 1 >= format.length() || format.charAt(j) != '$') throw new IllegalArgumentException(format);
                    index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                    j++;
                } else {
                    index = -1;
                }
                if (j >= format.length()) throw new IllegalArgumentException(format);
                char type = format.charAt(j);
                if (type == '%' && index < 0) {
                    out.append('%');
                } else if (type == 's') {
                    int argIndex = index >= 0 ? index : next++;
                    if (argIndex < 0 || argIndex >= args.length) throw new IllegalArgumentException(format);
                    Object arg = args[argIndex];
                    out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                } else {
                    throw new IllegalArgumentException(format);
                }
                i = j + 1;
            }
        } catch (IllegalArgumentException e) {
            return format;
        }
        return out.toString();
    }
}
