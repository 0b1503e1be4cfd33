// Stand-in for Iris's ShadowRenderer (the Iris 1.8 shape): the pack's shadow pass. Its own pass draws the world's
// casters into the shadow targets; the stand-in has no world renderer of chunks, so it draws none of its own.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

public class ShadowRenderer {
    /** Host side: the renderer built last. */
    public static ShadowRenderer last;

    public static boolean ACTIVE;
    public static Matrix4f MODELVIEW;
    public static Matrix4f PROJECTION;
    private final float sunPathRotation;
    private final float intervalSize;
    private final float halfPlaneLength;
    private final float nearPlane;
    private final float farPlane;
    private final Float fov;
    private final boolean shouldRenderTerrain = true;
    private final boolean shouldRenderTranslucent = true;
    private final ShadowRenderTargets targets;
    private final ShadowCompositeRenderer composite;

    public ShadowRenderer(IrisRenderingPipeline pipeline, ProgramSource shadow, PackDirectives directives,
            ShadowRenderTargets targets, ShadowCompositeRenderer composite, Object customUniforms,
            boolean separateHardwareSamplers) {
        this.sunPathRotation = directives.getSunPathRotation();
        this.intervalSize = directives.getShadowIntervalSize();
        this.halfPlaneLength = directives.getShadowDistance();
        this.nearPlane = directives.getShadowNearPlane();
        this.farPlane = directives.getShadowFarPlane();
        this.fov = directives.getShadowFov();
        this.targets = targets;
        this.composite = composite;
        last = this;
    }

    /** The direction towards the sun: a mid-morning sun in the east-west arc, tilted by sunPathRotation degrees. */
    public static Vector3f sunDirection(float sunPathRotation) {
        return new Vector3f(0F, 1F, 0F).rotateZ((float) Math.toRadians(40F)).rotateX((float) Math.toRadians(sunPathRotation));
    }

    /** The view from the sun onto the camera; intervalSize and the planes do not move it here. */
    public static class_4587 createShadowModelView(float sunPathRotation, float intervalSize, float nearPlane, float farPlane) {
        Vector3f sun = sunDirection(sunPathRotation);
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().lookAt(sun.x, sun.y, sun.z, 0F, 0F, 0F, 0F, 0F, -1F);
        return stack;
    }

    /** Binds the shadow targets with a viewport over them and clears the depth. */
    public void setupShadowViewport() {
        targets.bind();
        GL11.glViewport(0, 0, targets.getResolution(), targets.getResolution());
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** Stand-in shadow textures have no mipmaps. */
    private void generateMipmaps() {
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, class_4184 camera) {
        ACTIVE = true;
        int radius = DHCompat.getRenderDistance() * 16;
        float near = nearPlane == -1F ? -radius : nearPlane;
        float far = farPlane == -1F ? radius : farPlane;
        MODELVIEW = new Matrix4f(createShadowModelView(sunPathRotation, intervalSize, near, far).method_23760().method_23761());
        PROJECTION = fov == null ? ShadowMatrices.createOrthoMatrix(halfPlaneLength, near, far)
                : ShadowMatrices.createPerspectiveMatrix(fov);
        setupShadowViewport();
        targets.copyPreTranslucentDepth();
        generateMipmaps();
        class_310.method_1551().method_1522().method_1235(true);
        composite.renderAll();
        ACTIVE = false;
    }

    /** Host side: the shadow targets the pass uses. */
    public ShadowRenderTargets targets() { return targets; }
}
