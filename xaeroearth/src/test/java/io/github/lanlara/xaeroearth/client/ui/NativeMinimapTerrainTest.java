/*
 * Tests the 3D minimap renderer against a small synthetic world with a lake and a hill. Each test
 * writes an annotations file, starts a 64x64 client on a temporary game directory, joins a player
 * on the surface, explores the map, installs a map session, and then draws into a 240x240
 * framebuffer through the shared draw helper. Assertions read pixels back, project world points
 * through the renderer's camera or marker projection, or collect the labels it paints. The
 * renderer, annotations and view preference are static, so teardown closes or resets each of them
 * before the next test.
 */
package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.common.graphics.ImprovedFramebuffer;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;

class NativeMinimapTerrainTest {
    /**
     * Cosine and sine of 0.5 radians (about 0.878 and 0.479), passed as the last two draw
     * arguments. The top-view test expects a pixel offset (dx, dz) to land at (PS*dx - PC*dz,
     * PC*dx + PS*dz), which is a rotation by that angle.
     */
    private static final double PS = Math.cos(0.5);
    private static final double PC = Math.sin(0.5);
    private class_638 world;
    private class_746 player;
    private ImprovedFramebuffer target;

    @BeforeEach
    void world(@TempDir Path game) throws Exception {
        // A long note 12 blocks north-west of the player and a short one far outside the minimap.
        Path marks = game.resolve("xaeroearth/annotations/maps.json");
        Files.createDirectories(marks.getParent());
        // At two pixels per block, the far note at (60.5, 60.5) lies about hypot(54, 56) * 2 ≈ 155
        // pixels from the player at (6.5, 4.5). That is well beyond the 80 passed to draw and
        // paintLabels, so only the first note can get a label.
        Files.writeString(marks, "{\"maps\": {\"test\\nminecraft:overworld\\n2147483647\": ["
                + "{\"id\": \"00000000-0000-0000-0000-000000000001\", \"kind\": \"NOTE\", \"text\": "
                + "\"The long way round the lake camp\", \"points\": [[-2.5, 65, -4.5]]},"
                + "{\"id\": \"00000000-0000-0000-0000-000000000002\", \"kind\": \"NOTE\", \"text\": \"Far\","
                + " \"points\": [[60.5, 65, 60.5]]}]}}");
        class_310 client = class_310.start(game);
        client.openWindow(64, 64);
        world = SmallWorld.create();
        // The player stands one block above world.topY(6, 4), at the same x and z used for the
        // distances worked out in the tests.
        player = client.join(world, 6.5, world.topY(6, 4) + 1, 4.5);
        MapProcessor processor = new MapProcessor(world, "test");
        processor.explore(0, 0, 4);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));
        target = new ImprovedFramebuffer(240, 240, false);
    }

    @AfterEach
    void close() {
        NativeMinimapTerrain.close();
        MapAnnotations.stop();
        EarthPreferences.VIEW.set(EarthPreferences.View.PERSPECTIVE);
        target.method_1238();
    }

    private void draw() {
        // Every test draws with these arguments: scale 2.0, 80, the world's dimension key, two
        // false flags, 0, and the rotation pair. The top-view expectations use the same
        // 2-pixels-per-block factor.
        NativeMinimapTerrain.draw(target, player.method_19538(), 2.0, 80, world.method_27983(), false, false, 0, PS, PC);
    }

    @Test
    void aFrameDrawsTerrainInItsViewportOverTheUndiscoveredOpacity() {
        draw();
        assertTrue(NativeMinimapTerrain.painted());
        class_1011 image = target.readColor();
        Vector3f lake = NativeMinimapTerrain.camera().project(SmallWorld.LAKE_X, SmallWorld.LAKE_SURFACE + 1, SmallWorld.LAKE_Z);
        // Pixels are packed ints with alpha in the top byte. The lake must be opaque, and its byte
        // at shift 16 must beat the low byte by more than 60.
        int water = image.method_4315((int) lake.x, (int) lake.y);
        assertEquals(255, water >>> 24);
        assertTrue((water >> 16 & 0xFF) > (water & 0xFF) + 60, "blue lake, was " + Integer.toHexString(water));
        Vector3f hill = NativeMinimapTerrain.camera().project(SmallWorld.HILL_X, 77, SmallWorld.HILL_Z);
        int grass = image.method_4315((int) hill.x, (int) hill.y);
        assertTrue((grass >> 8 & 0xFF) > (grass >> 16 & 0xFF), "green hill, was " + Integer.toHexString(grass));
        // Outside the viewport only Xaero's undiscovered opacity, 40 %, is left.
        assertEquals(102, image.method_4315(2, 2) >>> 24);
        // Once finishMarkers runs, projectMarker returns null, so markers can only be projected
        // between a draw and finishMarkers.
        NativeMinimapTerrain.finishMarkers();
        assertNull(NativeMinimapTerrain.projectMarker(0, 64, 0));
    }

    @Test
    void fromAboveMarkersLandWhereXaerosFlatMapPutsThemAndUnknownHeightsSitOnTheGround() {
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        draw();
        class_243 at = player.method_19538();
        // Worked example: dx = (16.5 - 6.5) * 2 = 20 and dz = (-3.5 - 4.5) * 2 = -16. The rotation
        // then expects x ≈ 0.878*20 + 0.479*16 ≈ 25.2 and y ≈ 0.479*20 - 0.878*16 ≈ -4.45, within
        // 0.6 pixels.
        double dx = (16.5 - at.field_1352) * 2;
        double dz = (-3.5 - at.field_1350) * 2;
        // The sub-block offset of the player is in both: (6.5 - 6) * 2 and (4.5 - 4) * 2 pixels.
        Vector3f marker = NativeMinimapTerrain.projectMarker(16.5, 70, -3.5);
        assertEquals(PS * dx - PC * dz, marker.x, 0.6);
        assertEquals(PC * dx + PS * dz, marker.y, 0.6);
        // Height 32767 stands for an unknown height here. From above, it must give the same x as
        // the real height 70.
        Vector3f unknown = NativeMinimapTerrain.projectMarker(16.5, 32767, -3.5);
        assertEquals(marker.x, unknown.x, 0.6);
        EarthPreferences.VIEW.set(EarthPreferences.View.STREET);
        draw();
        // Street view looks ahead, so a point far behind the player is off the map.
        assertTrue(Float.isNaN(NativeMinimapTerrain.projectMarker(at.field_1352 - PC * 40, 66, at.field_1350 + PS * 40).x));
    }

    @Test
    void labelsAreCutToSeventyTwoPixelsAndKeptInsideTheMap() {
        draw();
        List<String> painted = new ArrayList<>();
        List<int[]> places = new ArrayList<>();
        // The callback records each label's text and position, plus its width measured by the
        // font, so the checks see exactly what would be painted.
        NativeMinimapTerrain.paintLabels(80, (font, text, x, y) -> {
            painted.add(text);
            places.add(new int[] {x, y, font.method_1727(text)});
        });
        assertEquals(1, painted.size(), "the far note is off the map: " + painted);
        assertTrue(painted.get(0).startsWith("The long way") && painted.get(0).endsWith("…"), painted.get(0));
        int[] place = places.get(0);
        assertTrue(place[2] <= 72);
        // This takes the label corner farthest from the map centre, using a box 9 pixels tall.
        // That corner must stay inside radius 77, three pixels within the 80 passed in.
        assertTrue(Math.hypot(Math.max(Math.abs(place[0]), Math.abs(place[0] + place[2])),
                Math.max(Math.abs(place[1]), Math.abs(place[1] + 9))) < 77);
        assertFalse(painted.contains("Far"));
    }

    @Test
    void theCameraHeightEasesSmallStepsAndSnapsJumps() {
        draw();
        double ground = NativeMinimapTerrain.camera().y();
        class_243 at = player.method_19538();
        // A 4-block rise must only move the camera part of the way, so after one frame its height
        // lies strictly between the old ground and the new one.
        player.method_5814(at.field_1352, at.field_1351 + 4, at.field_1350);
        draw();
        double eased = NativeMinimapTerrain.camera().y();
        assertTrue(eased > ground && eased < ground + 4, "eased to " + eased);
        player.method_5814(at.field_1352, at.field_1351 + 40, at.field_1350);
        draw();
        // A 40-block jump is not eased: after one frame, the camera height equals the player's new
        // y.
        assertEquals(at.field_1351 + 40, NativeMinimapTerrain.camera().y(), 1e-9);
    }
}
