/*
 * Draws the world for the example's frame. frame sets up a 640 x 360 window and camera matrices
 * and clears the main framebuffer to a light blue. It then has draw emit block faces and fires
 * Fabric's WorldRenderEvents.LAST with the same view, projection and eye, so listeners draw on top
 * of the terrain before the PNG is written. draw walks the top seven blocks of each column within
 * the radius and emits each face that borders an empty block through face. face writes
 * camera-relative positions and shaded colours. Everything is drawn with a program that shader
 * compiles for this one call.
 */
package io.github.lanlara.xaeroearth.example;

import java.nio.FloatBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** The game's part of a frame: draws the blocks' visible faces in their map colours, then fires Fabric's LAST event. */
final class Terrain {
    /** Renders the world around the eye into the main framebuffer as the game would, and writes it to a PNG. */
    static void frame(class_310 client, class_1937 world, class_243 eye, float pitch, float yaw, String png) throws Exception {
        client.openWindow(640, 360);
        // No translation here: face already subtracts the eye from every vertex, so the view only
        // rotates, pitch first and then yaw plus 180 degrees.
        Matrix4f view = new Matrix4f().rotateX((float)Math.toRadians(pitch)).rotateY((float)Math.toRadians(yaw + 180));
        // 70 degree vertical field of view at 640:360. Near 0.05 and far 300 bound depth, and the
        // 48-block radius stays well inside that.
        Matrix4f projection = new Matrix4f().perspective((float)Math.toRadians(70), 640 / 360f, 0.05f, 300f);
        class_276 target = client.method_1522();
        target.method_1235(true);
        GL11.glClearColor(0.55f, 0.75f, 1f, 1f);
        // Depth is cleared to 1, so the first face at any pixel passes the LEQUAL test set in
        // draw.
        GL11.glClearDepth(1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // Radius 48 covers a 97 x 97 square of columns centred on the eye's column.
        draw(world, view, projection, eye, 48);
        class_4587 pose = new class_4587();
        // The pose carries only the view rotation, the same matrix the terrain was drawn with.
        pose.method_23760().method_23761().set(view);
        class_4184 camera = new class_4184();
        camera.setPos(eye);
        WorldRenderEvents.LAST.invoker().onLast(new WorldRenderContext() {
            public class_4587 matrixStack() { return pose; }
            public Matrix4f projectionMatrix() { return projection; }
            public class_4184 camera() { return camera; }
        });
        // Read back after the listeners ran, so their drawing is in the PNG.
        target.readColor().method_4314(Example.OUT.resolve(png));
        System.out.println("wrote " + Example.OUT.resolve(png));
    }

    /**
     * Position then colour at attribute locations 0 and 1. m is projection times view.
     */
    private static final String VERTEX = "#version 330 core\nlayout(location=0) in vec3 p; layout(location=1) in vec3 c;"
            + "uniform mat4 m; out vec3 color; void main(){ gl_Position = m * vec4(p, 1.0); color = c; }";
    private static final String FRAGMENT = "#version 330 core\nin vec3 color; out vec4 o; void main(){ o = vec4(color, 1.0); }";

    static void draw(class_1937 world, Matrix4f view, Matrix4f projection, class_243 camera, int radius) {
        // Each face writes 6 vertices of 6 floats, 36 in all, so 4,000,000 floats hold up to
        // 111,111 faces.
        FloatBuffer data = MemoryUtil.memAllocFloat(4_000_000);
        // Floor rather than a cast, so an eye at x = -0.5 centres on column -1, not 0.
        int cx = (int) Math.floor(camera.field_1352), cz = (int) Math.floor(camera.field_1350);
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // Seven levels, from topY down to topY - 6 inclusive.
                for (int y = world.topY(x, z); y >= world.topY(x, z) - 6; y--) {
                    class_2680 state = world.method_8320(new class_2338(x, y, z));
                    // Blocks for which method_26215 is true draw nothing. The same test on
                    // neighbours decides which faces show.
                    if (state.method_26215()) continue;
                    int rgb = state.method_26204().mapColor();
                    boolean water = !state.method_26227().method_15769();
                    // Water's top sits 8/9, about 0.889, of a block up. Water gets only a top
                    // face, never sides.
                    double top = water ? y + 8.0 / 9 : y + 1;
                    // The top face needs an empty block above. It is drawn at full shade 1.0, with
                    // corners x,z then x+1,z then x+1,z+1 then x,z+1.
                    if (world.method_8320(new class_2338(x, y + 1, z)).method_26215()) face(data, camera, rgb, 1.0, x, top, z, x + 1, top, z, x + 1, top, z + 1, x, top, z + 1);
                    if (water) continue;
                    int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                    for (int[] side : sides) {
                        // A side face is drawn only where the neighbouring column at the same
                        // level is empty.
                        if (!world.method_8320(new class_2338(x + side[0], y, z + side[1])).method_26215()) continue;
                        double ax = side[0] > 0 ? x + 1 : side[0] < 0 ? x : x, az = side[1] > 0 ? z + 1 : side[1] < 0 ? z : z;
                        // a is on the block edge facing the neighbour, and b runs one block along
                        // the other axis. Example: side {1, 0} at block x 3, z 5 gives a = (4, 5)
                        // and b = (4, 6).
                        double bx = side[0] != 0 ? ax : x + 1, bz = side[1] != 0 ? az : z + 1;
                        // Faces toward x are shaded 0.75 and faces toward z 0.6, so the two side
                        // directions differ from each other and from the 1.0 top.
                        face(data, camera, rgb, side[0] != 0 ? 0.75 : 0.6, ax, y, az, bx, y, bz, bx, y + 1, bz, ax, y + 1, az);
                    }
                }
            }
        }
        // flip sets the limit to the floats written, which glBufferData uploads and the vertex
        // count below uses.
        data.flip();
        // The program, vertex array and buffer are created and deleted within each call.
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader(GL20.GL_VERTEX_SHADER, VERTEX));
        GL20.glAttachShader(program, shader(GL20.GL_FRAGMENT_SHADER, FRAGMENT));
        GL20.glLinkProgram(program);
        int vao = GL30.glGenVertexArrays(), vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        // A stride of 24 bytes is six floats: position at offset 0, colour at offset 12.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0L);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glEnableVertexAttribArray(1);
        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The stack buffer holding projection × view is released when the try block ends.
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "m"), false, new Matrix4f(projection).mul(view).get(stack.mallocFloat(16)));
        }
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        // The vertex count is floats / 6. For example, one face's 36 floats give 6 vertices, two
        // triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, data.limit() / 6);
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
        GL20.glDeleteProgram(program);
        MemoryUtil.memFree(data);
    }

    /**
     * corners holds four x, y, z triples. The order 0,1,2 then 0,2,3 splits the quad into two
     * triangles that share the 0–2 diagonal. Subtracting the camera before narrowing to float
     * keeps precision far from the origin.
     */
    private static void face(FloatBuffer data, class_243 camera, int rgb, double shade, double... corners) {
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int corner : order) {
            data.put((float) (corners[corner * 3] - camera.field_1352)).put((float) (corners[corner * 3 + 1] - camera.field_1351))
                    .put((float) (corners[corner * 3 + 2] - camera.field_1350));
            // Red, green and blue come from bits 16–23, 8–15 and 0–7, are scaled to 0..1 and
            // multiplied by shade. For example, red 0x80 at shade 0.75 gives about 0.376.
            data.put((float) ((rgb >> 16 & 255) / 255.0 * shade)).put((float) ((rgb >> 8 & 255) / 255.0 * shade)).put((float) ((rgb & 255) / 255.0 * shade));
        }
    }

    private static int shader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // A failed compile throws IllegalStateException carrying the shader's info log.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        return shader;
    }
}
