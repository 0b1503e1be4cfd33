// Stand-in for Iris's rendering pipeline: built from a program set, it compiles the pack's terrain programs, makes
// the pack's shader storage buffers and shadow targets, and runs the phases of a frame. Its passes draw into
// Minecraft's main render target (the stand-in has no gbuffers or deferred, composite and final programs).
package net.irisshaders.iris.pipeline;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.ArrayList;
import java.util.List;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.irisshaders.iris.shadows.ShadowCompositeRenderer;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5944;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

public class IrisRenderingPipeline {
    private final ShaderMap shaders = new ShaderMap();
    private final ShadowRenderTargets shadowTargets;
    private final ShadowRenderer shadowRenderer;
    private final List<Integer> buffers = new ArrayList<>();
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;

    public IrisRenderingPipeline(ProgramSet programs) {
        PackDirectives directives = programs.getPackDirectives();
        WorldRenderingSettings.INSTANCE.setBlockStateIds(programs.blockStateIds());
        ProgramSource shadow = programs.get(ShaderKey.SHADOW_TERRAIN_CUTOUT);
        shadowTargets = shadow == null ? null : new ShadowRenderTargets(directives.getShadowMapResolution());
        Vector3f sun = ShadowRenderer.sunDirection(directives.getSunPathRotation());
        for (ShaderKey key : ShaderKey.values()) {
            ProgramSource source = programs.get(key);
            if (source != null) shaders.put(key, new ExtendedShader(key, source, sun, shadowTargets));
        }
        if (GL.getCapabilities().OpenGL43) {
            for (Int2ObjectMap.Entry<Long> buffer : programs.bufferObjects().int2ObjectEntrySet()) {
                int id = GL15.glGenBuffers();
                GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, id);
                GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, buffer.getValue(), GL15.GL_DYNAMIC_DRAW);
                GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, buffer.getIntKey(), id);
                buffers.add(id);
            }
        }
        shadowRenderer = shadow == null ? null : new ShadowRenderer(this, shadow, directives, shadowTargets,
                new ShadowCompositeRenderer(), null, false);
    }

    public ShaderMap getShaderMap() { return shaders; }

    public WorldRenderingPhase getPhase() { return phase; }

    public void setPhase(WorldRenderingPhase phase) { this.phase = phase; }

    /** Starts a frame: draws go to the main render target. */
    public void beginLevelRendering() {
        phase = WorldRenderingPhase.NONE;
        class_310.method_1551().method_1522().method_1235(true);
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, class_4184 camera) {
        if (shadowRenderer != null) shadowRenderer.renderShadows(levelRenderer, camera);
    }

    public void beginHand() { phase = WorldRenderingPhase.HAND_SOLID; }

    /**
     * Unlike Iris, which runs the pack's deferred passes here and its composite and final passes
     * in finalizeLevelRendering, both methods here only set the phase and rebind the main render
     * target.
     */
    public void beginTranslucents() {
        phase = WorldRenderingPhase.TERRAIN_TRANSLUCENT;
        class_310.method_1551().method_1522().method_1235(true);
    }

    /** Ends a frame with the main render target bound. */
    public void finalizeLevelRendering() {
        phase = WorldRenderingPhase.NONE;
        class_310.method_1551().method_1522().method_1235(true);
    }

    public void destroy() {
        for (class_5944 shader : shaders.all()) shader.close();
        for (int buffer : buffers) GL15.glDeleteBuffers(buffer);
        if (shadowTargets != null) shadowTargets.destroy();
    }
}
