/*
 * Applies the terrain scan effect to the main scene on frames where a scan is active. draw asks
 * TerrainScan for the current frame and packs its inverse view-projection and scan settings into a
 * uniform block. It then runs SCAN_PIPELINE into an offscreen color target while sampling the
 * scene's color and depth, and copies the result back over the scene color. The offscreen target
 * and the uniform storage are static, created lazily and kept across frames until close releases
 * them.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class TerrainScanRenderer {
    /**
     * Scene-sized offscreen color target, needed because the scan cannot render into the scene
     * texture while it is sampling that same texture.
     */
    private static TextureTarget output;
    private static DynamicUniformStorage<Parameters> parameters;

    private TerrainScanRenderer() {
    }

    /**
     * Returns before touching any GPU state when there is no frame or its intensity is zero or
     * less; no target is allocated in that case.
     */
    static void draw(Minecraft minecraft, Matrix4fc view, Matrix4fc projection, Vec3 camera) {
        TerrainScan.Frame frame = TerrainScan.frame(minecraft.level, camera);
        if (frame == null || frame.intensity() <= 0.0f) {
            return;
        }
        RenderTarget scene = NavigationRenderPlatform.mainTarget(minecraft);
        // Rebuilt on any size mismatch. After a resize from 1920x1080 to 1280x720, for example,
        // the old buffers are destroyed and a 1280x720 target replaces them, so the final copy
        // covers matching extents.
        if (output == null || output.width != scene.width || output.height != scene.height) {
            if (output != null) {
                output.destroyBuffers();
            }
            output = NavigationRenderPlatform.scanTarget(scene);
        }
        if (parameters == null) {
            // Each block is 112 bytes: 64 for the matrix plus three 16-byte vectors written by
            // Parameters.write.
            parameters = new DynamicUniformStorage<>("Earth terrain scan uniforms", 112, 2);
        }
        // The frame is ended before each write, so every draw starts fresh in the storage and only
        // one block is written per frame.
        parameters.endFrame();
        // Projection times view, inverted, maps clip space back to world space; working on a copy
        // leaves the caller's projection untouched.
        GpuBufferSlice uniforms = parameters.writeUniform(new Parameters(
                new Matrix4f(projection).mul(view).invert(),
                frame
        ));
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = NavigationRenderPlatform.scanPass(output, encoder)) {
            pass.setPipeline(NavigationRenderPlatform.SCAN_PIPELINE);
            pass.setUniform("TerrainScanParameters", uniforms);
            pass.bindTexture("SceneColor", scene.getColorTextureView(), nearest);
            pass.bindTexture("SceneDepth", scene.getDepthTextureView(), nearest);
            NavigationRenderPlatform.screenTriangle(pass);
        }
        // Copies the full scene extent, at offset 0,0 and mip level 0, so the scanned image
        // replaces the scene color.
        encoder.copyTextureToTexture(
                output.getColorTexture(),
                scene.getColorTexture(),
                0,
                0,
                0,
                0,
                0,
                scene.width,
                scene.height
        );
    }

    /**
     * Frees both resources and nulls them; the next draw recreates them lazily.
     */
    static void close() {
        if (output != null) {
            output.destroyBuffers();
            output = null;
        }
        if (parameters != null) {
            parameters.close();
            parameters = null;
        }
    }

    /**
     * Its layout matches the TerrainScanParameters block: a matrix followed by three vec4 rows,
     * with unused lanes written as 0.
     */
    private record Parameters(
            Matrix4f worldFromClip,
            TerrainScan.Frame frame
    ) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer data) {
            // JOML's indexed get writes the matrix without moving the buffer position, so the
            // position is advanced past its 64 bytes by hand.
            worldFromClip.get(data.position(), data);
            data.position(data.position() + 64);
            Vec3 origin = frame.origin();
            data.putFloat((float) origin.x).putFloat((float) origin.y).putFloat((float) origin.z).putFloat(0.0f);
            // The last lane of this row is 1.0 when clip depth runs 0 to 1 and 0.0 when it runs -1
            // to 1.
            data.putFloat(frame.forwardX()).putFloat(frame.forwardZ())
                    .putFloat(frame.sectorCos())
                    .putFloat(NavigationRenderPlatform.zeroToOne() ? 1.0f : 0.0f);
            data.putFloat(frame.radius()).putFloat(frame.intensity())
                    .putFloat(frame.spacing()).putFloat(0.0f);
        }
    }
}
