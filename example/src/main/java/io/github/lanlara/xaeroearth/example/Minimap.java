package io.github.lanlara.xaeroearth.example;

import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.opengl.GL11;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.module.MinimapSession;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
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
        GuiMap map = new GuiMap(processor, 0, 0, 2.0);
        client.method_1507(map);
        map.method_25402(map.field_22789 / 2.0 + (-12 - 0) * 2.0 + 1, map.field_22790 / 2.0 + (-14 - 0) * 2.0 + 1, 1);
        List<RightClickOption> options = map.menu().options();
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
        // Xaero shows a waypoint of unknown height at the note.
        minimap.elements().add(spot.field_1352, 32767, spot.field_1350);
        double ps = Math.cos(HEADING);
        double pc = Math.sin(HEADING);
        class_332 graphics = new class_332();
        // Frames keep coming while the full-block tiles around the player are meshed on the worker.
        for (int frame = 0; frame < 40; frame++) {
            client.method_1574();
            graphics.texts().clear();
            minimap.renderChunksToFBO(new MinimapSession(), graphics, new MinimapProcessor(), player.method_19538(),
                    world.method_27983(), 1.0, VIEW, 0F, 0, false, false, 0, ps, pc, false, new CustomVertexConsumers());
            Thread.sleep(50);
        }
        Path png = Example.OUT.resolve("minimap.png");
        minimap.scaling().readColor().method_4314(png);
        System.out.println("rotation buffer filter " + (minimap.rotation().filter() == GL11.GL_NEAREST
                ? "nearest (Earth terrain painted)" : "linear (no Earth terrain)") + ", minimap zoom in use " + minimap.getZoom());
        double[] note = minimap.elements().placed().get(0);
        double dx = (spot.field_1352 - 6.5) * minimap.getZoom();
        double dz = (spot.field_1350 - 4.5) * minimap.getZoom();
        System.out.printf("note 'Lake camp' at %s projects to (%.1f, %.1f) from the minimap centre "
                + "(Xaero's flat map would put it at (%.1f, %.1f))%n", spot, note[0], note[1],
                ps * dx - pc * dz, pc * dx + ps * dz);
        System.out.println("labels painted: " + graphics.texts());
        System.out.println("wrote " + png);
    }
}
