/*
 * Draws the navigation trace and map marks as blended triangles with a shared shader and vertex
 * buffer, and runs the terrain scan pass first when drawing the world view. Each public entry
 * point supplies a vertex count and a writer callback to drawVertices, which fills one reusable
 * native buffer, uploads it and issues a single draw. The shader, vertex array and buffer are
 * created lazily on the first non-empty draw and live in static fields until close releases them.
 * All calls must run on the render thread with a current GL context.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkMesh;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class NavigationRenderer {
    private static KuiMapGlProgram shader;
    /**
     * Native buffer reused across frames; it only grows and is freed in close.
     */
    private static ByteBuffer vertices;
    private static int vao;
    private static int vbo;

    /**
     * The scan pass runs before the trace, so the trace is drawn over its result; the trace uses
     * no map depth target and a fixed width of 1.
     */
    public static void draw(Matrix4f view, Matrix4f projection, class_243 camera) {
        class_310 minecraft = class_310.method_1551();
        TerrainScanRenderer.draw(minecraft, view, projection, camera);
        drawTrace(minecraft.method_1522(), null, view, projection, camera, 1.0D);
    }

    public static void drawMap(class_276 target, MapCamera camera, KuiMapDepthTarget depth) {
        class_638 level = class_310.method_1551().field_1687;
        // Skips computing the map camera matrices and width when there is nothing to draw.
        if (NavigationTrace.vertices(level) == 0) return;
        drawTrace(target, depth, camera.viewMatrix(), camera.projectionMatrix(),
                new class_243(camera.x(), camera.y(), camera.z()), NavigationTrace.mapWidth(camera, target.field_1482));
    }

    /**
     * Marks go through the same shader and 20-byte vertex layout as the trace, so the mesh's write
     * must produce that layout.
     */
    public static void drawMarks(class_276 target, MapCamera camera, KuiMapDepthTarget depth, MapMarkMesh marks) {
        drawVertices(target, depth, camera.viewMatrix(), camera.projectionMatrix(), marks.count(),
                buffer -> marks.write(buffer, camera));
    }

    private static void drawTrace(class_276 target, KuiMapDepthTarget depth, Matrix4f view,
                                  Matrix4f projection, class_243 camera, double width) {
        class_310 minecraft = class_310.method_1551();
        int count = NavigationTrace.vertices(minecraft.field_1687);
        drawVertices(target, depth, view, projection, count,
                buffer -> NavigationTrace.write(buffer, camera, width));
    }

    /**
     * Draws count vertices as GL_TRIANGLES, so count should be a multiple of three; a count of
     * zero returns before any allocation or GL work.
     */
    private static void drawVertices(class_276 target, KuiMapDepthTarget depth, Matrix4f view,
                                     Matrix4f projection, int count, Consumer<ByteBuffer> write) {
        if (count == 0) return;
        // Each vertex takes 20 bytes: three floats of position and two floats for attribute 2.
        // multiplyExact throws on overflow rather than allocating a wrapped size.
        int bytes = Math.multiplyExact(count, 20);
        // The old buffer is freed before a larger one is allocated, e.g. 300 vertices need 6000
        // bytes, so a 3000-byte buffer is replaced.
        if (vertices == null || vertices.capacity() < bytes) {
            if (vertices != null) MemoryUtil.memFree(vertices);
            vertices = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
        }
        // Resets position and limit so the writer starts at byte 0 of the reused buffer.
        vertices.clear();
        write.accept(vertices);
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth)) {
            // Created inside the render state scope, so GL objects are made only once a draw
            // actually happens.
            if (shader == null) {
                shader = new KuiMapGlProgram("xaeroearth", "navigation_trace");
                vao = GL30.glGenVertexArrays();
                vbo = GL15.glGenBuffers();
            }
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            // Tested against scene depth but never writes it, so overlapping translucent triangles
            // do not hide each other.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            shader.bind();
            shader.matrix("ModelViewMat", view);
            shader.matrix("ProjMat", projection);
            // Passes seconds within a repeating 20-second cycle, e.g. a nanoTime of 25.5 seconds
            // gives 5.5.
            shader.vector("RouteAnimation", (System.nanoTime() % 20_000_000_000L) / 1_000_000_000f, 0, 0, 0);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
            // Offsets match the 20-byte stride: position at byte 0, the two-float attribute at
            // byte 12.
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 20, 0L);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 20, 12L);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(2);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count);
        }
    }

    /**
     * Also closes the terrain scan renderer; nulling the shader makes the next draw recreate the
     * program, array and buffer.
     */
    public static void close() {
        TerrainScanRenderer.close();
        if (shader != null) {
            shader.close();
            shader = null;
            GL30.glDeleteVertexArrays(vao);
            GL15.glDeleteBuffers(vbo);
        }
        if (vertices != null) {
            MemoryUtil.memFree(vertices);
            vertices = null;
        }
    }

    private NavigationRenderer() {
    }
}
