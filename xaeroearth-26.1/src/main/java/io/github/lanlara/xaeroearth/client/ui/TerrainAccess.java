/*
 * Holds static state shared by map screens: a terrain scene renderer and a GPU copy of the world
 * frame shown behind a transparent map. saveWorldBackground copies a framebuffer into a cached
 * target, reallocating it when size or color format changes. restoreWorldBackground copies it back
 * only when sizes still match. releaseWorldBackground frees it. Helpers also expose the main
 * render target and pass a GL depth texture to a depth picker.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;

import net.minecraft.client.Minecraft;

abstract class TerrainAccess {
    protected static NativeTerrainScene renderer;
    /** Copy of the world frame shown behind a transparent map, kept on the GPU. */
    private static TextureTarget background;

    /** Direct 1:1 GPU color copy. No main-thread CPU readback. */
    protected static void saveWorldBackground(RenderTarget scene) {
        // Any mismatch, or no snapshot yet, forces a fresh allocation, so the copy below always
        // has matching dimensions.
        if (background == null
            || background.width != scene.width
            || background.height != scene.height
            || background.getColorTexture().getFormat() != scene.getColorTexture().getFormat()) {
            releaseWorldBackground();
            // false requests no depth buffer; only color is copied.
            background = new TextureTarget("Earth transparent map background", scene.width, scene.height, false);
        }
        copy(scene, background);
    }

    /** True only after a snapshot for the current framebuffer size exists. */
    protected static boolean restoreWorldBackground(RenderTarget scene) {
        // After a window resize the stale snapshot is not used, and the caller's target is left
        // unchanged.
        if (background == null || background.width != scene.width || background.height != scene.height) {
            return false;
        }
        copy(background, scene);
        return true;
    }

    private static void copy(RenderTarget src, RenderTarget dst) {
        // Copies mip level 0 from origin to origin over the full source size; callers ensure the
        // destination has the same size.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
            src.getColorTexture(), dst.getColorTexture(), 0,
            0, 0, 0, 0,
            src.width, src.height);
    }

    protected static void releaseWorldBackground() {
        if (background != null) {
            background.destroyBuffers();
            // Clearing the reference makes the next save allocate anew and restore return false.
            background = null;
        }
    }

    protected static RenderTarget mainTarget(Minecraft minecraft) { return minecraft.getMainRenderTarget(); }

    protected static void captureMapDepth(RenderTarget target, MapDepthPicker picker, MapDepthPicker.View view,
                                         double mouseX, double mouseY) {
        // The picker takes a raw GL texture id, so capture is skipped silently for other texture
        // types.
        if (target.getDepthTexture() instanceof GlTexture depth) {
            picker.captureTexture(depth.glId(), view, target.width, target.height, false, mouseX, mouseY);
        }
    }
}
