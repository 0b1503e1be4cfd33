package io.github.lanlara.xaeroearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
