/*
 * Drives the world map's right-click menu as MapContextActions extends it, using a flat test world
 * seen from the top view at 4 pixels per block. Helpers right-click a block and rebuild the option
 * list, pick an entry by its label, left-click for mark points and fill in the name editor. Marks
 * go through MapAnnotations into a file under the game folder, and the setup and teardown reset
 * the static preferences, ruler, navigation and marks that the tests share.
 */
package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** The world map's right-click menu as the menu hook builds it, on the Earth view seen from above. */
class MapContextActionsTest {
    /**
     * These are the entries, in order, when no draft, ruler, nearby mark or integrated server is
     * present.
     */
    private static final List<String> IDLE = List.of("Guide me here", "Take me here (autopilot)", "Measure from here",
            "Draw freehand", "Draw a line", "Mark an area", "Note", "Waypoint", "Fast terrain: off");
    private Path game;
    private class_310 client;
    private NativeMapTerrainTest.Map map;
    private MapScope scope;
    /**
     * This holds the last menu built by rightClick, which take then searches.
     */
    private List<RightClickOption> options;

    @BeforeEach
    void open(@TempDir Path game) {
        this.game = game;
        // The marks file is opened at first use, under the game folder of that time.
        MapAnnotations.stop();
        client = class_310.start(game);
        FabricLoader.getInstance().startClient();
        client.openWindow(400, 300);
        class_638 world = SmallWorld.create();
        client.join(world, 0.5, 65, 20.5);
        MapProcessor processor = new MapProcessor(world, "test");
        // The explored area is set up before the session and the scope are taken from this
        // processor.
        processor.explore(0, 0, 4);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));
        scope = MapScope.selected(processor);
        map = new NativeMapTerrainTest.Map(processor);
        client.method_1507(map);
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        // One frame is drawn before any click, so the terrain exists when clicks and picks need
        // it.
        NativeMapTerrain.render(map, 200, 150);
    }

    @AfterEach
    void close() {
        // Preferences and these static states outlive a test, so each one is put back here.
        EarthPreferences.VIEW.set(EarthPreferences.View.PERSPECTIVE);
        EarthPreferences.FAST_TERRAIN.set(false);
        GuiMap.hiddenUI = false;
        PlayerNavigation.cancel();
        MapAnnotations.stop();
        MapRuler.clear();
        NativeMapTerrain.close();
    }

    private double[] screen(double x, double z) {
        // The map is centred on block (-4, -6) at screen (200, 150), 4 pixels per block, so block
        // centre (0.5, 0.5) lands at (218, 176).
        return new double[] {200 + (x + 4) * 4, 150 + (z + 6) * 4};
    }

    /** Right-clicks a block, then does what GuiMapContextMixin does to Xaero's option list. */
    private List<String> rightClick(int x, int z) {
        double[] at = screen(x + .5, z + .5);
        // Button 1 is the right button; the menu it opens is closed again, so only the option list
        // remains to be read.
        map.method_25402(at[0], at[1], 1);
        map.menu().close();
        options = new ArrayList<>(map.getRightClickOptions());
        // The cast is needed because add takes an ArrayList and changes it in place.
        MapContextActions.add(map, (ArrayList<RightClickOption>) options);
        return options.stream().map(option -> option.getDisplayName().toString()).toList();
    }

    private void take(String entry) {
        // orElseThrow fails the test when no entry carries exactly that label.
        options.stream().filter(option -> option.getDisplayName().toString().equals(entry)).findFirst().orElseThrow()
                .onAction(map);
    }

    private boolean click(double x, double z) {
        double[] at = screen(x, z);
        // The result tells whether MapAnnotations took the left click for a draft or a ruler.
        return MapAnnotations.click(map, at[0], at[1]);
    }

    private void name(String text) {
        // The open screen is taken to be the editor: every text field gets the text, and then the
        // Done button is pressed.
        class_437 editor = client.field_1755;
        editor.method_25396().forEach(widget -> { if (widget instanceof class_342 field) field.method_1852(text); });
        editor.method_25396().forEach(widget -> {
            if (widget instanceof class_4185 button && button.method_25369().toString().equals("Done")) button.method_25306();
        });
    }

    @Test
    void theMenuOffersWhatEachStateAllows() {
        assertEquals(IDLE, rightClick(-10, 4));
        // With an integrated server present, one more entry follows the idle ones.
        client.integratedServer = new class_1132();
        assertEquals("Save the world in the background: off", rightClick(-10, 4).get(IDLE.size()));
        client.integratedServer = null;
        take("Draw a line");
        // A line of one point can only be cancelled; the ruler and the navigation stay.
        assertEquals(List.of("Guide me here", "Take me here (autopilot)", "Measure from here", "Cancel mark",
                "Fast terrain: off"), rightClick(0, 0));
        // The click adds a second point to the line begun at block (-10, 4).
        assertTrue(click(0.5, 4.5));
        // Two points are enough for the line to be finished.
        assertEquals(List.of("Finish mark", "Cancel mark"), rightClick(0, 0).subList(3, 5));
        take("Finish mark");
        // Next to a line it can be removed, next to a note also renamed.
        assertEquals("Remove mark", rightClick(-10, 5).get(IDLE.size() - 1));
        take("Note");
        name("Camp");
        // The note was placed at block (-10, 5), so block (-11, 6) is near both it and the line.
        assertEquals(List.of("Rename mark", "Remove mark"), rightClick(-11, 6).subList(IDLE.size() - 1, IDLE.size() + 1));
        take("Measure from here");
        // With a ruler started, the measure entry changes to an end point, together with a way to
        // clear the ruler.
        assertEquals(List.of("Measure to here", "Clear the ruler"), rightClick(8, 0).subList(2, 4));
        // A hidden map UI or a disabled Earth view leaves the menu empty.
        GuiMap.hiddenUI = true;
        assertEquals(List.of(), rightClick(8, 0));
        GuiMap.hiddenUI = false;
        EarthPreferences.ENABLED.set(false);
        try {
            assertEquals(List.of(), rightClick(8, 0));
        } finally {
            EarthPreferences.ENABLED.set(true);
        }
    }

    @Test
    void aNoteIsNamedRenamedByItsIdAndRemovedThroughTheFile() throws Exception {
        Path file = game.resolve("xaeroearth/annotations/maps.json");
        rightClick(-12, -14);
        take("Note");
        name("   ");
        // A name of only blanks is refused, and the editor titled Note stays open.
        assertEquals("Note", client.field_1755.method_25440().toString(), "a blank name keeps the editor open");
        name("Camp");
        // An accepted name returns to the map screen and writes the note to the file.
        assertSame(map, client.field_1755);
        String id = MapAnnotations.saved(scope).get(0).id().toString();
        assertTrue(Files.readString(file).contains("\"Camp\""));
        rightClick(-12, -14);
        take("Rename mark");
        name("Base camp");
        // Read again from the file: one mark, the same id, the new name.
        MapAnnotations.stop();
        List<MapMark> read = MapAnnotations.saved(scope);
        assertEquals(1, read.size());
        assertEquals(id, read.get(0).id().toString());
        assertEquals("Base camp", read.get(0).text());
        // The note sits at the centre of block (-12, -14) on ground at height 65.
        assertEquals(new class_243(-11.5, 65, -13.5), read.get(0).points().get(0));
        rightClick(-12, -14);
        take("Remove mark");
        MapAnnotations.stop();
        assertEquals(List.of(), MapAnnotations.saved(scope));
        // Removal also rewrites the file, leaving no trace of the name.
        assertFalse(Files.readString(file).contains("Camp"));
    }

    @Test
    void draftsSkipClosePointsStopAtTheLimitAndAreasNeedThreePoints() {
        rightClick(-10, 0);
        take("Mark an area");
        // A click within a quarter block of the last point adds nothing.
        assertTrue(click(-9.45, 0.55));
        assertTrue(click(0.5, 0.5));
        // Two points are not yet an area, so Finish mark is not offered.
        assertFalse(rightClick(0, 0).contains("Finish mark"));
        assertTrue(click(0.5, 8.5));
        rightClick(0, 0);
        take("Finish mark");
        MapMark area = MapAnnotations.saved(scope).get(0);
        assertEquals(MapMark.Kind.AREA, area.kind());
        assertEquals(3, area.points().size());

        rightClick(-2, 14);
        take("Draw a line");
        // 140 clicks on a 20 by 7 grid, 2 blocks apart, plus the starting point, are all taken,
        // yet the saved line keeps only POINT_LIMIT points.
        for (int i = 0; i < 140; i++) assertTrue(click(i % 20 * 2 + .5, 10 + i / 20 * 2 + .5));
        rightClick(0, 0);
        take("Finish mark");
        assertEquals(MapMark.POINT_LIMIT, MapAnnotations.saved(scope).get(1).points().size());
    }

    @Test
    void theRulerMeasuresToThePointerAndSavesAMeasurementMark() {
        rightClick(-2, 10);
        take("Measure from here");
        double[] at = screen(8.5, 10.5);
        class_243 hovered = NativeMapTerrain.pickKnown(at[0], at[1]);
        MapRuler.preview(map, hovered);
        // From (-1.5, 10.5) to the picked (8.5, 10.5) is 10 blocks, and the level ground makes the
        // direct distance 10 as well.
        assertEquals("10 m across, 10 m direct", MapRuler.presentation(map, 1.0).get("label").getAsString());
        rightClick(18, 2);
        take("Measure to here");
        MapMark measure = MapAnnotations.saved(scope).get(0);
        assertEquals(MapMark.Kind.MEASURE, measure.kind());
        // The end point lies on ground 11 blocks higher, at 76.
        assertEquals(List.of(new class_243(-1.5, 65, 10.5), new class_243(18.5, 76, 2.5)), measure.points());
        // The ruler is done: the next right-click starts a new one.
        assertNull(MapRuler.presentation(map, 1.0));
        assertEquals("Measure from here", rightClick(0, 0).get(2));
    }

    @Test
    void theQualityToggleIsSavedAndTheNavigationEntryStartsTheAutopilot() throws Exception {
        rightClick(0, 0);
        take("Fast terrain: off");
        // The toggle is written to the preferences file at once, and load reads it back after the
        // value has been reset in memory.
        assertTrue(Files.readString(EarthPreferences.file()).contains("fast_terrain=true"));
        EarthPreferences.FAST_TERRAIN.set(false);
        EarthPreferences.load();
        assertTrue(EarthPreferences.FAST_TERRAIN.get());
        assertEquals("Fast terrain: on", rightClick(0, 0).get(IDLE.size() - 1));

        rightClick(-10, 4);
        take("Take me here (autopilot)");
        assertTrue(PlayerNavigation.active());
        assertNull(client.field_1755, "the map closes once the autopilot starts");
    }
}
