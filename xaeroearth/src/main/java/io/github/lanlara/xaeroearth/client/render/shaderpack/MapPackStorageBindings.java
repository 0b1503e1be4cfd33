package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

/**
 * The shader storage buffers a pack declares sit at fixed binding indices, shared by the world's pipeline and
 * the map's. Entering the map pass saves the world's bindings and puts back the map's (as remembered after the
 * map pipeline bound them); closing puts the world's back.
 */
final class MapPackStorageBindings implements AutoCloseable {
    private final int[] indices;
    private long[][] map;
    private long[][] saved;

    MapPackStorageBindings(int[] declaredBufferIndices) {
        this.indices = declaredBufferIndices.clone();
    }

    /** Saves the current bindings and binds the map pipeline's, when it has any yet. */
    MapPackStorageBindings enter() {
        saved = read();
        if (map != null) bind(map);
        return this;
    }

    /** Saves the current bindings only, so what runs before close cannot move them. */
    MapPackStorageBindings preserve() {
        saved = read();
        return this;
    }

    /** Takes the current bindings as the map pipeline's. */
    void remember() { map = read(); }

    @Override
    public void close() {
        if (saved != null) bind(saved);
        saved = null;
    }

    /** Buffer, offset and size per index; nothing without GL 4.3, where there are no storage buffers. */
    private long[][] read() {
        if (!GL.getCapabilities().OpenGL43) return null;
        long[][] bindings = new long[indices.length][];
        for (int i = 0; i < indices.length; i++) {
            bindings[i] = new long[] {
                    GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, indices[i]),
                    GL43.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_START, indices[i]),
                    GL43.glGetInteger64i(GL43.GL_SHADER_STORAGE_BUFFER_SIZE, indices[i])};
        }
        return bindings;
    }

    private void bind(long[][] bindings) {
        if (bindings == null) return;
        for (int i = 0; i < indices.length; i++) {
            long[] binding = bindings[i];
            // A size of 0 is a whole-buffer binding.
            if (binding[2] == 0) GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, indices[i], (int) binding[0]);
            else GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, indices[i], (int) binding[0], binding[1], binding[2]);
        }
    }
}
