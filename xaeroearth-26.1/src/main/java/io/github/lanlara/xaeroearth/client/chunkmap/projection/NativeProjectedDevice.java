/*
 * Wraps the Blaze3D device calls behind projected map tiles: fixed 258×258 targets, mapped-buffer
 * readback, color upload, and pipelines for depth encoding and tile compositing. encode() samples
 * a source target's depth texture and writes into another target's color texture. The composite
 * pipeline samples two color textures plus the encoded depth and takes a uniform buffer. draw()
 * issues one three-vertex call with no vertex buffer.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

final class NativeProjectedDevice {
    /**
     * Depth is not reversed here, which matches clear() writing 1.0 as the far depth.
     */
    static boolean reverseDepth() {
        return false;
    }

    static String cacheVariant() {
        return "|device-26.1-rgba8";
    }

    static void copyMapped(GpuBuffer buffer, ByteBuffer destination, int bytes) {
        // Maps the buffer for reading only; try-with-resources unmaps it when the copy ends.
        try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer, true, false)) {
            // Duplicates keep both buffers' positions and limits untouched; destination needs at
            // least bytes of capacity, or put throws.
            destination.duplicate().clear().put(view.data().duplicate().limit(bytes));
        }
    }

    static TextureTarget target(String label, boolean depth) {
        // The size must agree with the 258×258 region that upload() writes.
        return new TextureTarget(
                label,
                258,
                258,
                depth
        );
    }

    static Matrix4f projection(Matrix4f matrix) {
        // On zero-to-one clip devices, premultiplying gives z' = 0.5z + 0.5w, so NDC depth -1
        // becomes 0 and 1 stays 1; otherwise the same instance is returned.
        return RenderSystem.getDevice().isZZeroToOne()
                ? new Matrix4f().m22(0.5F).m32(0.5F).mul(matrix)
                : matrix;
    }

    static void clear(TextureTarget target) {
        // Clears color at mip level 0 and depth to 1.0.
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                target.getColorTexture(), 0,
                target.getDepthTexture(), 1.0D
        );
    }

    static void upload(TextureTarget target, ByteBuffer rgba) {
        // rgba must supply 258 × 258 × 4 bytes, written at mip 0 from the origin; the duplicate
        // leaves the caller's position unchanged.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                target.getColorTexture(), rgba.duplicate(), NativeImage.Format.RGBA,
                0, 0, 0, 0,
                258, 258
        );
    }

    static RenderPipeline coveragePipeline() {
        // Differs from depthPipeline only in its fragment shader and color write mask.
        return encoding("projected_native_coverage", 8);
    }

    static RenderPipeline depthPipeline() {
        return encoding("projected_native_depth", 15);
    }

    private static RenderPipeline encoding(String name, int colorMask) {
        // Shares one vertex shader and picks the fragment shader by name; no blend function and no
        // depth state are set.
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", name))
                .withVertexShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/projected_native"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/" + name))
                .withSampler("SourceDepth")
                .withCull(false)
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                .withColorTargetState(new ColorTargetState(Optional.empty(), colorMask))
                .build();
    }

    static void encode(RenderPipeline pipeline, TextureTarget output, TextureTarget source) {
        // Draws into output's color only, with no clear and no depth attachment.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth projected depth encoding", output.getColorTextureView(), OptionalInt.empty()
        )) {
            pass.setPipeline(pipeline);
            // Nearest filtering keeps depth samples from being interpolated between texels.
            pass.bindTexture("SourceDepth", source.getDepthTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            draw(pass);
        }
    }

    static RenderPipeline compositePipeline() {
        Identifier shader = Identifier.fromNamespaceAndPath("xaeroearth", "core/projected_native_tile");
        // DEFAULT depth-stencil state makes tiles depth-test against the target's depth texture.
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "projected_native_tile"))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withUniform("ProjectedTileParams", UniformType.UNIFORM_BUFFER)
                .withSampler("LowColor")
                .withSampler("HighColor")
                .withSampler("EncodedDepth")
                .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
                .withCull(false)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .build();
    }

    static RenderPass openComposite(RenderTarget target) {
        // Neither color nor depth is cleared, so tiles draw over existing content; the caller must
        // close the returned pass.
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Earth projected map tiles", target.getColorTextureView(), OptionalInt.empty(),
                target.getDepthTextureView(), OptionalDouble.empty()
        );
    }

    // Three vertices with no vertex buffer; positions come from the vertex shader.
    static void draw(RenderPass pass) {
        pass.draw(0, 3);
    }

    private NativeProjectedDevice() {
    }
}
