// Stand-in for Minecraft's ShaderProgram (ShaderInstance): a real GL program linked from GLSL sources, its
// standard matrix and colour uniforms, and named samplers bound to texture units when the program is bound.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class class_5944 implements AutoCloseable {
    private final String name;
    private int program;
    private final Map<String, Object> samplers = new LinkedHashMap<>();
    /** modelViewMat, projectionMat, colorModulator: null where the program has no such uniform. */
    public final class_284 field_29470;
    public final class_284 field_29471;
    public final class_284 field_29474;

    public class_5944(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Cannot link shader " + name + ": " + log);
        }
        field_29470 = uniform("ModelViewMat", 16);
        field_29471 = uniform("ProjMat", 16);
        field_29474 = uniform("ColorModulator", 4);
    }

    private int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Cannot compile shader " + name + ": " + log);
        }
        return shader;
    }

    private class_284 uniform(String uniform, int count) {
        int location = GL20.glGetUniformLocation(program, uniform);
        return location < 0 ? null : new class_284(count, location);
    }

    /** getGlRef. */
    public int method_1270() { return program; }

    /** addSampler(name, texture): a GL texture name. */
    public void method_34583(String sampler, Object texture) { samplers.put(sampler, texture); }

    /** bind: uses the program, binds the samplers to units 0, 1, ... in the order added and uploads the uniforms. */
    public void method_34586() {
        GL20.glUseProgram(program);
        int unit = 0;
        for (Map.Entry<String, Object> sampler : samplers.entrySet()) {
            int location = GL20.glGetUniformLocation(program, sampler.getKey());
            if (location < 0) continue;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, (Integer) sampler.getValue());
            GL20.glUniform1i(location, unit++);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        for (class_284 uniform : new class_284[] {field_29470, field_29471, field_29474}) {
            if (uniform != null) uniform.method_1300();
        }
    }

    /** unbind. */
    public void method_34585() {
        GL20.glUseProgram(0);
    }

    @Override
    public void close() {
        if (program != 0) GL20.glDeleteProgram(program);
        program = 0;
    }
}
