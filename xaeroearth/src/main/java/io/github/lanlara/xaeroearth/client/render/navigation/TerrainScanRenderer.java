/*
 * Draws the terrain scan as a full-screen shader pass over the main render target. The shader
 * samples the target's color and depth textures, so it renders into a separate same-sized output
 * framebuffer and the color result is then blitted back onto the target. The program is compiled
 * from resource files on first use and its uniform locations are kept in static fields; close
 * deletes them and the output so the next draw rebuilds everything. Texture bindings and the
 * active unit are saved before the pass and restored afterwards.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class TerrainScanRenderer {
    /**
     * Off-screen framebuffer sized to match the target, so the pass never writes into the textures
     * it reads.
     */
    private static class_6367 output;
    private static int program;
    private static int vao;
    /**
     * Uniform locations looked up once in initialize.
     */
    private static int inverse;
    private static int origin;
    private static int direction;
    private static int scan;

    static void draw(class_310 minecraft, Matrix4f view, Matrix4f projection, class_243 camera) {
        TerrainScan.Frame frame = TerrainScan.frame(minecraft.field_1687, camera);
        // No pass runs when no pulse is active in this level or its intensity has faded to zero.
        if (frame == null || frame.intensity() <= 0) return;
        class_276 target = minecraft.method_1522();
        try (KuiMapRenderState state = new KuiMapRenderState(target); MemoryStack stack = MemoryStack.stackPush()) {
            // A failed initialize throws before program is set, so the next draw tries again.
            if (program == 0) initialize(minecraft);
            prepareOutput(target);
            output.method_1235(true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            int oldUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            int oldColor = bindTexture(GL13.GL_TEXTURE0, target.method_30277());
            int oldDepth = bindTexture(GL13.GL_TEXTURE1, target.method_30278());
            try {
                GlStateManager._glUseProgram(program);
                // Inverse of projection times view, sent as WorldFromClip.
                GL20.glUniformMatrix4fv(inverse, false,
                        new Matrix4f(projection).mul(view).invert().get(stack.mallocFloat(16)));
                class_243 pos = frame.origin();
                // The frame origin is already relative to the camera position.
                GL20.glUniform4f(origin, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350, 0);
                GL20.glUniform4f(direction, frame.forwardX(), frame.forwardZ(), frame.sectorCos(), 0);
                GL20.glUniform4f(scan, frame.radius(), frame.intensity(), frame.spacing(), 0);
                GlStateManager._glBindVertexArray(vao);
                // Three vertices with no vertex buffer bound to the array.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, output.field_1476);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
                // Copies only color at matching size, so the target's depth is left unchanged.
                GL30.glBlitFramebuffer(0, 0, target.field_1482, target.field_1481,
                        0, 0, target.field_1482, target.field_1481,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            } finally {
                // Restored in reverse order of binding, and finally the originally active unit,
                // even when the pass throws.
                bindTexture(GL13.GL_TEXTURE1, oldDepth);
                bindTexture(GL13.GL_TEXTURE0, oldColor);
                GlStateManager._activeTexture(oldUnit);
            }
        }
    }

    /**
     * Makes the unit active and returns whatever 2D texture it held before, so the caller can put
     * it back.
     */
    private static int bindTexture(int unit, int texture) {
        GlStateManager._activeTexture(unit);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(texture);
        return previous;
    }

    private static void prepareOutput(class_276 target) {
        // Recreated only when the target size changes, releasing the old framebuffer first.
        if (output == null || output.field_1482 != target.field_1482 || output.field_1481 != target.field_1481) {
            if (output != null) output.method_1238();
            output = new class_6367(target.field_1482, target.field_1481, false, class_310.field_1703);
        }
    }

    private static void initialize(class_310 minecraft) {
        String include = TerrainScanShaderSource.read(minecraft, "include/terrain_scan.glsl");
        // The include is pasted in by plain text replacement, so the import line in the fragment
        // source must match this string exactly.
        String fragment = TerrainScanShaderSource.read(minecraft, "core/terrain_scan.fsh")
                .replace("#moj_import <xaeroearth:terrain_scan.glsl>", include);
        int vertex = compile(GL20.GL_VERTEX_SHADER, TerrainScanShaderSource.read(minecraft, "core/terrain_scan.vsh"));
        int frag = 0;
        int linked = 0;
        try {
            frag = compile(GL20.GL_FRAGMENT_SHADER, fragment);
            linked = GL20.glCreateProgram();
            GL20.glAttachShader(linked, vertex);
            GL20.glAttachShader(linked, frag);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("Cannot link terrain scan: " + GL20.glGetProgramInfoLog(linked));
            }
            program = linked;
            vao = GL30.glGenVertexArrays();
            GlStateManager._glUseProgram(program);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneColor"), 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "SceneDepth"), 1);
            inverse = GL20.glGetUniformLocation(program, "WorldFromClip");
            origin = GL20.glGetUniformLocation(program, "Origin");
            direction = GL20.glGetUniformLocation(program, "Direction");
            scan = GL20.glGetUniformLocation(program, "Scan");
        } finally {
            if (program == 0 && linked != 0) GL20.glDeleteProgram(linked);
            GL20.glDeleteShader(vertex);
            if (frag != 0) GL20.glDeleteShader(frag);
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // On failure the shader is deleted before throwing, with the compile log in the message.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_FALSE) return shader;
        String log = GL20.glGetShaderInfoLog(shader);
        GL20.glDeleteShader(shader);
        throw new IllegalStateException("Cannot compile terrain scan shader: " + log);
    }

    static void close() {
        if (output != null) {
            output.method_1238();
            output = null;
        }
        if (program == 0) return;
        GL20.glDeleteProgram(program);
        GL30.glDeleteVertexArrays(vao);
        // Resetting program makes the next draw run initialize again.
        program = 0;
    }

    private TerrainScanRenderer() {
    }
}
