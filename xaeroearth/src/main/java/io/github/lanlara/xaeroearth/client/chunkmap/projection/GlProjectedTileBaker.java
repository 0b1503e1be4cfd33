/*
 * Renders projected terrain tiles into pooled pairs of 258x258 half-float render targets, or fills
 * those targets from stored image bytes. A bake runs two passes with sky values 0 and 1 into the
 * low and high targets, copies depth into the low target, and then writes alpha coverage into both
 * targets from that depth. upload instead writes colour and depth from an Image into a pooled
 * tile. Tiles come from a LIFO pool of at most 32 and return through recycle. Bake, upload and
 * close must run on the client thread, and they save and restore the GL bindings they touch.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.render.gl.GlPixelTransferLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class GlProjectedTileBaker implements AutoCloseable {
    /**
     * Caps the number of idle tiles kept; extra recycled tiles are closed.
     */
    private static final int MAX_POOLED = 32;
    private final KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer();
    private final ArrayDeque<Tile> pool = new ArrayDeque<>(MAX_POOLED);
    private KuiMapGlProgram coverage;
    private int coverageArray;
    private boolean closed;

    /**
     * A Tile is a pair of targets: low is created with a depth attachment and high without one, so
     * depth() always returns low's depth texture. close() is idempotent.
     */
    public static final class Tile implements AutoCloseable {
        private final class_6367 low;
        private final class_6367 high;
        private boolean closed;

        private Tile(class_6367 low, class_6367 high) {
            this.low = low;
            this.high = high;
        }

        public int lowColor() { return low.method_30277(); }
        public int highColor() { return high.method_30277(); }
        public int depth() { return low.method_30278(); }

        @Override public void close() {
            if (closed) return;
            closed = true;
            low.method_1238();
            high.method_1238();
        }
    }

    /**
     * The most recently recycled tile is reused first. A pooled tile that was already closed is
     * dropped and replaced by a new pair.
     */
    private Tile acquire() {
        Tile recycled = pool.pollFirst();
        if (recycled != null && !recycled.closed) return recycled;
        class_6367 low = null;
        class_6367 high = null;
        try {
            // The assignments inside the call tell the catch block which target exists, so a
            // failure while making high still releases low.
            return new Tile(low = target(true), high = target(false));
        } catch (RuntimeException | Error failure) {
            if (low != null) low.method_1238();
            if (high != null) high.method_1238();
            throw failure;
        }
    }

    public void recycle(Tile tile) {
        if (tile == null || tile.closed) return;
        // Once the baker is closed, or the pool is full, the tile is destroyed instead of pooled.
        if (closed || pool.size() >= MAX_POOLED) tile.close();
        else pool.addFirst(tile);
    }

    public Tile bake(ProjectedGrid grid, ProjectedGrid.Cell cell, List<KuiNativeTerrainRenderer.Draw> draws, GlProjectedTileComposite composite, GlProjectedTileComposite.Draw previous) {
        requireClientThread();
        Tile tile = null;
        try {
            try (KuiMapRenderState ignored = new KuiMapRenderState(null)) {
                // Scissoring is turned off so the clears and draws cover the whole tile, then
                // restored to the caller's setting.
                boolean wasScissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                if (wasScissored) GlStateManager._disableScissorTest();
                try {
                    tile = acquire();
                    Matrix4f projection = grid.tileProjection(cell);
                    // The low pass uses sky 0 and the high pass uses sky 1; each clears its own
                    // target before drawing.
                    render(tile.low, projection, draws, 0F, composite, grid, previous);
                    render(tile.high, projection, draws, 1F, composite, grid, previous);
                    // Copies the depth read through the high target's framebuffer into the low
                    // target, which then holds the tile's depth.
                    copyDepth(tile);
                    // The high target has no depth attachment of its own; both use the low depth.
                    setCoverage(tile.low, tile.low.method_30278());
                    setCoverage(tile.high, tile.low.method_30278());
                    return tile;
                } finally {
                    if (wasScissored) GlStateManager._enableScissorTest();
                }
            }
        } catch (RuntimeException | Error failure) {
            if (tile != null) tile.close();
            throw failure;
        }
    }

    private void copyDepth(Tile tile) {
        try (KuiMapRenderState ignored = new KuiMapRenderState(tile.high, renderer.depthTarget())) {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, tile.high.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tile.low.field_1476);
            // The 258x258 region is the whole tile, and depth blits require nearest filtering.
            GL30.glBlitFramebuffer(0, 0, 258, 258, 0, 0, 258, 258,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        }
    }

    /**
     * Writes coverage into a target's alpha by drawing one full-screen triangle from an empty
     * vertex array, with the shader sampling the depth texture. Depth testing, culling and
     * blending are off so every pixel is written.
     */
    private void setCoverage(class_6367 target, int depth) {
        try (KuiMapRenderState ignored = new KuiMapRenderState(target, renderer.depthTarget())) {
            if (coverage == null) {
                coverage = new KuiMapGlProgram("xaeroearth", "projected_coverage");
                // The coverage program and its vertex array are created once and shared by all
                // tiles until close().
                coverageArray = GL30.glGenVertexArrays();
            }
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            try {
                // Unbinding any sampler object makes the depth texture use its own parameters.
                GL33.glBindSampler(0, 0);
                GlStateManager._bindTexture(depth);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.disableBlend();
                // Only the alpha channel receives the coverage written by the full-screen triangle.
                RenderSystem.colorMask(false, false, false, true);
                coverage.bind();
                coverage.sampler("TileDepth", 0);
                GlStateManager._glBindVertexArray(coverageArray);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                GL33.glBindSampler(0, sampler);
                GlStateManager._bindTexture(previous);
                GlStateManager._activeTexture(active);
            }
        }
    }

    public Tile upload(ProjectedTileStore.Image image) {
        requireClientThread();
        // Only forward-depth images with RGBA16F colour can be uploaded, matching the formats set
        // up in target().
        if (image.reverseDepth()) {
            throw new IllegalArgumentException("OpenGL projected images require forward depth");
        }
        if (image.colorFormat() != ProjectedTileStore.Image.ColorFormat.RGBA16F) {
            throw new IllegalArgumentException("OpenGL projected images require half-float color");
        }
        Tile tile = null;
        try {
            try (KuiMapRenderState ignored = new KuiMapRenderState(null)) {
                tile = acquire();
                int active = GlStateManager._getActiveTexture();
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                try (GlPixelTransferLayout ignoredLayout = GlPixelTransferLayout.unpack(ByteOrder.nativeOrder())) {
                    // With no unpack buffer bound, each ByteBuffer is read from client memory
                    // rather than as an offset into a GL buffer.
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                    uploadTexture(tile.low.method_30277(), GL11.GL_RGBA, GL30.GL_HALF_FLOAT, image.low());
                    uploadTexture(tile.high.method_30277(), GL11.GL_RGBA, GL30.GL_HALF_FLOAT, image.high());
                    // Depth goes into the low target's depth texture as 32-bit floats.
                    uploadTexture(tile.low.method_30278(),
                            GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, image.depth());
                } finally {
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                    GlStateManager._bindTexture(previous);
                    GlStateManager._activeTexture(active);
                }
                return tile;
            }
        } catch (RuntimeException | Error failure) {
            if (tile != null) tile.close();
            throw failure;
        }
    }

    private static void uploadTexture(int texture, int format, int type, ByteBuffer pixels) {
        GlStateManager._bindTexture(texture);
        // Each buffer must hold a full 258x258 image in the given format.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 258, 258, format, type, pixels);
    }

    /**
     * Clears to transparent black with depth 1, optionally seeds the target from the previous
     * tile, then draws the meshes opaque with the given sky value.
     */
    private void render(class_6367 target, Matrix4f projection, List<KuiNativeTerrainRenderer.Draw> draws, float sky, GlProjectedTileComposite composite, ProjectedGrid grid, GlProjectedTileComposite.Draw previous) {
        try (KuiMapRenderState ignored = new KuiMapRenderState(target, renderer.depthTarget())) {
            RenderSystem.depthMask(true);
            GlStateManager._clearColor(0F, 0F, 0F, 0F);
            GlStateManager._clearDepth(1.0D);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
        }
        if (previous != null) composite.seed(target, renderer.depthTarget(), grid, sky, previous);
        // The draws are copied with the sky field replaced, so the caller's list is left
        // unchanged.
        ArrayList<KuiNativeTerrainRenderer.Draw> endpoint = new ArrayList<>(draws.size());
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            endpoint.add(new KuiNativeTerrainRenderer.Draw(
                    draw.mesh(),
                    draw.modelView(),
                    draw.chunkMask(),
                    sky
            ));
        }
        renderer.drawOpaque(target, projection, false, endpoint);
    }

    /**
     * Creates a 258x258 target, then reallocates its colour texture as RGBA16F with linear
     * filtering. When a depth attachment is requested, it also reallocates depth as 32-bit float.
     * The caller's texture binding and active unit are restored either way.
     */
    private static class_6367 target(boolean depth) {
        int active = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        class_6367 target = null;
        try {
            target = new class_6367(258, 258, depth, class_310.field_1703);
            GlStateManager._bindTexture(target.method_30277());
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, 258, 258,
                    0, GL11.GL_RGBA, GL30.GL_HALF_FLOAT, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            if (depth) {
                GlStateManager._bindTexture(target.method_30278());
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F,
                        258, 258, 0, GL30.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            }
            return target;
        } catch (RuntimeException | Error failure) {
            if (target != null) target.method_1238();
            throw failure;
        } finally {
            GlStateManager._bindTexture(previous);
            GlStateManager._activeTexture(active);
        }
    }

    private static void requireClientThread() {
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Projected tile baking must use the client thread");
        }
    }

    @Override
    public void close() {
        requireClientThread();
        // Setting closed first makes later recycle calls destroy tiles instead of pooling them.
        closed = true;
        while (!pool.isEmpty()) pool.removeFirst().close();
        if (coverage != null) {
            coverage.close();
            coverage = null;
        }
        if (coverageArray != 0) {
            GL30.glDeleteVertexArrays(coverageArray);
            coverageArray = 0;
        }
        renderer.close();
    }
}
