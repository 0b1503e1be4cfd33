/*
 * Works the world map's right-click menu the way a player would. menu turns a block x, z into a
 * screen point using the map's camera and scale, right-clicks there, prints the entries offered,
 * and selects one by its label. editor fills in the mark editor screen and presses a button. The
 * client, the map and one drawing context are held in static fields set at the start of run, so
 * every helper depends on run having begun. After each change, printFile reads maps.json back from
 * disk, while describe formats the marks held in memory, so the output compares the two.
 */
package io.github.lanlara.xaeroearth.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1132;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_638;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/**
 * The "marks" scenario: the world map's right-click menu with the mod's entries. A line drawn by clicking on the
 * terrain, a note named in the editor, renamed, the line removed, the ruler, and the quality toggle. Marks left by
 * an earlier run are read back first and cleared through the same menu.
 */
final class Marks {
    /**
     * Set by run; file and the other helpers read it, so none of them work before run has started.
     */
    private static class_310 client;
    private static GuiMap map;
    private static final class_332 CONTEXT = new class_332();

    static void run(class_310 host) throws Exception {
        client = host;
        client.openWindow(800, 500);
        class_638 world = SmallWorld.create();
        client.join(world, 0.5, 65, 20.5);
        // Single player: the prefetch toggle is offered too.
        client.integratedServer = new class_1132();
        MapProcessor processor = new MapProcessor(world, "example");
        processor.explore(0, 0, 4);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));
        map = new GuiMap(processor, -4, -4, 4.0);
        client.method_1507(map);
        // Seen from above the Earth view lines up with Xaero's flat map, so blocks are right-clicked where it shows them.
        EarthPreferences.View view = EarthPreferences.VIEW.get();
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        // Twenty frames, each followed by one method_1574 pass and a 30 ms sleep, are drawn with
        // the pointer at the centre of the 800 by 500 window before any marks are read.
        for (int i = 0; i < 20; i++) {
            frame(400, 250);
            client.method_1574();
            Thread.sleep(30);
        }
        MapScope scope = MapScope.selected(processor);

        System.out.println("== marks read back from " + file() + ": " + describe(MapAnnotations.saved(scope)));
        // The loop runs over a copy because removing a mark through the menu changes the saved
        // list. Each mark is right-clicked at the floored x, z of its first point, so a point at
        // (-11.5, 63, -13.5) gives block (-12, -14).
        for (MapMark earlier : List.copyOf(MapAnnotations.saved(scope))) {
            class_243 at = earlier.points().get(0);
            menu((int) Math.floor(at.field_1352), (int) Math.floor(at.field_1350), "Remove mark");
        }
        // Printed only when the file exists, since printFile reads it with no check.
        if (Files.exists(file())) printFile("clearing them");

        System.out.println("== a line: right-click at (-4, 4), take \"Draw a line\", click three points on the terrain");
        menu(-4, 4, "Draw a line");
        for (int[] block : new int[][] {{4, 4}, {10, -2}, {16, -2}}) {
            // Each line point is one block above the top surface, centred in the block, and
            // projected into the Earth view. The clicks use this projected point rather than
            // menu's flat-map formula.
            EarthMapProjection.Point at = EarthMapProjection.worldMap(map, block[0] + .5, world.topY(block[0], block[1]) + 1,
                    block[1] + .5);
            frame((int) at.x(), (int) at.y());
            boolean taken = map.method_25402(at.x(), at.y(), 0);
            System.out.printf("  left click at screen (%.0f, %.0f): taken %s%n", at.x(), at.y(), taken);
        }
        map.method_16014(600, 100);
        frame(600, 100);
        System.out.println("  preview with the pointer at (600, 100): " + describe(MapAnnotations.preview(map, scope)));
        menu(0, 0, "Finish mark");
        printFile("finishing the line");

        System.out.println("== a note at the lake shore (-12, -14)");
        menu(-12, -14, "Note");
        // A blank name is tried first; the screen name printed next shows whether the editor
        // stayed open.
        editor("", "Done");
        System.out.println("  Done with a blank name: the screen is still " + screenName());
        editor("Lake camp", "Done");
        System.out.println("  named \"Lake camp\": back on " + screenName());
        printFile("adding the note");

        System.out.println("== rename the note, remove the line");
        menu(-12, -14, "Rename mark");
        editor("Lakeside camp", "Done");
        printFile("renaming the note");
        // (4, 4) is the block of the line's first point, so this right-click lands on the line
        // drawn above.
        menu(4, 4, "Remove mark");
        printFile("removing the line");

        System.out.println("== the ruler from (-2, 10) to the hill (18, 2)");
        menu(-2, 10, "Measure from here");
        // The pointer is placed over block (14, 6), not the ruler's end at (18, 2), so the printed
        // label is taken while the ruler is still open.
        EarthMapProjection.Point hill = EarthMapProjection.worldMap(map, 14.5, world.topY(14, 6) + 1, 6.5);
        map.method_16014(hill.x(), hill.y());
        frame((int) hill.x(), (int) hill.y());
        System.out.println("  pointer on (14, 6): " + MapRuler.presentation(map, 1.0).get("label").getAsString());
        menu(18, 2, "Measure to here");
        printFile("finishing the ruler");
        for (JsonElement label : MapAnnotations.labels(map, 1.0)) {
            System.out.println("  label on the map: " + label.getAsJsonObject().get("text").getAsString());
        }

        System.out.println("== the quality toggle");
        // The view read at the start of run is restored here, so the options file printed below
        // holds that view rather than TOP.
        EarthPreferences.VIEW.set(view);
        // The label is built from the current value, for example "Fast terrain: off" when
        // FAST_TERRAIN is false, and menu selects the entry whose text matches it exactly.
        menu(0, 0, "Fast terrain: " + (EarthPreferences.FAST_TERRAIN.get() ? "on" : "off"));
        System.out.println("  " + EarthPreferences.file() + " now holds:");
        // Lines that start with # are skipped, which leaves only the key=value entries of the
        // properties file.
        for (String line : Files.readAllLines(EarthPreferences.file())) {
            if (!line.startsWith("#")) System.out.println("    " + line);
        }
        // Passing null shows the menu, prints it, and closes it without taking any entry.
        menu(0, 0, null);

        System.out.println("== a line begun, then the map closed (Escape), then the world left");
        menu(-4, 4, "Draw a line");
        // The line is begun and the map closed before it is finished; the right-click after
        // reopening shows which entries are still offered.
        map.method_25419();
        System.out.println("  closed: the screen is " + screenName() + "; opened again:");
        client.method_1507(map);
        menu(-4, 4, null);
        client.leave();
        System.out.println("  after leaving, the file is read again: " + describe(MapAnnotations.saved(scope)));
    }

    private static void frame(int mouseX, int mouseY) {
        map.method_25394(CONTEXT, mouseX, mouseY, 0F);
    }

    /** Right-clicks the block where Xaero's flat map shows it, prints the menu and takes the named entry (or none). */
    private static void menu(int x, int z, String entry) {
        GuiMapAccess view = (GuiMapAccess) map;
        // Flat-map projection: the screen centre plus the block centre's offset from the camera
        // times the scale. For example, a width of 800, cameraX -4, scale 4 and x 0 give 400 +
        // (0.5 + 4) × 4 = 418.
        double sx = map.field_22789 / 2.0 + (x + 0.5 - view.earth$cameraX()) * view.earth$scale();
        double sy = map.field_22790 / 2.0 + (z + 0.5 - view.earth$cameraZ()) * view.earth$scale();
        frame((int) sx, (int) sy);
        // Button 1 is GLFW's right mouse button; the left clicks in this file use button 0.
        map.method_25402(sx, sy, 1);
        // Entries are matched by their display text, so the labels passed in by run must match the
        // menu exactly.
        List<String> names = map.menu().options().stream().map(option -> option.getDisplayName().toString()).toList();
        System.out.println("  right-click at (" + x + ", " + z + "): " + names);
        if (entry == null) {
            map.menu().close();
            return;
        }
        System.out.println("    take \"" + entry + "\"");
        map.menu().select(names.indexOf(entry));
    }

    /** Types a name in the open mark editor and presses one of its buttons. */
    private static void editor(String text, String button) {
        // Acts on whatever screen is current. Every text field gets the same text, and then every
        // button whose message equals the given name is pressed.
        class_437 editor = client.field_1755;
        for (Object widget : editor.method_25396()) {
            if (widget instanceof class_342 field) field.method_1852(text);
        }
        for (Object widget : editor.method_25396()) {
            if (widget instanceof class_4185 pressed && pressed.method_25369().toString().equals(button)) pressed.method_25306();
        }
    }

    private static String screenName() {
        class_437 screen = client.field_1755;
        return screen == null ? "the game" : screen == map ? "the map" : "\"" + screen.method_25440() + "\"";
    }

    static Path file() {
        // Resolved against the client's field_1697 directory, so the path changes with the game
        // directory that Example chose.
        return client.field_1697.toPath().resolve("xaeroearth/annotations/maps.json");
    }

    private static String describe(List<MapMark> marks) {
        List<String> out = new ArrayList<>();
        for (MapMark mark : marks) {
            // The text is included only when it is not empty, and each point is formatted to one
            // decimal place.
            out.add(mark.kind() + (mark.text().isEmpty() ? "" : " \"" + mark.text() + "\"") + " "
                    + mark.points().stream().map(p -> String.format("(%.1f, %.1f, %.1f)", p.field_1352, p.field_1351,
                            p.field_1350)).toList());
        }
        return out.isEmpty() ? "none" : String.join("; ", out);
    }

    /** The marks as the file holds them, one line each. */
    private static void printFile(String after) throws Exception {
        // Expects a top-level object holding a "maps" object whose values are arrays of marks.
        // Newlines in each scope key are replaced with spaces so each key prints on one line.
        JsonObject maps = JsonParser.parseString(Files.readString(file())).getAsJsonObject().getAsJsonObject("maps");
        System.out.println("  maps.json after " + after + ":");
        for (var scope : maps.entrySet()) {
            System.out.println("    " + scope.getKey().replace('\n', ' ') + ":");
            for (JsonElement element : scope.getValue().getAsJsonArray()) {
                JsonObject mark = element.getAsJsonObject();
                List<String> points = new ArrayList<>();
                for (JsonElement point : mark.getAsJsonArray("points")) {
                    JsonArray xyz = point.getAsJsonArray();
                    points.add(String.format("(%.1f, %.1f, %.1f)", xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(),
                            xyz.get(2).getAsDouble()));
                }
                // Only the first 8 characters of each mark's id are printed.
                System.out.println("      " + mark.get("id").getAsString().substring(0, 8) + " " + mark.get("kind").getAsString()
                        + (mark.get("text").getAsString().isEmpty() ? "" : " \"" + mark.get("text").getAsString() + "\"")
                        + " " + points);
            }
        }
    }

    private Marks() {}
}
