/*
 * Finds the world point under the pointer by reading a small patch of depth values from the GPU
 * without stalling, then unprojecting one pixel later. captureTexture and captureFramebuffer bind
 * a read framebuffer and hand off to captureBound. captureBound first polls any earlier read, then
 * queues a read of at most 7x7 depth floats into a pixel pack buffer behind a fence. poll copies
 * finished data into values and promotes the pending Patch to ready. pick only answers from the
 * ready patch, and only while its View equals the caller's. Only one read is in flight at a time,
 * because a live fence blocks new captures.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.picking;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_243;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

public final class MapDepthPicker implements AutoCloseable {
    /**
     * The window is 7x7 pixels, so BYTES is 49 floats, or 196 bytes.
     */
    private static final int DIAMETER = 7;
    private static final int BYTES = DIAMETER * DIAMETER * Float.BYTES;
    /**
     * 100 ms is the shortest gap between reads while the ready patch still covers the pointer.
     */
    private static final long POINTER_REFRESH_NANOS = 100_000_000L;
    /**
     * Row-major depth of the ready patch, indexed as row * columns + column; only the first
     * columns * rows entries are current.
     */
    private final float[] values = new float[DIAMETER * DIAMETER];
    private int pixelBuffer;
    private int depthFramebuffer;
    private long fence;
    private long lastCapture;
    private Patch pending;
    private Patch ready;

    public Sample pick(View view, double x, double y) {
        // A null return means no answer is available, while a Sample with a null hit is a
        // confirmed miss; record equality compares camera, scope, terrain and detail.
        if (ready == null || !ready.view.equals(view)) return null;
        int i = ready.index(x, y);
        if (i < 0) return null;
        float depth = ready.reversed ? 1F - values[i] : values[i];
        // Depth outside [0, 1) means nothing was hit under the pointer.
        if (!Float.isFinite(depth) || depth < 0F || depth >= 1F) return new Sample(null);
        // This is the pixel centre in [0, 1] framebuffer space. For example, ready.x = 100,
        // columns = 7 and i = 10 give column 3, so px = 103.5 / width.
        float px = (ready.x + i % ready.columns + 0.5F) / ready.width;
        float py = (ready.y + i / ready.columns + 0.5F) / ready.height;
        MapCamera camera = view.camera;
        // The perspective divide below gives a point relative to the camera, which is then offset
        // by the camera position.
        Vector4f p = camera.viewProjectionMatrix().invert()
                .transform(new Vector4f(px * 2F - 1F, py * 2F - 1F, depth * 2F - 1F, 1F));
        // A near-zero w would turn the divide into infinities, so the pick is reported as unknown.
        if (!Float.isFinite(p.w) || Math.abs(p.w) < 1.0E-8) return null;
        return new Sample(new class_243(
                camera.x() + (double) p.x / p.w,
                camera.y() + (double) p.y / p.w,
                camera.z() + (double) p.z / p.w
        ));
    }

    public void captureTexture(int texture, View view, int width, int height, boolean reversed, double x, double y) {
        if (texture == 0) return;
        // The depth-only framebuffer is created once. Its draw buffer must be set while it is
        // bound for drawing, so the caller's draw binding is restored right after.
        if (depthFramebuffer == 0) {
            depthFramebuffer = GL30.glGenFramebuffers();
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, depthFramebuffer);
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, depthFramebuffer);
        try {
            GL30.glFramebufferTexture2D(
                    GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D,
                    texture,
                    0
            );
            // With only a depth attachment, the read buffer must be none for the framebuffer to be
            // complete; if it is still incomplete, the capture is skipped silently.
            GL11.glReadBuffer(GL11.GL_NONE);
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE) {
                captureBound(view, width, height, reversed, x, y);
            }
        } finally {
            // Detaching the texture keeps the shared framebuffer from holding the caller's texture
            // after this call returns.
            GL30.glFramebufferTexture2D(
                    GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D,
                    0,
                    0
            );
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    public void captureFramebuffer(int framebuffer, View view, int width, int height, boolean reversed, double x, double y) {
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        try {
            captureBound(view, width, height, reversed, x, y);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    private void captureBound(View view, int width, int height, boolean reversed, double x, double y) {
        poll();
        // A ready patch from a framebuffer of another size no longer maps pointer pixels
        // correctly, so it is dropped.
        if (ready != null && (ready.width != width || ready.height != height)) {
            ready = null;
        }
        long now = System.nanoTime();
        // No new read starts while one is in flight or when the pointer is outside the camera's
        // area.
        if (fence != 0 || !Double.isFinite(x) || !Double.isFinite(y)
                || x < 0 || y < 0 || x >= view.camera.width() || y >= view.camera.height()) return;
        // This throttles reads: if the current patch still covers the pointer and the last read is
        // under 100 ms old, nothing is queued.
        if (ready != null && ready.view.equals(view) && ready.width == width && ready.height == height
                && ready.index(x, y) >= 0 && now - lastCapture < POINTER_REFRESH_NANOS) return;

        // The window is centred on the pointer pixel and clamped at the low edges; near the high
        // edges it shrinks. With width 100 and pointer pixel 98, left = 95 and columns = min(7, 5)
        // = 5.
        int left = Math.max(0, pixelX(view.camera, width, x) - DIAMETER / 2);
        int bottom = Math.max(0, pixelY(view.camera, height, y) - DIAMETER / 2);
        int columns = Math.min(DIAMETER, width - left);
        int rows = Math.min(DIAMETER, height - bottom);
        if (columns <= 0 || rows <= 0) return;

        // Pack-buffer and pack-store state belong to the shared GL context, so they are saved here
        // and restored in finally.
        int buffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        int rowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        int swapBytes = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
        try {
            // The buffer is allocated once at the full 196 bytes; smaller patches use only its
            // prefix.
            if (pixelBuffer == 0) {
                pixelBuffer = GL15.glGenBuffers();
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
                GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, BYTES, GL15.GL_STREAM_READ);
            } else {
                GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
            }
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, 0);
            // Asynchronous read into the pack buffer; the fence is polled on later captures.
            GL11.glReadPixels(left, bottom, columns, rows, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);
            fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // If no fence could be made, pending and lastCapture stay unchanged and the next call
            // tries again.
            if (fence != 0) {
                pending = new Patch(view, width, height, left, bottom,
                        columns, rows, reversed);
                lastCapture = now;
            }
        } finally {
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, swapBytes);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
        }
    }

    private void poll() {
        if (fence == 0) return;
        // A zero timeout makes this a non-blocking check.
        int status = GL32.glClientWaitSync(fence, 0, 0L);
        if (status == GL32.GL_TIMEOUT_EXPIRED) return;
        // Any result other than a timeout consumes the fence, including a failed wait.
        GL32.glDeleteSync(fence);
        fence = 0;
        Patch completed = pending;
        pending = null;
        // Data from a failed wait, or from a read cancelled by invalidate(), is discarded.
        if (completed == null || status == GL32.GL_WAIT_FAILED) return;

        int previous = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffer);
            int count = completed.columns * completed.rows;
            ByteBuffer data = GL30.glMapBufferRange(
                    GL21.GL_PIXEL_PACK_BUFFER,
                    0,
                    (long) count * Float.BYTES,
                    GL30.GL_MAP_READ_BIT
            );
            if (data == null) return;
            data.order(ByteOrder.nativeOrder()).asFloatBuffer().get(values, 0, count);
            // A false result from unmapping means the mapped contents may be invalid, so no ready
            // patch is published.
            ready = GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER) ? completed : null;
        } finally {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, previous);
        }
    }

    /**
     * The fence is left alive; poll still consumes it later, but with pending cleared its data is
     * thrown away.
     */
    public void invalidate() {
        ready = null;
        pending = null;
    }

    @Override
    public void close() {
        invalidate();
        if (fence != 0) GL32.glDeleteSync(fence);
        if (pixelBuffer != 0) GL15.glDeleteBuffers(pixelBuffer);
        if (depthFramebuffer != 0) GL30.glDeleteFramebuffers(depthFramebuffer);
        fence = depthFramebuffer = pixelBuffer = 0;
    }

    private static int pixelX(MapCamera camera, int width, double x) {
        // Maps a camera-space coordinate to a framebuffer column. For example, a camera width of
        // 800, a framebuffer width of 1600 and x = 10.25 give floor(20.5) = 20.
        return (int) Math.floor(x * width / camera.width());
    }

    private static int pixelY(MapCamera camera, int height, double y) {
        // GL rows count from the bottom, so the row is flipped; with equal sizes of 600, y = 0
        // maps to row 599.
        return height - 1 - (int) Math.floor(y * height / camera.height());
    }

    public record View(MapCamera camera, long scope, long terrain, long detail) {
    }

    public record Sample(class_243 hit) {
    }

    /**
     * x and y are the bottom-left pixel of the read window, and columns and rows are its clamped
     * size.
     */
    private record Patch(View view, int width, int height, int x, int y,
                         int columns, int rows, boolean reversed) {
        /**
         * Returns -1 when the pointer's pixel lies outside this patch.
         */
        int index(double mouseX, double mouseY) {
            int column = pixelX(view.camera, width, mouseX) - x;
            int row = pixelY(view.camera, height, mouseY) - y;
            return column >= 0 && column < columns && row >= 0 && row < rows
                    ? row * columns + column : -1;
        }
    }
}
