// Stand-in for Iris's ExtendedShader: a pack program that, when bound, also sets the uniforms packs read
// (gbufferModelView, gbufferProjection, shadowModelView, shadowProjection, sunPosition, alphaTestRef) and
// binds the shadow depth (shadowtex0) outside the shadow pass; the water program blends over what is there, the
// others do not blend.
package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.class_5944;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public class ExtendedShader extends class_5944 {
    private static final int SHADOW_UNIT = 6;
    private final ShaderKey key;
    private final Vector3f sun;
    private final ShadowRenderTargets shadowTargets;

    public ExtendedShader(ShaderKey key, ProgramSource source, Vector3f sun, ShadowRenderTargets shadowTargets) {
        super(source.name(), source.vertexSource(), source.fragmentSource());
        this.key = key;
        this.sun = sun;
        this.shadowTargets = shadowTargets;
    }

    @Override
    public void method_34586() {
        super.method_34586();
        // Blending is fixed by key here, whereas Iris can take it from blend directives in the
        // pack's shaders.properties.
        if (key == ShaderKey.TERRAIN_TRANSLUCENT) {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
        // Only these few uniforms are set; Iris also gives packs many others, such as
        // cameraPosition and frameTimeCounter, which stay unset here.
        Matrix4fc view = CapturedRenderingState.INSTANCE.getGbufferModelView();
        matrix("gbufferModelView", view);
        matrix("gbufferProjection", CapturedRenderingState.INSTANCE.getGbufferProjection());
        matrix("shadowModelView", ShadowRenderer.MODELVIEW);
        matrix("shadowProjection", ShadowRenderer.PROJECTION);
        int location = GL20.glGetUniformLocation(method_1270(), "sunPosition");
        if (location >= 0 && view != null) {
            Vector3f position = view.transformDirection(new Vector3f(sun)).mul(100F);
            GL20.glUniform3f(location, position.x, position.y, position.z);
        }
        location = GL20.glGetUniformLocation(method_1270(), "alphaTestRef");
        if (location >= 0) GL20.glUniform1f(location, key.alphaTest);
        location = GL20.glGetUniformLocation(method_1270(), "shadowtex0");
        if (location >= 0 && shadowTargets != null && key != ShaderKey.SHADOW_TERRAIN_CUTOUT) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + SHADOW_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, shadowTargets.getDepthTexture());
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL20.glUniform1i(location, SHADOW_UNIT);
        }
    }

    private void matrix(String name, Matrix4fc value) {
        int location = GL20.glGetUniformLocation(method_1270(), name);
        if (location >= 0 && value != null) GL20.glUniformMatrix4fv(location, false, new Matrix4f(value).get(new float[16]));
    }
}
