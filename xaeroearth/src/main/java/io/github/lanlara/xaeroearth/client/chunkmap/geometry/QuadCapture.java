/*
 * Provides per-thread hooks that change how one face is emitted while a capture is open. While a
 * capture is active on the current thread, vertices() swaps the given triangle index array for a
 * four-index quad and marks the capture compact. material() records an encoded state id, and
 * writeMaterial() stamps that id into the quad's vertex bytes. With no capture open, every static
 * hook returns its input or does nothing. Callers open(), emit, read compact(), then close() on
 * the same thread.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import java.nio.ByteBuffer;

import net.minecraft.class_2248;
import net.minecraft.class_2680;

public final class QuadCapture implements AutoCloseable {
    private static final int[] FACE = { 0, 1, 2, 3 };
    private static final ThreadLocal<QuadCapture> REQUEST = new ThreadLocal<>();
    private boolean compact;
    private int material;

    private QuadCapture() {
    }

    public static QuadCapture open() {
        // Captures cannot nest: a second open() before close() fails instead of replacing the
        // active capture.
        if (REQUEST.get() != null) throw new IllegalStateException("Nested map face capture");
        QuadCapture capture = new QuadCapture();
        REQUEST.set(capture);
        return capture;
    }

    public static int[] vertices(int[] triangles) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return triangles;
        capture.compact = true;
        return FACE;
    }

    public static void material(class_2680 state, boolean fluid) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return;
        int id = class_2248.method_9507(fluid ? state.method_26227().method_15759() : state);
        // Raw state id shifted up by one, with the low bit flagging a fluid.
        capture.material = (id + 1) << 1 | (fluid ? 1 : 0);
    }

    public static void writeMaterial(ByteBuffer quad) {
        QuadCapture capture = REQUEST.get();
        if (capture == null) return;
        // Spread the material's four bytes over the last byte of each 32-byte vertex.
        for (int i = 0; i < 4; i++) {
            // The lowest byte goes into vertex 0 and the highest into vertex 3, so a material of
            // 0x0A0B0C0D puts 0x0D at byte 31 and 0x0A at byte 127.
            quad.put(i * 32 + 31, (byte) (capture.material >>> (i * 8)));
        }
    }

    public boolean compact() {
        return compact;
    }

    @Override
    public void close() {
        REQUEST.remove();
    }
}
