package io.github.lanlara.xaeroearth.example;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/**
 * The "minimap" scenario: the player on the small world's hill side, a note saved on the lake shore through the
 * world map's right-click menu, then minimap frames as Xaero draws them with the mod's two minimap hooks.
 */
final class Minimap {
    /** Xaero's minimap: buffer size, view half-width in pixels, zoom, and the player's heading (ps, pc). */
    private static final int BUFFER = 320;
    private static final int VIEW = 100;
    private static final double ZOOM = 2.0;
    private static final double HEADING = Math.toRadians(30);

    static void run(class_310 client) throws Exception {
        client.openWindow(640, 480);
        class_638 world = SmallWorld.create();
        class_746 player = client.join(world, 6.5, 70, 4.5);
        player.method_5814(6.5, world.topY(6, 4) + 1, 4.5);
        MapProcessor processor = new MapProcessor(world, "example");
        processor.explore(0, 0, 4);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));

        // A note on the lake shore, named through the world map's right-click menu as a player would.
        EarthGuiMap map = new EarthGuiMap(processor, 0, 0, 2.0);
        client.method_1507(map);
        map.method_25402(map.field_22789 / 2.0 + (-12 - 0) * 2.0 + 1, map.field_22790 / 2.0 + (-14 - 0) * 2.0 + 1, 1);
        ArrayList<RightClickOption> options = map.getRightClickOptions();
        // The host does not apply mixins: this is the right-click menu hook adding the mod's options.
        MapAnnotations.addOptions(map, options);
        // A note from an earlier run is there already: it is renamed rather than added again.
        boolean saved = options.stream().anyMatch(option -> option.getDisplayName().toString().equals("Rename mark"));
        for (RightClickOption option : options) {
            if (option.getDisplayName().toString().equals(saved ? "Rename mark" : "Note")) option.onAction(map);
        }
        var editor = client.field_1755;
        for (Object widget : editor.method_25396()) {
            if (widget instanceof class_342 text) text.method_1852("Lake camp");
        }
        for (Object widget : editor.method_25396()) {
            if (widget instanceof class_4185 button && button.method_25369().toString().equals("Done")) button.method_25306();
        }
        client.method_1507(null);
        var marks = MapAnnotations.saved(io.github.lanlara.xaeroearth.client.mapmark.MapScope.selected(processor));
        System.out.println("saved marks: " + marks);
        class_243 spot = marks.get(0).points().get(0);

        MinimapFBORenderer minimap = new MinimapFBORenderer();
        minimap.loadFrameBuffer(BUFFER);
        minimap.setZoom(ZOOM);
        MinimapElementMapRendererHandler elements = new MinimapElementMapRendererHandler();
        double ps = Math.cos(HEADING);
        double pc = Math.sin(HEADING);
        class_332 graphics = new class_332();
        Vector3f note = null;
        // Frames keep coming while the full-block tiles around the player are meshed on the worker.
        for (int frame = 0; frame < 40; frame++) {
            client.method_1574();
            class_243 position = player.method_19538();
            drawTerrain(minimap, position, world);
            // Xaero places its elements inside the same frame; the marker hook moves each to its 3D spot.
            elements.prepare(VIEW, position.field_1352, position.field_1350, ZOOM, ps, pc);
            note = NativeMinimapTerrain.projectMarker(spot.field_1352, 32767, spot.field_1350);
            if (frame == 39) {
                graphics.texts().clear();
                NativeMinimapTerrain.paintLabels(VIEW, (font, text, x, y) -> graphics.method_51433(font, text, x, y, 0xFFE9F8FF, true));
            }
            elements.afterRender(graphics, new MinimapElementRenderInfo(), new class_4597.class_4598());
            finish(minimap);
            Thread.sleep(50);
        }
        Path png = Example.OUT.resolve("minimap.png");
        minimap.scaling().readColor().method_4314(png);
        System.out.println("minimap terrain painted: " + (note != null) + ", rotation buffer filter "
                + (minimap.rotation().filter() == GL11.GL_NEAREST ? "nearest" : "linear"));
        double dx = (spot.field_1352 - 6.5) * ZOOM;
        double dz = (spot.field_1350 - 4.5) * ZOOM;
        System.out.printf("note 'Lake camp' at %s projects to (%.1f, %.1f) from the minimap centre "
                + "(Xaero's flat map would put it at (%.1f, %.1f))%n", spot, note.x, note.y,
                ps * dx - pc * dz, pc * dx + ps * dz);
        System.out.println("labels painted: " + graphics.texts());
        System.out.println("wrote " + png);
    }

    /** The host does not apply mixins: this is what MinimapTerrainMixin.earth$terrain does at the chunk grid read. */
    private static void drawTerrain(MinimapFBORenderer minimap, class_243 position, class_638 world) {
        ImprovedFramebuffer target = minimap.scaling();
        NativeMinimapTerrain.draw(target, position, minimap.getZoom(), VIEW, world.method_27983(), false, false, 0,
                Math.cos(HEADING), Math.sin(HEADING));
    }

    /** What MinimapTerrainMixin.earth$finish does at the end of renderChunksToFBO. */
    private static void finish(MinimapFBORenderer minimap) {
        if (NativeMinimapTerrain.painted()) minimap.rotation().setFilterMode(GL11.GL_NEAREST);
        else minimap.rotation().setFilterMode(GL11.GL_LINEAR);
        NativeMinimapTerrain.finishMarkers();
    }
}
