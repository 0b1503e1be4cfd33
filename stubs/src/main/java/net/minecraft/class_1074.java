// Stand-in for Minecraft's I18n: English strings from assets/<mod id>/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;

public final class class_1074 {
    private static final Map<String, String> STRINGS = new HashMap<>();
    private static int loadedMods;

    private class_1074() {}

    /** translate(key, args). */
    public static String method_4662(String key, Object... args) {
        // Only the en_us strings are looked up, unlike Minecraft, which follows the chosen
        // language.
        String format = strings().getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // Minecraft puts "Format error: " in front of the string here, while this stub returns
            // the string alone.
            return format;
        }
    }

    private static synchronized Map<String, String> strings() {
        var mods = FabricLoader.getInstance().mods();
        if (mods.size() != loadedMods) {
            loadedMods = mods.size();
            for (String mod : mods) {
                try (InputStream in = class_1074.class.getClassLoader().getResourceAsStream("assets/" + mod + "/lang/en_us.json")) {
                    if (in == null) continue;
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(entry -> STRINGS.put(entry.getKey(), entry.getValue().getAsString()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return STRINGS;
    }
}
