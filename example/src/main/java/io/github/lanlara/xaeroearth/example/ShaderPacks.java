/*
 * Runs the shader-pack scenario from start to end. It finds the toggle among the shader-pack
 * screen's widgets by its x position and presses it, pressing a second time only if SHADER_PACK is
 * still off. After each press it prints the label and the saved preference line. It then installs
 * the bundled "sunlit" pack, joins a small world and renders the world map for 41 frames. The last
 * frame's shader-pack pass is read from the scene held in a private static field and split into
 * draws the pack took and draws left over. Both are reported with a count of written shadow-depth
 * texels, and the frame is saved as a PNG.
 */
package io.github.lanlara.xaeroearth.example;

import host.SmallWorld;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gui.screen.ShaderPackScreen;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_638;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/**
 * The "shaderpack" scenario: Iris's shader-pack screen with the mod's toggle, pressed once; then, with the example's
 * pack ("sunlit") in use and the toggle on, the world map's Earth view drawn through the pack.
 */
final class ShaderPacks {
    static void run(class_310 client) throws Exception {
        client.openWindow(800, 480);

        ShaderPackScreen screen = new ShaderPackScreen(null);
        client.method_1507(screen);
        class_4185 toggle = null;
        for (Object widget : screen.method_25396()) {
            // When several widgets match, the last one in widget order is kept.
            if (widget instanceof class_4185 button && button.x == 6) toggle = button;
        }
        System.out.println("shader-pack screen: \"" + toggle.method_25369() + "\" at (" + toggle.x + ", " + toggle.y
                + "), " + toggle.width + " x " + toggle.height);
        toggle.method_25306();
        System.out.println("pressed: \"" + toggle.method_25369() + "\", saved " + saved("shader_pack"));
        // The button is pressed a second time, and its label and saved line printed again, only
        // when SHADER_PACK reads false after the first press.
        if (!EarthPreferences.SHADER_PACK.get()) {
            toggle.method_25306();
            System.out.println("pressed again: \"" + toggle.method_25369() + "\", saved " + saved("shader_pack"));
        }
        client.method_1507(null);

        // Path.of on the resource's URI needs the pack to be a plain directory on the file system.
        Iris.setCurrentPack(new ShaderPack(Path.of(ShaderPacks.class.getResource("/shaderpacks/sunlit").toURI())));
        class_638 world = SmallWorld.create();
        // The player stands one above world.topY(6, 4), at the middle of column 6, 4 (x 6.5, z
        // 4.5).
        client.join(world, 6.5, world.topY(6, 4) + 1, 4.5);
        MapProcessor processor = new MapProcessor(world, "example");
        processor.explore(0, 0, 3);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));
        GuiMap map = new GuiMap(processor, 0, 0, 3.0);
        class_332 context = new class_332();
        client.method_1507(map);
        // The options file may have fast terrain on (the start scenario flips it); this view shows full blocks.
        EarthPreferences.FAST_TERRAIN.set(false);
        // Frames keep coming while the full-block tiles in view are meshed on the worker.
        for (int frame = 0; frame < 40; frame++) {
            // Each frame renders with the mouse at the screen centre, followed by method_1574. The
            // 40 sleeps of 40 ms give the worker about 1.6 s in all.
            map.method_25394(context, map.field_22789 / 2, map.field_22790 / 2, 0F);
            client.method_1574();
            Thread.sleep(40);
        }
        // One more frame after the loop, so the pass read below belongs to the latest frame.
        map.method_25394(context, map.field_22789 / 2, map.field_22790 / 2, 0F);
        NativeTerrainScene.ShaderPackPass pass = scene().shaderPackPass();
        List<KuiNativeTerrainRenderer.Draw> through = new ArrayList<>(pass.draws());
        // The pack's draws are the pass's draws minus remaining. removeAll compares with equals,
        // so any draw equal to a remaining one is dropped too.
        through.removeAll(pass.result().remaining());
        // The scene hands its surface over first.
        KuiNativeTerrainRenderer.Draw surface = scene().visibleSurface() == null ? null : pass.draws().get(0);
        System.out.println("drawn through the pack (" + pass.result().layers() + "): " + describe(through, surface));
        System.out.println("left for the map's own renderer: " + describe(pass.result().remaining(), surface));
        System.out.println("pack shadow map: " + shadowTexels() + " texels hold the map's shadow casters");
        Path png = Example.OUT.resolve("shaderpack.png");
        client.method_1522().readColor().method_4314(png);
        System.out.println("wrote " + png);
        // Closed last, after every read of the scene and the framebuffer above.
        NativeMapTerrain.close();
    }

    /**
     * Sorts draws into three kinds: the one equal to surfaceDraw, those whose chunkMask is 15
     * (counted as whole tiles), and the rest, whose masks are listed. Example: masks [15, 15, 3]
     * with no surface give "2 whole block tiles, 1 tiles showing part of their chunks (masks
     * [3])".
     */
    private static String describe(List<KuiNativeTerrainRenderer.Draw> draws, KuiNativeTerrainRenderer.Draw surfaceDraw) {
        // An empty list gives "nothing" instead of "0 whole block tiles".
        if (draws.isEmpty()) return "nothing";
        int tiles = 0;
        List<Integer> partial = new ArrayList<>();
        String surface = "";
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            if (draw.equals(surfaceDraw)) {
                surface = "the surface, ";
            } else if (draw.chunkMask() == 15) {
                tiles++;
            } else {
                partial.add(draw.chunkMask());
            }
        }
        return surface + tiles + " whole block tiles" + (partial.isEmpty() ? "" : ", " + partial.size()
                + " tiles showing part of their chunks (masks " + partial + ")");
    }

    /** Texels of the pack's shadow depth nearer than its far end, written by the map's casters. */
    private static String shadowTexels() {
        // Resolution is the side of the square depth texture, so a side of 2048 reads 4,194,304
        // floats.
        ShadowRenderTargets targets = ShadowRenderer.last.targets();
        int size = targets.getResolution();
        // Off-heap buffer with one float per texel. MemoryUtil memory is not garbage collected, so
        // it is freed explicitly below.
        FloatBuffer depth = MemoryUtil.memAllocFloat(size * size);
        // The current 2D binding is saved and rebound afterwards, so the read leaves the texture
        // binding as it was.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, targets.getDepthTexture());
        // Mip level 0 is read as float depth, one value per texel.
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        int written = 0;
        // Reads by absolute index, so the buffer's position does not matter.
        for (int i = 0; i < size * size; i++) if (depth.get(i) < 1F) written++;
        MemoryUtil.memFree(depth);
        return written + " of " + size * size;
    }

    /**
     * Reads the field renderer declared on NativeMapTerrain's superclass. get(null) requires that
     * field to be static, and the cast needs it to hold a NativeTerrainScene.
     */
    private static NativeTerrainScene scene() throws ReflectiveOperationException {
        Field renderer = NativeMapTerrain.class.getSuperclass().getDeclaredField("renderer");
        renderer.setAccessible(true);
        return (NativeTerrainScene) renderer.get(null);
    }

    /**
     * Returns the first preferences line starting with key plus "=". The "=" keeps a longer key
     * that shares the prefix from matching. With no such line it returns a "not saved" note.
     */
    private static String saved(String key) throws Exception {
        for (String line : Files.readAllLines(EarthPreferences.file())) {
            if (line.startsWith(key + "=")) return line;
        }
        return key + " not saved";
    }
}
