/*
 * Loads a vertex shader and a fragment shader from the class path, compiles and links them into
 * one GL program, and sets uniforms on it by name. Each failure the code checks throws
 * IllegalStateException and first deletes the GL objects it has made, so a failed constructor
 * leaves no shader or program behind. Each uniform location is looked up once and cached. All
 * calls need a current GL context, and the uniform setters act on whichever program is in use, so
 * bind must come first.
 */
package io.github.lanlara.kltytonui.chunkmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * A GL program built from assets/namespace/shaders/name.vsh and .fsh on the class path. Uniforms
 * are set by name on the bound program; names the shader does not use are skipped.
 */
public final class KuiMapGlProgram implements AutoCloseable {
    private final String label;
    private final Map<String, Integer> locations = new HashMap<>();
    private int program;

    /**
     * The vertex shader is compiled first; if the fragment shader then fails, the vertex shader is
     * deleted before the failure is rethrown.
     */
    public KuiMapGlProgram(String namespace, String name) {
        this.label = namespace + ":" + name;
        String base = "assets/" + namespace + "/shaders/" + name;
        int vertex = compile(GL20.GL_VERTEX_SHADER, base + ".vsh");
        int fragment;
        try {
            fragment = compile(GL20.GL_FRAGMENT_SHADER, base + ".fsh");
        } catch (RuntimeException failure) {
            GL20.glDeleteShader(vertex);
            throw failure;
        }
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        // The shaders are no longer needed once linked; the program keeps its own copy.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            // The info log is read before the program is deleted, because it cannot be read
            // afterwards.
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            program = 0;
            throw new IllegalStateException("Cannot link map shader " + label + ": " + log);
        }
    }

    private int compile(int type, String path) {
        String source;
        // The context class loader is used when the thread has one, else this class's loader;
        // ClassLoader paths take no leading slash, which the path built in the constructor does
        // not have.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = KuiMapGlProgram.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream(path)) {
            // This is not an IOException, so it passes the catch below unchanged;
            // try-with-resources does not try to close a null stream.
            if (input == null) throw new IllegalStateException("Missing map shader " + path);
            source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read map shader " + path, failure);
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Cannot compile map shader " + path + ": " + log);
        }
        return shader;
    }

    public void bind() {
        GL20.glUseProgram(program);
    }

    public void matrix(String name, Matrix4f value) {
        int location = location(name);
        if (location < 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // JOML writes the matrix column-major into a 16-float buffer on the thread's stack,
            // which is the layout GL expects with transpose false; the buffer is freed when the
            // block ends.
            GL20.glUniformMatrix4fv(location, false, value.get(stack.mallocFloat(16)));
        }
    }

    public void vector(String name, float x, float y, float z, float w) {
        int location = location(name);
        if (location >= 0) GL20.glUniform4f(location, x, y, z, w);
    }

    public void sampler(String name, int unit) {
        int location = location(name);
        if (location >= 0) GL20.glUniform1i(location, unit);
    }

    private int location(String name) {
        // Every result is cached, including -1 for names the linked program does not use, so a
        // name costs one GL query however often it is set.
        return locations.computeIfAbsent(name, key -> GL20.glGetUniformLocation(program, key));
    }

    @Override
    public void close() {
        if (program != 0) GL20.glDeleteProgram(program);
        program = 0;
    }
}
