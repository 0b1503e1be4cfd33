/*
 * Uploads decoded meshes into GL vertex buffers and draws them with one shader program and vertex
 * array, both created on first draw. Each GpuMesh keeps both runs in one buffer: the opaque pass
 * draws from vertex 0, and the translucent pass starts at opaqueCount. Translucent draws test
 * against the depth an earlier drawOpaque wrote into the shared depth target, with the same
 * projection and draws. The renderer owns the depth target and program, and close frees them.
 */
package io.github.lanlara.kltytonui.chunkmap;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws uploaded terrain meshes into a target with the shared depth target. Opaque vertices are
 * drawn with depth writes, translucent ones blended over them without.
 */
public final class KuiNativeTerrainRenderer implements AutoCloseable {
    /**
     * Shared by both passes, handed out through depthTarget, and closed with this renderer.
     */
    private final KuiMapDepthTarget depth = new KuiMapDepthTarget();
    /**
     * Created together with vertexArray on the first draw; null means neither exists yet.
     */
    private KuiMapGlProgram program;
    private int vertexArray;

    /** An uploaded mesh: one vertex buffer, the opaque vertices first. */
    public static final class GpuMesh implements AutoCloseable {
        /**
         * Set to 0 once closed, and drawMeshes skips meshes in that state.
         */
        private int buffer;
        private final int opaqueCount;
        private final int translucentCount;

        private GpuMesh(int buffer, int opaqueCount, int translucentCount) {
            this.buffer = buffer;
            this.opaqueCount = opaqueCount;
            this.translucentCount = translucentCount;
        }

        public int opaqueCount() {
            return opaqueCount;
        }

        public int translucentCount() {
            return translucentCount;
        }

        /** Bytes held on the GPU. */
        public long bytes() {
            // The cast comes before the multiply so that large counts cannot overflow int.
            return (long) (opaqueCount + translucentCount) * KuiChunkMeshBaker.VERTEX_BYTES;
        }

        @Override
        public void close() {
            if (buffer != 0) GL15.glDeleteBuffers(buffer);
            buffer = 0;
        }
    }

    /**
     * One mesh placed by its model-view matrix. The chunk mask keeps the quadrants of a 32-block
     * tile whose bits (x + 2 z) are set; brightness scales sky light.
     */
    public record Draw(GpuMesh mesh, Matrix4f modelView, int chunkMask, float brightness) {
    }

    public KuiMapDepthTarget depthTarget() {
        return depth;
    }

    public GpuMesh upload(KuiNativeMesh mesh) {
        // The previous binding is restored afterwards, so the caller's array-buffer state is
        // unchanged. glBufferData copies the bytes, so the KuiNativeMesh may be closed once this
        // returns.
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int buffer = GL15.glGenBuffers();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertices(), GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        return new GpuMesh(buffer, mesh.opaqueCount(), mesh.translucentCount());
    }

    /** clearDepth clears the shared depth to far first; without it the draws test against what is there. */
    public void drawOpaque(class_276 target, Matrix4f projection, boolean clearDepth, List<Draw> draws) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            // Depth writes are switched on before the clear because glClear leaves depth untouched
            // while the depth mask is off.
            RenderSystem.depthMask(true);
            if (clearDepth) {
                GlStateManager._clearDepth(1.0);
                GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
            }
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableDepthTest();
            // LEQUAL lets a fragment at exactly the stored depth pass, so a surface drawn again at
            // the same depth is not rejected.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            drawMeshes(false, projection, draws);
        }
    }

    public void drawTranslucent(class_276 target, Matrix4f projection, List<Draw> draws) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            // Alpha is masked so blended vertices leave the target's alpha unchanged. Depth writes
            // are off so translucent surfaces do not hide ones drawn after them, and culling is
            // off so both sides are drawn.
            RenderSystem.colorMask(true, true, true, false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            drawMeshes(true, projection, draws);
        }
    }

    private void drawMeshes(boolean translucent, Matrix4f projection, List<Draw> draws) {
        // Built on first use and reused by later draws; close deletes both only if they were made.
        if (program == null) {
            program = new KuiMapGlProgram("kltytonui", "terrain");
            vertexArray = GL30.glGenVertexArrays();
        }
        program.bind();
        program.matrix("ProjMat", projection);
        GlStateManager._glBindVertexArray(vertexArray);
        for (Draw source : draws) {
            GpuMesh mesh = source.mesh();
            int count = translucent ? mesh.translucentCount() : mesh.opaqueCount();
            // Skips meshes that have nothing in this pass, as well as closed ones.
            if (count == 0 || mesh.buffer == 0) continue;
            program.matrix("ModelViewMat", source.modelView());
            // Brightness and the chunk mask share one four-float vector, so the int mask arrives
            // as a float; for example, 0b0101 becomes 5.0.
            program.vector("TerrainParams", source.brightness(), source.chunkMask(), 0F, 0F);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, mesh.buffer);
            int stride = KuiChunkMeshBaker.VERTEX_BYTES;
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
            GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, stride, 12L);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, stride, 16L);
            GL30.glVertexAttribIPointer(3, 2, GL11.GL_SHORT, stride, 24L);
            GL20.glVertexAttribPointer(4, 3, GL11.GL_BYTE, true, stride, 28L);
            for (int attribute = 0; attribute < 5; attribute++) GL20.glEnableVertexAttribArray(attribute);
            // The translucent run starts after the opaque one; for example, 60 opaque and 30
            // translucent vertices draw vertices 60 through 89.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, translucent ? mesh.opaqueCount() : 0, count);
        }
    }

    @Override
    public void close() {
        // The program and vertex array are made together, so both are freed only when they exist;
        // the depth target is closed regardless.
        if (program != null) {
            program.close();
            GL30.glDeleteVertexArrays(vertexArray);
            program = null;
        }
        depth.close();
    }
}
