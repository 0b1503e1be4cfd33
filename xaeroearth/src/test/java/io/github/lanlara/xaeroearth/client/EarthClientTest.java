package io.github.lanlara.xaeroearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarthClientTest {
    @Test
    void startReadsSavedOptionsAndAChangeSurvivesANewStart(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/xaeroearth.properties"), "fast_terrain=true\nview=street\n");
        class_310.start(game);
        FabricLoader.getInstance().startClient();
        assertTrue(EarthPreferences.FAST_TERRAIN.get());
        assertEquals(EarthPreferences.View.STREET, EarthPreferences.VIEW.get());
        assertTrue(FabricLoader.getInstance().isModLoaded("xaeroearth"));

        EarthPreferences.MINIMAP_ZOOM.set(2.5d);
        EarthPreferences.save();
        EarthPreferences.MINIMAP_ZOOM.set(1.0d);
        class_310.start(game);
        FabricLoader.getInstance().startClient();
        assertEquals(2.5d, EarthPreferences.MINIMAP_ZOOM.get());
    }

    /** Every mixin the build compiles is named by a config that fabric.mod.json lists, and every name there exists. */
    @Test
    void everyBuiltMixinIsListedInAConfigTheModNames() throws Exception {
        Set<String> listed = new HashSet<>();
        for (JsonElement config : read("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject mixins = read(config.getAsString());
            for (JsonElement name : mixins.getAsJsonArray("client")) {
                String type = mixins.get("package").getAsString() + "." + name.getAsString();
                Class.forName(type, false, getClass().getClassLoader());
                listed.add(type);
            }
        }
        Path sources = Path.of("../src/main/java");
        try (Stream<Path> files = Files.walk(sources.resolve("io/github/lanlara/xaeroearth/client/mixin"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                String type = sources.relativize(file).toString().replace('/', '.').replaceAll("\\.java$", "");
                boolean built = getClass().getClassLoader().getResource(type.replace('.', '/') + ".class") != null;
                if (built && Files.readString(file).contains("@Mixin(")) assertTrue(listed.contains(type), type);
            }
        }
    }

    private static JsonObject read(String resource) throws Exception {
        try (var in = EarthClientTest.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
