/*
 * Sets up the alpha channel of a minimap render target. background fills the color texture with
 * zero color and a uniform alpha taken from a percentage. resolve then runs one three-vertex draw
 * over the same target through a fixed pipeline that depth-tests against the target's depth
 * texture.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

final class MinimapAlpha implements AutoCloseable {
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("xaeroearth", "core/minimap_alpha");
    /**
     * No vertex data is bound (EMPTY format), so the shader must place the three vertices itself;
     * the NOT_EQUAL compare lets fragments pass only where stored depth differs from the incoming
     * depth.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "minimap_alpha"))
        .withVertexShader(SHADER)
        .withFragmentShader(SHADER)
        .withCull(false)
        .withShaderDefine("EARTH_FAR_DEPTH", 1.0F)
        .withDepthStencilState(new DepthStencilState(CompareOp.NOT_EQUAL, false))
        .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
        .withColorTargetState(new ColorTargetState(Optional.empty(), 8))
        .build();

    void background(RenderTarget target, int percent) {
        // Scales 0–100 to 0–255, e.g. percent 50 gives round(127.5) = 128.
        int alpha = Math.round(percent * 255.0F / 100.0F);
        // Alpha goes in the top byte with RGB zero, so 128 packs to 0x80000000.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), alpha << 24);
    }

    void resolve(RenderTarget target, NativeTerrainScene scene) {
        // Empty clear values keep the existing color and depth contents, so the draw works on what
        // is already there.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Earth minimap alpha",
            target.getColorTextureView(), OptionalInt.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            // Three vertices form a single triangle.
            pass.draw(0, 3);
        }
    }

    @Override
    public void close() {
    }
}
