package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;

/**
 * Where the pack rasterised inside its target, as fractions of the target: a target texel at t (0..1)
 * holds the pack texel at t * scale + offset. FULL_SIZE, the whole target, also means "not read yet".
 */
record MapPackDepthMapping(float xScale, float yScale, float xOffset, float yOffset) {
    static final MapPackDepthMapping FULL_SIZE = new MapPackDepthMapping(1F, 1F, 0F, 0F);

    /** The mapping of a viewport inside a width x height target; a viewport over all of it is FULL_SIZE. */
    static MapPackDepthMapping of(int x, int y, int viewportWidth, int viewportHeight, int width, int height) {
        if (x == 0 && y == 0 && viewportWidth == width && viewportHeight == height) return FULL_SIZE;
        return new MapPackDepthMapping(viewportWidth / (float) width, viewportHeight / (float) height,
                x / (float) width, y / (float) height);
    }

    /** Reads the viewport a pack program draws with; readings are kept per program and size until clear. */
    static final class Reader {
        private final Map<String, MapPackDepthMapping> readings = new HashMap<>();

        MapPackDepthMapping read(int program, int width, int height) {
            return readings.computeIfAbsent(program + ":" + width + "x" + height, key -> {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    var viewport = stack.mallocInt(4);
                    GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                    return of(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3), width, height);
                }
            });
        }

        void clear() { readings.clear(); }
    }
}
