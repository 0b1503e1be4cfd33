/*
 * Runs two OpenGL passes over a render target, each wrapping its state changes in a
 * KuiMapRenderState. background clears the colour to black with the given alpha percentage.
 * resolve draws one triangle that writes only alpha, tested against the scene's depth target. The
 * program and vertex array are created on the first resolve and released by close, which nulls the
 * program so a later resolve creates them again.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/// Applies Xaero's minimap alpha to the native terrain plane.
final class MinimapAlpha implements AutoCloseable {
    private KuiMapGlProgram program;
    private int triangle;

    void background(class_276 target, int percent) {
        try (var state = new KuiMapRenderState(target)) {
            RenderSystem.colorMask(true, true, true, true);
            // Only alpha varies, so a percent of 50 clears to black at alpha 0.5.
            GlStateManager._clearColor(0, 0, 0, percent / 100.0F);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, class_310.field_1703);
        }
    }

    void resolve(class_276 target, NativeTerrainScene scene) {
        try (var state = new KuiMapRenderState(target, scene.depthTarget())) {
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "minimap_alpha");
                triangle = GL30.glGenVertexArrays();
            }
            // Only alpha is written, and depth is tested but not stored. Fragments pass only where
            // the triangle's depth differs from the scene depth target's value.
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_NOTEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            program.bind();
            // The vertex array has nothing attached, so the three vertices take their positions
            // from the shader alone.
            GlStateManager._glBindVertexArray(triangle);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        }
    }

    @Override public void close() {
        // Calling close before any resolve does nothing, since nothing was created yet.
        if (program == null) return;
        program.close();
        GL30.glDeleteVertexArrays(triangle);
        program = null;
    }
}
