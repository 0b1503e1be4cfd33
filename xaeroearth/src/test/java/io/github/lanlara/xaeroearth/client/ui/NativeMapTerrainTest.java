/*
 * Renders the native map terrain from above over a flat test world, with explored and unexplored
 * land and one published chunk highlight. It then checks pixel colours and depth picks at screen
 * points worked out from the map's centre and scale. Map gives the GuiMapAccess view of Xaero's
 * map screen by reading its private fields through reflection, so the renderer and other tests can
 * use it without mixins.
 */
package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

public class NativeMapTerrainTest {
    /** What the GuiMapAccess mixin makes of the map screen, for a host that applies no mixins. */
    public static final class Map extends GuiMap implements GuiMapAccess {
        /**
         * The map is centred on block (-4, -6) at a scale of 4.
         */
        public Map(MapProcessor processor) { super(processor, -4, -6, 4); }
        /**
         * Reads a private GuiMap field by name; a missing field fails the test as an
         * AssertionError.
         */
        private Object get(String name) {
            try {
                Field field = GuiMap.class.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(this);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        @Override public int earth$rightClickX() { return (int) get("rightClickX"); }
        @Override public int earth$rightClickY() { return (int) get("rightClickY"); }
        @Override public int earth$rightClickZ() { return (int) get("rightClickZ"); }
        @SuppressWarnings("unchecked")
        @Override public class_5321<class_1937> earth$rightClickDimension() { return (class_5321<class_1937>) get("rightClickDim"); }
        @Override public GuiRightClickMenu earth$rightClickMenu() { return (GuiRightClickMenu) get("rightClickMenu"); }
        @Override public double earth$cameraX() { return (double) get("cameraX"); }
        @Override public double earth$cameraZ() { return (double) get("cameraZ"); }
        @Override public double earth$scale() { return (double) get("scale"); }
    }

    @Test
    void fromAboveTheMapShowsGroundFogOverUnexploredLandTheHighlightOnItsChunkAndPicksKnownGround(
            @TempDir Path game) {
        class_310 client = class_310.start(game);
        client.openWindow(400, 300);
        class_638 world = SmallWorld.create();
        client.join(world, 0.5, 65, 20.5);
        MapProcessor processor = new MapProcessor(world, "test");
        // Chunks -3 to 1: blocks -48 to 31 are explored.
        processor.explore(-8, -8, 2);
        // The highlight covers chunk (1, -1), which is blocks 16 to 31 across and -16 to -1 down,
        // or screen x 280 to 344 and y 110 to 174, so (314, 144) falls inside it.
        PublishedHighlights.accept(1, -1, new int[] {0xFFFF2020});
        Map map = new Map(processor);
        client.method_1507(map);
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        try {
            // Two frames: the second pick reads the depth patch the first frame started reading.
            NativeMapTerrain.render(map, 218, 256);
            NativeMapTerrain.render(map, 218, 256);
            assertTrue(NativeMapTerrain.active());
            class_1011 image = client.method_1522().readColor();
            // 4 pixels per block around (-4, -6) at the screen's middle (200, 150).
            int grass = image.method_4315(218, 256);
            // The low byte of this image's pixels is red, so grass must be clearly greener than
            // red.
            assertTrue((grass >> 8 & 0xFF) > (grass & 0xFF) + 30, Integer.toHexString(grass));
            int claimed = image.method_4315(314, 144);
            assertTrue((claimed & 0xFF) > (claimed >> 8 & 0xFF), "highlighted chunk " + Integer.toHexString(claimed));
            int fog = image.method_4315(390, 10);
            // Screen (390, 10) is block (43.5, -41), past the explored blocks, and fog there is
            // bright and grey, with red and blue close together.
            assertTrue((fog & 0xFF) > 110 && Math.abs((fog & 0xFF) - (fog >> 16 & 0xFF)) < 50,
                    "fog " + Integer.toHexString(fog));
            class_243 hit = NativeMapTerrain.pickKnown(218, 256);
            // The pick returns the ground under the player, at x 0.5, height 65 and z 20.5.
            assertEquals(0.6, hit.field_1352, 0.5);
            assertEquals(65.0, hit.field_1351, 0.05);
            assertEquals(20.6, hit.field_1350, 0.5);
            // Unexplored ground yields no pick.
            assertNull(NativeMapTerrain.pickKnown(390, 10));
        } finally {
            EarthPreferences.VIEW.set(EarthPreferences.View.PERSPECTIVE);
            NativeMapTerrain.close();
            PublishedHighlights.clear();
        }
    }
}
