/*
 * Defines the render pipelines and small render-pass helpers for the Earth navigation trace and
 * the terrain scan effect. SCAN_PIPELINE draws a full-screen triangle with no vertex buffer and
 * samples the scene's color and depth. PIPELINE draws textured triangles from a vertex buffer over
 * the scene, with depth testing. Callers open a pass with open or scanPass, set the pipeline and
 * uniforms themselves, then draw through screenTriangle or draw.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class NavigationRenderPlatform {
    /**
     * Fixed at false and returned by reverseDepth, so depth is treated with the standard
     * near-to-far direction rather than reversed.
     */
    static final boolean REVERSE_DEPTH = false;
    /**
     * It has an empty vertex format because the screenquad vertex shader makes its own three
     * vertices, and no depth-stencil state because its pass has no depth attachment.
     */
    static final RenderPipeline SCAN_PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "terrain_scan"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/terrain_scan"))
            .withSampler("SceneColor")
            .withSampler("SceneDepth")
            .withUniform("TerrainScanParameters", UniformType.UNIFORM_BUFFER)
            .withCull(false)
            .withDepthStencilState(Optional.empty())
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .build();
    private static final Identifier SHADER = Identifier.fromNamespaceAndPath(
            "xaeroearth", "core/navigation_trace"
    );
    /**
     * The depth test comes from the default state but depth writes are off, so scene geometry
     * hides the translucent trace while the trace writes no depth of its own.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withUniform("NavigationParameters", UniformType.UNIFORM_BUFFER)
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "navigation_trace"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.TRIANGLES)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    private NavigationRenderPlatform() {
    }

    /**
     * Neither color nor depth is cleared, so the scene already in the target stays and the trace
     * is depth-tested against the scene's own depth.
     */
    static RenderPass open(RenderTarget target, CommandEncoder encoder) {
        return encoder.createRenderPass(
                () -> "Earth navigation trace",
                target.getColorTextureView(),
                OptionalInt.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
        );
    }

    static RenderTarget mainTarget(Minecraft minecraft) {
        return minecraft.getMainRenderTarget();
    }

    /**
     * Sized to the scene with no depth buffer; TerrainScanRenderer recreates it whenever the scene
     * size changes.
     */
    static TextureTarget scanTarget(RenderTarget scene) {
        return new TextureTarget("Earth terrain scan", scene.width, scene.height, false);
    }

    /**
     * Color-only pass with no clear and no depth attachment, since the scan reads scene depth
     * through a sampler instead.
     */
    static RenderPass scanPass(RenderTarget target, CommandEncoder encoder) {
        return encoder.createRenderPass(() -> "Earth terrain scan", target.getColorTextureView(), OptionalInt.empty());
    }

    static boolean zeroToOne() {
        return RenderSystem.getDevice().isZZeroToOne();
    }

    static boolean reverseDepth() {
        return REVERSE_DEPTH;
    }

    /**
     * Draws three vertices from index 0 with no vertex buffer bound, for pipelines whose vertex
     * shader places a full-screen triangle itself.
     */
    static void screenTriangle(RenderPass pass) {
        pass.draw(0, 3);
    }

    /**
     * Binds the buffer at slot 0 and draws vertexCount vertices from the start, three per triangle
     * in PIPELINE's POSITION_TEX layout.
     */
    static void draw(RenderPass pass, GpuBuffer vertices, int vertexCount) {
        pass.setVertexBuffer(0, vertices);
        pass.draw(0, vertexCount);
    }
}
