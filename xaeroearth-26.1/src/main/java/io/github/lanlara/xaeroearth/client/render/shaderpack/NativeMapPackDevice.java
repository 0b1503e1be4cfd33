/*
 * Builds the pipelines and helpers that draw Earth map terrain through a shader-pack path and
 * composite it over a destination target. compatibleTerrain checks that a vertex format has the
 * exact 52-byte layout the terrain pipelines expect. initializeTerrain then builds the five
 * terrain pipelines from that format once, and the pipeline fields stay null until that call.
 * Terrain is drawn into an offscreen target from target, which clear resets to color 0 and depth
 * 1.0. composite then draws that target over the destination in one full-screen pass that also
 * samples optional level-of-detail transition textures, and the projection helpers convert clip
 * depth ranges for devices whose depth runs 0 to 1.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import io.github.lanlara.xaeroearth.client.mixin.shaderpack.NativePackGlBufferAccess;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

final class NativeMapPackDevice {
    /**
     * These five fields are set only by initializeTerrain and stay null until it has run.
     */
    static RenderPipeline SOLID;
    static RenderPipeline OPAQUE;
    static RenderPipeline TRANSLUCENT;
    static RenderPipeline SHADOW_OPAQUE;
    static RenderPipeline SHADOW_TRANSLUCENT;
    /**
     * EARTH_REVERSE_DEPTH is defined as 0 to match reverseDepth returning false. With the default
     * depth state, the composite tests and writes against the destination's depth.
     */
    private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", "map_pack_composite"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("xaeroearth", "core/map_pack_composite"))
            .withShaderDefine("EARTH_REVERSE_DEPTH", 0)
            .withSampler("PackColor")
            .withSampler("PackDepth")
            .withSampler("CoarseColor")
            .withSampler("CoarseHeight")
            .withSampler("DetailCoverage")
            .withUniform("PackRaster", UniformType.UNIFORM_BUFFER)
            .withCull(false)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
            .build();

    private NativeMapPackDevice() {
    }

    static void initializeTerrain(VertexFormat format) {
        // OPAQUE serves as the built flag, so a later call with a different format is ignored and
        // the first format's pipelines stay.
        if (OPAQUE != null) {
            return;
        }
        // All five are built into locals before any field is set. If a build throws, no field is
        // assigned and OPAQUE stays null, so the next call tries again.
        RenderPipeline solid = terrain(format, "iris_map_solid", false, false);
        RenderPipeline opaque = terrain(format, "iris_map_terrain", false, false);
        // The two booleans are transparent then shadow: the water pipelines blend, and the shadow
        // pipelines turn culling off.
        RenderPipeline translucent = terrain(format, "iris_map_water", true, false);
        RenderPipeline shadowOpaque = terrain(format, "iris_map_shadow_terrain", false, true);
        RenderPipeline shadowTranslucent = terrain(format, "iris_map_shadow_water", true, true);
        SOLID = solid;
        OPAQUE = opaque;
        TRANSLUCENT = translucent;
        SHADOW_OPAQUE = shadowOpaque;
        SHADOW_TRANSLUCENT = shadowTranslucent;
    }

    static boolean compatibleTerrain(VertexFormat format) {
        // The names must match in exactly this order. That equality also fixes the element count
        // at nine, so the offset loop below can index elements 0 to 8.
        List<String> names = List.of(
                "Position", "Color", "UV0", "UV2", "Normal", "mc_Entity",
                "mc_midTexCoord", "at_tangent", "at_midBlock"
        );
        // Each offset is the previous one plus that element's byte span, ending at the required
        // size of 52. For example, Position's three floats take bytes 0 to 12 and mc_midTexCoord's
        // two floats take bytes 36 to 44.
        int[] offsets = {0, 12, 16, 24, 28, 32, 36, 44, 48};
        if (format.getVertexSize() != 52 || !format.getElementAttributeNames().equals(names)) {
            return false;
        }
        List<VertexFormatElement> elements = format.getElements();
        for (int i = 0; i < offsets.length; i++) {
            if (format.getOffset(elements.get(i)) != offsets[i]) {
                return false;
            }
        }
        // The first five elements must be the standard instances themselves. The last four are
        // compared by type, normalization and count, for example at_tangent as four normalized
        // bytes.
        return elements.get(0) == VertexFormatElement.POSITION
                && elements.get(1) == VertexFormatElement.COLOR
                && elements.get(2) == VertexFormatElement.UV0
                && elements.get(3) == VertexFormatElement.UV2
                && elements.get(4) == VertexFormatElement.NORMAL
                && element(elements.get(5), VertexFormatElement.Type.SHORT, false, 2)
                && element(elements.get(6), VertexFormatElement.Type.FLOAT, false, 2)
                && element(elements.get(7), VertexFormatElement.Type.BYTE, true, 4)
                && element(elements.get(8), VertexFormatElement.Type.BYTE, false, 4);
    }

    private static boolean element(VertexFormatElement value, VertexFormatElement.Type type, boolean normalized, int count) {
        return value.type() == type && value.normalized() == normalized && value.count() == count;
    }

    private static RenderPipeline terrain(
            VertexFormat format,
            String name,
            boolean transparent,
            boolean shadow
    ) {
        // Every terrain pipeline shares this one shader pair, the MapParams and EarthMaskParams
        // blocks and both samplers; they differ only in location, blending and culling.
        Identifier shader = Identifier.fromNamespaceAndPath("kltytonui", "core/native_map");
        return RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("xaeroearth", name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withUniform("MapParams", UniformType.UNIFORM_BUFFER)
                .withUniform("EarthMaskParams", UniformType.UNIFORM_BUFFER)
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                .withVertexFormat(format, VertexFormat.Mode.TRIANGLES)
                .withCull(!shadow)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withColorTargetState(new ColorTargetState(
                        transparent ? Optional.of(BlendFunction.TRANSLUCENT) : Optional.empty(),
                        15
                ))
                .build();
    }

    /**
     * Always has a depth buffer, because composite samples PackDepth from it and clear resets it.
     */
    static TextureTarget target(RenderTarget destination, int width, int height) {
        return new TextureTarget("Earth Iris map", width, height, true);
    }

    static Camera camera(Minecraft minecraft) {
        return minecraft.gameRenderer.getMainCamera();
    }

    static boolean zeroToOne() {
        return RenderSystem.getDevice().isZZeroToOne();
    }

    static boolean reverseDepth() {
        return false;
    }

    static Matrix4f packUniformProjection(Matrix4f rasterProjection) {
        // With 0-to-1 clip depth, left-multiplying by a matrix whose z row computes 2z - w maps z
        // from [0,w] to [-w,w]: z=0 becomes -w and z=w stays w. Otherwise the argument itself is
        // returned.
        return zeroToOne() ? new Matrix4f().m22(2.0f).m32(-1.0f).mul(rasterProjection) : rasterProjection;
    }

    static Matrix4f materialProjection(Matrix4f raster) {
        // This is the reverse mapping: a z row of 0.5z + 0.5w maps [-w,w] to [0,w], so z=-w
        // becomes 0 and z=w stays w. It is applied only on 0-to-1 devices.
        return zeroToOne() ? new Matrix4f().m22(0.5f).m32(0.5f).mul(raster) : raster;
    }

    static Matrix4f shadowUniformProjection(Matrix4f raster) {
        // Returned unchanged on every device, with no depth-range conversion.
        return raster;
    }

    static int glHandle(GlBuffer buffer) {
        // Reads the handle through the NativePackGlBufferAccess interface, so the argument must be
        // a GlBuffer that carries that interface, or the cast throws ClassCastException.
        return ((NativePackGlBufferAccess) buffer).earth$glHandle();
    }

    static void clear(RenderTarget target) {
        // Opening the pass with clear values does the clearing: color to 0 and depth to 1.0, the
        // far value for non-reversed depth. The pass is closed straight away and draws nothing.
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Clear Earth Iris map",
                target.getColorTextureView(),
                OptionalInt.of(0),
                target.getDepthTextureView(),
                OptionalDouble.of(1.0D)
        );
        if (pass != null) { pass.close(); }
    }

    static void composite(
            RenderTarget input,
            RenderTarget destination,
            GpuBufferSlice mapping,
            MapPackLodTransition<GpuTextureView> transition
    ) {
        // No clears are set, so the destination's content stays and the pack image is drawn over
        // it.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Composite Earth Iris map",
                destination.getColorTextureView(),
                OptionalInt.empty(),
                destination.getDepthTextureView(),
                OptionalDouble.empty()
        )) {
            GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            pass.setPipeline(COMPOSITE);
            pass.setUniform("PackRaster", mapping);
            pass.bindTexture("PackColor", input.getColorTextureView(), nearest);
            pass.bindTexture("PackDepth", input.getDepthTextureView(), nearest);
            // Without a transition, the pack color stands in for all three transition samplers, so
            // every sampler COMPOSITE declares is still bound.
            GpuTextureView fallback = input.getColorTextureView();
            pass.bindTexture("CoarseColor",
                    transition == null ? fallback : transition.color(), nearest);
            pass.bindTexture("CoarseHeight",
                    transition == null ? fallback : transition.height(), nearest);
            pass.bindTexture("DetailCoverage",
                    transition == null ? fallback : transition.coverage(), nearest);
            // A full-screen triangle drawn with no vertex buffer, as the screenquad vertex shader
            // expects.
            pass.draw(0, 3);
        }
    }
}
