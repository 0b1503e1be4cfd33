/*
 * Tests the minimap zoom control. It checks the mapping from slider positions to zooms and back,
 * and that NativeMinimapTerrain.zoom multiplies Xaero's zoom only while both the 3D minimap and
 * the mod are enabled. It also checks delayed, retried saving from the client tick. The zoom and
 * preferences are static, so each test ends by setting the zoom back to 1 and forcing a flush into
 * its own temporary game directory.
 */
package io.github.lanlara.xaeroearth.client.ui.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinimapFramingTest {
    @Test
    void sliderPositionsGiveZoomsAndEveryZoomFindsItsPositionAgain(@TempDir Path game) {
        // Positions below zero clamp to the smallest zoom, .063. Position 500 is 1x and 2000 gives
        // 50x.
        assertEquals(.063d, MinimapFraming.sliderValue(-5));
        assertEquals(.251d, MinimapFraming.sliderValue(250));
        assertEquals(1d, MinimapFraming.sliderValue(500));
        assertEquals(50d, MinimapFraming.sliderValue(2000));
        // Labels show the zoom to three decimals followed by x.
        assertEquals("7.071x", MinimapFraming.label(MinimapFraming.sliderValue(750)).toString());
        // Xaero finds the slider's position by equality, so the snapped zoom must be a slider value.
        for (int position = 0; position <= MinimapFraming.SLIDER_STEPS; position++) {
            MinimapFraming.set(MinimapFraming.sliderValue(position));
            assertEquals(MinimapFraming.sliderValue(position), MinimapFraming.sliderCurrent());
        }
        // A zoom far below the range snaps up to the smallest slider value, not to zero.
        MinimapFraming.set(1e-9);
        assertEquals(.063d, MinimapFraming.sliderCurrent());
        MinimapFraming.set(1d);
        FabricLoader.getInstance().setGameDir(game);
        MinimapFraming.flush(true);
    }

    @Test
    void xaerosZoomIsFramedOnlyWhileTheEarthMinimapIsOn(@TempDir Path game) {
        MinimapFraming.set(2d);
        // With framing 2, Xaero's zoom of 3 becomes 2 * 3 = 6. Turning off either preference
        // passes the 3 through unchanged.
        assertEquals(6d, NativeMinimapTerrain.zoom(3d));
        EarthPreferences.MINIMAP_3D.set(false);
        assertEquals(3d, NativeMinimapTerrain.zoom(3d));
        EarthPreferences.MINIMAP_3D.set(true);
        EarthPreferences.ENABLED.set(false);
        assertEquals(3d, NativeMinimapTerrain.zoom(3d));
        EarthPreferences.ENABLED.set(true);
        MinimapFraming.set(1d);
        FabricLoader.getInstance().setGameDir(game);
        MinimapFraming.flush(true);
    }

    @Test
    void theTickSavesAZoomHalfASecondAfterItSettlesAndRetriesAFailedWrite(@TempDir Path game) throws Exception {
        class_310 client = class_310.start(game);
        FabricLoader.getInstance().startClient();
        MinimapFraming.set(2.5d);
        // The first tick comes right after the change, so the zoom has not settled and nothing is
        // written yet.
        client.method_1574();
        assertFalse(Files.exists(EarthPreferences.file()));
        // Sleeping 550 ms passes the half-second settle time, so the next tick both stores the
        // zoom in the preference and writes it to the file.
        Thread.sleep(550);
        client.method_1574();
        assertEquals(2.5d, EarthPreferences.MINIMAP_ZOOM.get());
        assertTrue(Files.readString(EarthPreferences.file()).contains("minimap_zoom=2.5\n"));

        // A file where the config folder should be makes the write fail with an IOException.
        Files.delete(EarthPreferences.file());
        Files.delete(EarthPreferences.file().getParent());
        Files.createFile(EarthPreferences.file().getParent());
        MinimapFraming.set(4d);
        MinimapFraming.flush(true);
        // After the failed write, the unsaved zoom of 4 is still held rather than dropped.
        assertEquals(4d, MinimapFraming.value());
        Files.delete(EarthPreferences.file().getParent());
        // Even with the blocking file gone, this tick writes nothing. The forced flush that
        // follows writes the held 4.0, which shows the failed value was kept for a retry.
        client.method_1574();
        assertFalse(Files.exists(EarthPreferences.file()));
        MinimapFraming.flush(true);
        assertTrue(Files.readString(EarthPreferences.file()).contains("minimap_zoom=4.0\n"));
    }
}
