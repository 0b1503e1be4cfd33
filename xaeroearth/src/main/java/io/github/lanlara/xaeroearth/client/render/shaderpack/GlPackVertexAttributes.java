package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * A second vertex buffer per map mesh with what packs read beside the map's own vertices, 32 bytes a vertex:
 * UV2 (2 shorts) at 0, colour (4 bytes) at 4, mc_midTexCoord (2 floats) at 8, at_tangent (4 bytes) at 16,
 * at_midBlock (4 bytes: the block centre from the vertex in 64ths, then the block's light) at 20 and mc_Entity
 * (2 floats: the pack's material id, -1 where it has none, and -1) at 24. The map's vertices are quads drawn as
 * the triangles 0 1 2 0 2 3; the four bytes of a quad's material code (QuadCapture.writeMaterial) are the last
 * bytes of its corners 0, 1, 2 and 3.
 */
final class GlPackVertexAttributes implements AutoCloseable {
    private static final int VERTEX = 32;
    private static final int[] CORNERS = {0, 1, 2, 5};
    private final Map<KuiNativeTerrainRenderer.GpuMesh, Integer> buffers = new HashMap<>();
    private final Set<KuiNativeTerrainRenderer.GpuMesh> used = new HashSet<>();
    private int[] materials = new int[0];

    /** Takes the material id and light of every raw block state id (two ints each) and rebuilds every mesh's buffer. */
    void materials(IntBuffer ids) {
        materials = new int[ids.limit()];
        ids.get(0, materials);
        clearMeshes();
    }

    /** Frees the buffers of meshes not drawn since the last frame began. */
    void beginFrame() {
        buffers.entrySet().removeIf(entry -> {
            boolean gone = !used.contains(entry.getKey());
            if (gone) GL15.glDeleteBuffers(entry.getValue());
            return gone;
        });
        used.clear();
    }

    /** The mesh's pack attribute buffer, built from its vertex buffer the first time. */
    int get(KuiNativeTerrainRenderer.GpuMesh mesh, int vertexBuffer) {
        used.add(mesh);
        return buffers.computeIfAbsent(mesh, key -> build(key, vertexBuffer));
    }

    private int build(KuiNativeTerrainRenderer.GpuMesh mesh, int vertexBuffer) {
        ByteBuffer vertices = read(mesh, vertexBuffer);
        ByteBuffer attributes = MemoryUtil.memCalloc(vertices.limit());
        try {
            for (int quad = 0; quad + 6 * VERTEX <= vertices.limit(); quad += 6 * VERTEX) {
                int state = state(vertices, quad);
                int material = state < 0 || 2 * state + 1 >= materials.length ? -1 : materials[2 * state];
                int light = state < 0 || 2 * state + 1 >= materials.length ? 0 : materials[2 * state + 1];
                Vector3f[] corners = new Vector3f[4];
                float[][] uv = new float[4][];
                for (int corner = 0; corner < 4; corner++) {
                    int at = quad + CORNERS[corner] * VERTEX;
                    corners[corner] = new Vector3f(vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8));
                    uv[corner] = new float[] {vertices.getFloat(at + 16), vertices.getFloat(at + 20)};
                }
                Vector3f normal = new Vector3f(vertices.get(quad + 28), vertices.get(quad + 29), vertices.get(quad + 30)).div(127F);
                Vector3f centre = new Vector3f(corners[0]).add(corners[1]).add(corners[2]).add(corners[3]).div(4F)
                        .fma(-0.5F, normal).floor().add(0.5F, 0.5F, 0.5F);
                byte[] tangent = tangent(corners, uv, normal);
                float midU = (uv[0][0] + uv[1][0] + uv[2][0] + uv[3][0]) / 4F;
                float midV = (uv[0][1] + uv[1][1] + uv[2][1] + uv[3][1]) / 4F;
                for (int vertex = 0; vertex < 6; vertex++) {
                    int from = quad + vertex * VERTEX;
                    Vector3f position = new Vector3f(vertices.getFloat(from), vertices.getFloat(from + 4), vertices.getFloat(from + 8));
                    Vector3f toCentre = new Vector3f(centre).sub(position).mul(64F);
                    attributes.putInt(from, vertices.getInt(from + 24));
                    attributes.putInt(from + 4, vertices.getInt(from + 12));
                    attributes.putFloat(from + 8, midU).putFloat(from + 12, midV);
                    attributes.put(from + 16, tangent[0]).put(from + 17, tangent[1]).put(from + 18, tangent[2]).put(from + 19, tangent[3]);
                    attributes.put(from + 20, (byte) Math.round(toCentre.x)).put(from + 21, (byte) Math.round(toCentre.y))
                            .put(from + 22, (byte) Math.round(toCentre.z)).put(from + 23, (byte) light);
                    attributes.putFloat(from + 24, material).putFloat(from + 28, -1F);
                }
            }
            int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            int buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, attributes, GL15.GL_STATIC_DRAW);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
            return buffer;
        } finally {
            MemoryUtil.memFree(vertices);
            MemoryUtil.memFree(attributes);
        }
    }

    /** The tangent along which u grows, normalised to bytes, with the handedness of v in the fourth. */
    private static byte[] tangent(Vector3f[] corners, float[][] uv, Vector3f normal) {
        Vector3f edge1 = new Vector3f(corners[1]).sub(corners[0]);
        Vector3f edge2 = new Vector3f(corners[3]).sub(corners[0]);
        float du1 = uv[1][0] - uv[0][0], dv1 = uv[1][1] - uv[0][1];
        float du2 = uv[3][0] - uv[0][0], dv2 = uv[3][1] - uv[0][1];
        Vector3f tangent = new Vector3f(edge1).mul(dv2).sub(new Vector3f(edge2).mul(dv1));
        Vector3f bitangent = new Vector3f(edge2).mul(du1).sub(new Vector3f(edge1).mul(du2));
        if (du1 * dv2 - du2 * dv1 < 0F) {
            tangent.negate();
            bitangent.negate();
        }
        if (tangent.lengthSquared() < 1.0E-12F) tangent.set(1F, 0F, 0F);
        tangent.normalize();
        float handedness = new Vector3f(normal).cross(tangent).dot(bitangent) < 0F ? -1F : 1F;
        return new byte[] {(byte) Math.round(tangent.x * 127F), (byte) Math.round(tangent.y * 127F),
                (byte) Math.round(tangent.z * 127F), (byte) Math.round(handedness * 127F)};
    }

    /** The raw block state id of every quad of the mesh (-1 where it has no material). */
    static int[] states(KuiNativeTerrainRenderer.GpuMesh mesh, int vertexBuffer) {
        ByteBuffer vertices = read(mesh, vertexBuffer);
        try {
            int[] states = new int[vertices.limit() / (6 * VERTEX)];
            for (int quad = 0; quad < states.length; quad++) states[quad] = state(vertices, quad * 6 * VERTEX);
            return states;
        } finally {
            MemoryUtil.memFree(vertices);
        }
    }

    /** The quad's material code, (raw id + 1) << 1 | fluid, as a raw id; -1 for none. */
    private static int state(ByteBuffer vertices, int quad) {
        int code = 0;
        for (int corner = 0; corner < 4; corner++) {
            code |= (vertices.get(quad + CORNERS[corner] * VERTEX + 31) & 0xFF) << (8 * corner);
        }
        return (code >>> 1) - 1;
    }

    private static ByteBuffer read(KuiNativeTerrainRenderer.GpuMesh mesh, int vertexBuffer) {
        ByteBuffer vertices = MemoryUtil.memAlloc((mesh.opaqueCount() + mesh.translucentCount()) * VERTEX);
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, vertices);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        return vertices;
    }

    void clearMeshes() {
        buffers.values().forEach(GL15::glDeleteBuffers);
        buffers.clear();
        used.clear();
    }

    @Override
    public void close() { clearMeshes(); }
}
