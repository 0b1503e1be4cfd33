/*
 * Holds the render pipelines and pass helpers for drawing unexplored-area fog, highlights and the
 * explored boundary over a map render target. The fog pipeline draws into a pass opened on both
 * the target's color and depth views. Highlight and boundary have no depth state and read terrain
 * depth through a sampler instead, so they run in a color-only pass from openColor or
 * openBoundary. Neither helper clears its attachments, so each pass draws over what the target
 * already holds.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

final class MapFogPlatform {
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath("xaeroearth", "core/map_fog");
    private static final Identifier EDGE_SHADER = Identifier.fromNamespaceAndPath("xaeroearth", "core/map_boundary");

    /**
     * An EQUAL test without depth writes limits fog to fragments whose depth matches the stored
     * value and leaves the depth buffer unchanged.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_fog"))
            .withVertexShader(SHADER).withFragmentShader(SHADER)
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .withCull(false)
            .withUniform("MapFogParameters", UniformType.UNIFORM_BUFFER)
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .build();
    /**
     * Shares its vertex shader with BOUNDARY; it differs in its fragment shader, field sampler and
     * uniform block.
     */
    static final RenderPipeline HIGHLIGHT = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_highlight"))
            .withVertexShader(EDGE_SHADER)
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/map_highlight"))
            .withCull(false)
            .withSampler("TerrainDepth")
            .withSampler("HighlightField")
            .withUniform("MapHighlightParameters", UniformType.UNIFORM_BUFFER)
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), 15))
            .build();
    static final RenderPipeline BOUNDARY = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_boundary"))
            .withVertexShader(EDGE_SHADER).withFragmentShader(EDGE_SHADER)
            .withCull(false)
            .withSampler("TerrainDepth")
            .withSampler("BoundaryField")
            .withUniform("MapBoundaryParameters", UniformType.UNIFORM_BUFFER)
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), 15))
            .build();

    /**
     * Reports whether the device's depth range runs from 0 to 1 rather than from -1 to 1.
     */
    static boolean zeroToOne() {
        return RenderSystem.getDevice().isZZeroToOne();
    }

    /**
     * clearDepth and farPlane both give 1, so a far-plane depth compares EQUAL to depth still at
     * its cleared value.
     */
    static float clearDepth() {
        return 1f;
    }

    static boolean packedHeight() {
        return true;
    }

    static RenderPass openBoundary(RenderTarget target) {
        return openColor(target, "Earth explored boundary");
    }

    static RenderPass openColor(RenderTarget target, String label) {
        return RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> label, target.getColorTextureView(), OptionalInt.empty());
    }

    static float farPlane() {
        return 1f;
    }

    /**
     * Empty clear options keep the existing color and depth, which the EQUAL fog test relies on.
     */
    static RenderPass open(RenderTarget target) {
        return RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Earth unexplored map fog", target.getColorTextureView(), OptionalInt.empty(),
                        target.getDepthTextureView(), OptionalDouble.empty());
    }

    static void draw(RenderPass pass) {
        // Three vertices with no vertex buffer make one triangle whose corners the vertex shader
        // must derive, because the vertex format is EMPTY.
        pass.draw(0, 3);
    }

    private MapFogPlatform() {
    }
}
