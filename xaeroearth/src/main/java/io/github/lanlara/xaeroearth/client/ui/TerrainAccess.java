/*
 * Gives terrain screens shared GL helpers around a static NativeTerrainScene. One helper keeps a
 * colour copy of the world framebuffer so it can be restored over the map. Another reads the map
 * depth under the mouse through a MapDepthPicker. Subclasses must assign renderer before calling
 * captureMapDepth or depthTarget.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

abstract class TerrainAccess {
    protected static NativeTerrainScene renderer;
    private static class_6367 background;

    /**
     * The cached copy is reallocated only when the target's size changes, then overwritten with
     * the target's current colour contents.
     */
    protected static void saveWorldBackground(class_276 target) {
        try (var guard = new KuiMapRenderState(null)) {
            if (background == null || background.field_1482 != target.field_1482
                    || background.field_1481 != target.field_1481) {
                releaseWorldBackground();
                background = new class_6367(
                        target.field_1482,
                        target.field_1481,
                        false,
                        class_310.field_1703);
            }
            copy(target, background);
        }
    }

    /**
     * Returns false without drawing when nothing has been saved or the saved copy is a different
     * size than the target.
     */
    protected static boolean restoreWorldBackground(class_276 target) {
        if (background == null || background.field_1482 != target.field_1482 || background.field_1481 != target.field_1481) {
            return false;
        }
        try (var guard = new KuiMapRenderState(null)) {
            copy(background, target);
        }
        return true;
    }

    private static void copy(
            class_276 source,
            class_276 destination) {
        // glBlitFramebuffer is limited by the scissor test, so scissoring is turned off for a
        // full-size copy and re-enabled in finally even if the blit throws.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GlStateManager._glBindFramebuffer(
                GL30.GL_READ_FRAMEBUFFER,
                source.field_1476);
        GlStateManager._glBindFramebuffer(
                GL30.GL_DRAW_FRAMEBUFFER,
                destination.field_1476);
        try {
            // Copies colour only, with nearest filtering; the source and destination sizes match
            // in both callers, so no scaling occurs.
            GL30.glBlitFramebuffer(
                    0,
                    0,
                    source.field_1482,
                    source.field_1481,
                    0,
                    0,
                    destination.field_1482,
                    destination.field_1481,
                    GL30.GL_COLOR_BUFFER_BIT,
                    GL11.GL_NEAREST);
        } finally {
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Safe to call repeatedly; a later save allocates a new copy.
     */
    protected static void releaseWorldBackground() {
        if (background != null) {
            background.method_1238();
            background = null;
        }
    }

    protected static class_276 mainTarget(
            class_310 client) {
        return client.method_1522();
    }

    protected static void captureMapDepth(
            class_276 target,
            MapDepthPicker picker,
            MapDepthPicker.View view,
            double mouseX,
            double mouseY) {
        // The target is paired with the renderer's depth target inside the guard so the picker
        // reads the map depth at the mouse position.
        try (var guard = new KuiMapRenderState(target, renderer.depthTarget())) {
            picker.captureFramebuffer(
                    target.field_1476,
                    view,
                    target.field_1482,
                    target.field_1481,
                    false,
                    mouseX,
                    mouseY);
        }
    }

    public static KuiMapDepthTarget depthTarget() {
        return renderer.depthTarget();
    }
}
