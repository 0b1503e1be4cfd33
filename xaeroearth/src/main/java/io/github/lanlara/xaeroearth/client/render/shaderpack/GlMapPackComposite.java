/*
 * Composites the shader pack's offscreen color and depth, plus coarse LOD color, height and
 * coverage textures, into the output target by drawing one three-vertex triangle list with a
 * lazily built GL program. render binds five textures to units 0 to 4 and clears the sampler
 * objects on those units. It then sets depth test LEQUAL with depth writes on and fills uniforms
 * from the depth mapping, the region and the LOD transition view. After the draw it restores every
 * previous texture and sampler binding and the active unit, even if drawing throws. The program
 * and vertex array are created on the first render and freed by close.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/** Composites the shader pack target's color and depth into the live map. */
final class GlMapPackComposite implements AutoCloseable {
    /**
     * Null until the first render; close sets it back to null so a later render rebuilds it.
     */
    private KuiMapGlProgram program;
    /**
     * Vertex array bound for the draw; no buffers or attributes are attached to it here, and 0
     * means it is not allocated.
     */
    private int array;

    void render(
            class_276 input,
            class_276 output,
            KuiMapDepthTarget depth,
            MapPackDepthMapping mapping,
            MapPackRegion region,
            MapPackLodTransition<Integer> transition
    ) {
        // All GL work runs inside the state scope opened for the output and depth targets, which
        // is closed even when drawing fails.
        try (KuiMapRenderState state = new KuiMapRenderState(output, depth)) {
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "map_pack_composite");
                array = GL30.glGenVertexArrays();
            }

            // Saved so the unit that was active before this call is active again afterwards.
            int textureUnit = GlStateManager._getActiveTexture();
            int color = input.method_30277();
            // Units 0 to 4 in order. Without a transition, units 2 to 4 reuse the pack color
            // texture so each sampler still has a texture bound, and the DISABLED view supplies
            // the coarse uniforms.
            int[] textures = {
                    color,
                    input.method_30278(),
                    transition == null ? color : transition.color(),
                    transition == null ? color : transition.height(),
                    transition == null ? color : transition.coverage()
            };
            int[] previous = new int[textures.length];
            int[] samplers = new int[textures.length];
            // bind leaves unit i active, so the GL_SAMPLER_BINDING query reads unit i's sampler.
            // Binding sampler 0 then makes each texture's own parameters apply.
            for (int i = 0; i < textures.length; i++) {
                previous[i] = bind(GL13.GL_TEXTURE0 + i, textures[i]);
                samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
                GL33.glBindSampler(i, 0);
            }
            try {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
                RenderSystem.disableCull();
                RenderSystem.disableBlend();
                program.bind();
                program.sampler("PackColor", 0);
                program.sampler("PackDepth", 1);
                program.sampler("CoarseColor", 2);
                program.sampler("CoarseHeight", 3);
                program.sampler("DetailCoverage", 4);
                // One vec4 carries the x and y scale followed by the x and y offset.
                program.vector("PackRaster", mapping.xScale(), mapping.yScale(), mapping.xOffset(), mapping.yOffset());
                program.vector("PackOrigin", region.x(), region.bottom(), 0.0f, 0.0f);
                MapPackLodTransition.View view = transition == null
                        ? MapPackLodTransition.View.DISABLED
                        : transition.view();
                program.matrix("PackWorldFromClip", view.inverse());
                program.vector("CoarseSurface", view.originX(), view.originZ(), view.step(), view.brightness());
                program.vector("CoarseGrid", view.coverageX(), view.coverageZ(), view.width(), view.cameraY());
                program.vector("CoarseDepth", view.depthScale(), view.depthBias(), view.packedHeight(), 0.0f);
                GlStateManager._glBindVertexArray(array);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                // Runs in reverse so unit 0 is the last one touched, before the saved active unit
                // is put back.
                for (int i = previous.length - 1; i >= 0; i--) {
                    bind(GL13.GL_TEXTURE0 + i, previous[i]);
                    GL33.glBindSampler(i, samplers[i]);
                }
                GlStateManager._activeTexture(textureUnit);
            }
        }
    }

    /**
     * Activates the given unit, records its current 2D texture, binds the new texture and returns
     * the recorded one for later restoration.
     */
    private static int bind(int target, int texture) {
        GlStateManager._activeTexture(target);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(texture);
        return previous;
    }

    @Override
    public void close() {
        if (program != null) {
            program.close();
            program = null;
        }
        // Guarded and zeroed so close can run more than once without deleting a name twice.
        if (array != 0) {
            GL30.glDeleteVertexArrays(array);
        }
        array = 0;
    }
}
