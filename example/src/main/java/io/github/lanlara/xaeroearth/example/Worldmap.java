package io.github.lanlara.xaeroearth.example;

import host.ChunkHighlighter;
import host.SmallWorld;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaero.map.highlight.DimensionHighlighterHandler;

/**
 * The "worldmap" scenario: the small world explored only around the middle, one chunk highlighted by a claims
 * highlighter, an area marked on the map and a route to the hill; the world map opens in the Earth view, one frame
 * goes to worldmap.png, and two screen points are picked.
 */
final class Worldmap {
    static void run(class_310 client) throws Exception {
        client.openWindow(800, 500);
        class_638 world = SmallWorld.create();
        client.join(world, -40.5, world.topY(-41, 10) + 1, 10.5);
        MapProcessor processor = new MapProcessor(world, "example");
        processor.explore(-8, -8, 2);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));

        // Xaero's map asks its highlighters for every chunk it draws; the mod's hook hands each answer on.
        ChunkHighlighter claims = new ChunkHighlighter();
        claims.set(1, -1, 0xFFE04848);
        DimensionHighlighterHandler highlights = new DimensionHighlighterHandler(world.method_27983(), List.of(claims));
        for (int chunkX = -4; chunkX <= 3; chunkX++) {
            for (int chunkZ = -4; chunkZ <= 3; chunkZ++) {
                if (!processor.isExplored(chunkX * 16, chunkZ * 16)) continue;
                highlights.applyChunkHighlightColors(chunkX, chunkZ);
            }
        }

        GuiMap map = new GuiMap(processor, -4, -6, 4.0);
        client.method_1507(map);
        class_332 context = new class_332();
        // Seen from above the Earth view lines up with Xaero's flat map, so the area's corners are placed there.
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        frame(map, context, 400, 250);
        menu(map, screen(map, -14, -12), "Mark an area");
        for (int[] corner : new int[][] {{-2, -14}, {-2, 2}, {-14, 2}}) {
            int[] at = screen(map, corner[0], corner[1]);
            System.out.println("area corner click at " + corner[0] + ", " + corner[1] + ": "
                    + map.method_25402(at[0], at[1], 0));
        }
        menu(map, screen(map, -8, -6), "Finish mark");
        System.out.println("saved marks: " + MapAnnotations.saved(MapScope.selected(processor)).stream()
                .map(mark -> mark.kind() + " " + mark.points()).toList());

        System.out.println("route to the hill: " + PlayerNavigation.start(new class_2338(SmallWorld.HILL_X, 77, 4), false));
        client.method_1574();
        System.out.println("route label: " + NavigationTrace.distanceLabel(world));

        EarthPreferences.VIEW.set(EarthPreferences.View.PERSPECTIVE);
        // The options file may have fast terrain on (the start scenario flips it); this view shows full blocks.
        EarthPreferences.FAST_TERRAIN.set(false);
        // Frames keep coming while the full-block tiles in view are meshed on the worker.
        for (int i = 0; i < 30; i++) {
            frame(map, context, 400, 250);
            client.method_1574();
            Thread.sleep(40);
        }
        frame(map, context, 400, 250);
        Path png = Example.OUT.resolve("worldmap.png");
        client.method_1522().readColor().method_4314(png);
        System.out.println("Earth view active: " + NativeMapTerrain.active() + ", camera " + NativeMapTerrain.camera().mode()
                + " at zoom " + NativeMapTerrain.camera().zoom());
        for (int[] point : new int[][] {{400, 300}, {400, 20}}) {
            System.out.println("pick at screen (" + point[0] + ", " + point[1] + "): "
                    + EarthMapProjection.pick(map, point[0], point[1]));
        }
        System.out.println("wrote " + png);
    }

    private static void frame(GuiMap map, class_332 context, int mouseX, int mouseY) {
        map.method_25394(context, mouseX, mouseY, 0F);
    }

    /** Where Xaero's flat map shows a block's middle. */
    private static int[] screen(GuiMap map, double x, double z) {
        GuiMapAccess view = (GuiMapAccess) map;
        return new int[] {(int) Math.round(map.field_22789 / 2.0 + (x + 0.5 - view.earth$cameraX()) * view.earth$scale()),
                (int) Math.round(map.field_22790 / 2.0 + (z + 0.5 - view.earth$cameraZ()) * view.earth$scale())};
    }

    /** Right-clicks and picks the named entry. */
    private static void menu(GuiMap map, int[] at, String entry) {
        map.method_25402(at[0], at[1], 1);
        for (RightClickOption option : map.menu().options()) {
            if (option.getDisplayName().toString().equals(entry)) {
                System.out.println("right-click menu: " + entry);
                option.onAction(map);
            }
        }
        map.menu().close();
    }
}
