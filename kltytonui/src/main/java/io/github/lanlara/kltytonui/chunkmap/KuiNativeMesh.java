/*
 * Packs baked chunk faces into a compact byte model, and expands that model into one native-memory
 * triangle buffer holding an opaque run and then a translucent run. Writer takes faces from the
 * baker, shifts each position by the current offset and appends the face to its layer. model()
 * puts a header with the magic and both face counts in front of the faces. decode walks the model
 * twice: the first pass sums vertex counts so one allocation fits, and the second copies corners
 * out. The resulting instance owns the native buffer until close.
 */
package io.github.lanlara.kltytonui.chunkmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

/**
 * A mesh ready for upload: triangle vertices in native memory, the opaque ones first, then the
 * translucent ones. Close frees the memory.
 */
public final class KuiNativeMesh implements AutoCloseable {
    /**
     * decode reads this value before anything else and rejects a model that lacks it.
     */
    private static final int MAGIC = 0x4B4E4D31;
    /**
     * One stored face holds its four corner vertices, and the triangle indices pick from these
     * corners.
     */
    private static final int FACE_BYTES = 4 * KuiChunkMeshBaker.VERTEX_BYTES;
    /**
     * Not final so that close can drop it; after close it is null, and vertices() then returns
     * null.
     */
    private ByteBuffer vertices;
    private final int opaqueCount;
    private final int translucentCount;

    /** Takes a buffer from MemoryUtil.memAlloc holding opaque then translucent vertices. */
    public KuiNativeMesh(ByteBuffer vertices, int opaqueCount, int translucentCount) {
        this.vertices = vertices;
        this.opaqueCount = opaqueCount;
        this.translucentCount = translucentCount;
    }

    /** Expands a model from {@link Writer} into triangles. */
    public static KuiNativeMesh decode(byte[] model) throws IOException {
        // Writer also uses native order, so a model reads back correctly only on a machine with
        // the same byte order as the one that wrote it.
        ByteBuffer in = ByteBuffer.wrap(model).order(ByteOrder.nativeOrder());
        ByteBuffer out = null;
        try {
            // The header is 12 bytes: magic, opaque face count, translucent face count. The faces
            // follow, opaque first. Each face is an index-count byte, then that many index bytes,
            // then FACE_BYTES of corners.
            if (in.remaining() < 12 || in.getInt() != MAGIC) throw new IOException("Not a native map mesh");
            int opaqueFaces = in.getInt();
            int translucentFaces = in.getInt();
            int[] counts = new int[2];
            int start = in.position();
            // The first pass counts triangle vertices so the output is allocated once.
            for (int face = 0; face < opaqueFaces + translucentFaces; face++) {
                int indices = in.get() & 0xFF;
                // A count of 4 is a quad that needs six vertices, and any other count gives one
                // vertex per index; for example, ten opaque quads give counts[0] = 60.
                counts[face < opaqueFaces ? 0 : 1] += indices == 4 ? 6 : indices;
                // Seeking past the end throws IllegalArgumentException, which the catch below
                // reports as a truncated model.
                in.position(in.position() + indices + FACE_BYTES);
            }
            in.position(start);
            out = MemoryUtil.memAlloc((counts[0] + counts[1]) * KuiChunkMeshBaker.VERTEX_BYTES);
            byte[] face = new byte[FACE_BYTES];
            // Holds up to six indices; a larger count makes get throw IndexOutOfBoundsException,
            // which is reported as truncation.
            byte[] indices = new byte[6];
            for (int i = 0; i < opaqueFaces + translucentFaces; i++) {
                int count = in.get() & 0xFF;
                in.get(indices, 0, count);
                in.get(face);
                // Four indices mark a compact quad, drawn as its two triangles.
                if (count == 4) {
                    // The index bytes of a quad are read but not used here; the fixed split 0,1,2
                    // and 0,2,3 is applied instead.
                    for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
                        out.put(face, corner * KuiChunkMeshBaker.VERTEX_BYTES, KuiChunkMeshBaker.VERTEX_BYTES);
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        // Each index is a signed byte that selects a corner, so count 3 with 0,1,2
                        // copies corners 0, 1 and 2 once each. An index outside 0..3 makes put
                        // throw.
                        out.put(face, indices[j] * KuiChunkMeshBaker.VERTEX_BYTES, KuiChunkMeshBaker.VERTEX_BYTES);
                    }
                }
            }
            // flip sets the limit to the bytes written and the position to zero, so an upload
            // reads exactly the triangles.
            return new KuiNativeMesh(out.flip(), counts[0], counts[1]);
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException broken) {
            // The caller never receives this buffer on failure, so it is freed here.
            if (out != null) MemoryUtil.memFree(out);
            throw new IOException("Truncated native map mesh", broken);
        }
    }

    public ByteBuffer vertices() {
        return vertices;
    }

    public int opaqueCount() {
        return opaqueCount;
    }

    public int translucentCount() {
        return translucentCount;
    }

    @Override
    public void close() {
        // Setting the field to null makes a second close do nothing instead of freeing twice.
        if (vertices != null) MemoryUtil.memFree(vertices);
        vertices = null;
    }

    /** Writes baked faces into a model that {@link #decode} reads, with the offset added to each position. */
    public static final class Writer implements KuiChunkMeshBaker.QuadConsumer {
        /**
         * Index 0 holds opaque faces and index 1 translucent ones. Keeping them apart lets model()
         * write every opaque face before any translucent one, which is the order decode expects.
         */
        private final ByteArrayOutputStream[] faces = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        private final int[] counts = new int[2];
        private final ByteBuffer face = ByteBuffer.allocate(FACE_BYTES).order(ByteOrder.nativeOrder());
        private float x;
        private float y;
        private float z;

        @Override
        public void offset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public void quad(ByteBuffer vertices, int[] triangles, boolean translucent) {
            int layer = translucent ? 1 : 0;
            face.clear();
            // duplicate leaves the caller's buffer position unmoved; after clear, the copy fills
            // face from its start.
            face.put(vertices.duplicate().order(ByteOrder.nativeOrder()));
            for (int corner = 0; corner < 4; corner++) {
                int at = corner * KuiChunkMeshBaker.VERTEX_BYTES;
                // The first three floats of each corner are its position, and the offset is added
                // to them; for example, an x offset of 16 turns 0.5 into 16.5.
                face.putFloat(at, face.getFloat(at) + x);
                face.putFloat(at + 4, face.getFloat(at + 4) + y);
                face.putFloat(at + 8, face.getFloat(at + 8) + z);
            }
            // write(int) keeps only the low 8 bits, so the length and each index are stored as one
            // byte each; a length of 4 is what decode treats as a quad.
            faces[layer].write(triangles.length);
            for (int index : triangles) faces[layer].write(index);
            faces[layer].write(face.array(), 0, FACE_BYTES);
            counts[layer]++;
        }

        public byte[] model() {
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
                    .putInt(MAGIC).putInt(counts[0]).putInt(counts[1]);
            // Sized to the exact total of header plus both layers.
            ByteArrayOutputStream model = new ByteArrayOutputStream(12 + faces[0].size() + faces[1].size());
            model.writeBytes(header.array());
            model.writeBytes(faces[0].toByteArray());
            model.writeBytes(faces[1].toByteArray());
            return model.toByteArray();
        }
    }
}
