/*
 * Decodes a serialized tile mesh and measures the box of its vertex positions in one pass, so
 * callers can cull or place the mesh without scanning it again. Closing the geometry closes the
 * native mesh it owns.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A decoded tile mesh and the box its vertices span, in the mesh's own coordinates. */
public final class DetailedGeometry implements AutoCloseable {
    private final KuiNativeMesh mesh;
    private final Bounds bounds;

    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    private DetailedGeometry(KuiNativeMesh mesh, Bounds bounds) {
        this.mesh = mesh;
        this.bounds = bounds;
    }

    /** A mesh without vertices has empty bounds (min above max). */
    public static DetailedGeometry decode(byte[] model) throws IOException {
        KuiNativeMesh mesh = KuiNativeMesh.decode(model);
        ByteBuffer vertices = mesh.vertices();
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        // Steps one vertex at a time, taking the first three floats of each, at byte offsets 0, 4
        // and 8, as x, y and z. For example, vertices at (0, 1, 2) and (3, -1, 5) give min (0, -1,
        // 2) and max (3, 1, 5).
        for (int at = 0; at < vertices.limit(); at += KuiChunkMeshBaker.VERTEX_BYTES) {
            for (int axis = 0; axis < 3; axis++) {
                float value = vertices.getFloat(at + axis * 4);
                min[axis] = Math.min(min[axis], value);
                max[axis] = Math.max(max[axis], value);
            }
        }
        return new DetailedGeometry(mesh, new Bounds(min[0], min[1], min[2], max[0], max[1], max[2]));
    }

    public KuiNativeMesh mesh() {
        return mesh;
    }

    public Bounds bounds() {
        return bounds;
    }

    @Override
    public void close() {
        mesh.close();
    }
}
