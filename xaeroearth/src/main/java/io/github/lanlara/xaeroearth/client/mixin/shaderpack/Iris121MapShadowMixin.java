/*
 * Replaces Iris's shadow pass with a map shadow pass when MapPackTarget supplies one. The
 * constructor hook wraps the shadow targets and composite pass in MapShadowStages, but only if a
 * map target exists at construction. renderShadows then rebuilds the shadow model-view and
 * projection from the renderer's own settings and publishes them through
 * MapPackTarget.shadowMatrices. It draws opaque and translucent map geometry with a depth copy
 * between them, generates mipmaps and composites. Iris's static ACTIVE, MODELVIEW and PROJECTION
 * are swapped for the pass and restored afterwards.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.class_276;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@SuppressWarnings({"InvokerTarget"})
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
abstract class Iris121MapShadowMixin {
    @Unique
    private MapShadowStages earth$stages;

    @Shadow
    public static boolean ACTIVE;
    @Shadow
    public static Matrix4f MODELVIEW;
    @Shadow
    public static Matrix4f PROJECTION;
    @Shadow
    @Final
    private float sunPathRotation;
    @Shadow
    @Final
    private float intervalSize;
    @Shadow
    @Final
    private float halfPlaneLength;
    @Shadow
    @Final
    private float nearPlane;
    @Shadow
    @Final
    private float farPlane;
    @Shadow
    @Final
    private Float fov;
    @Shadow
    @Final
    private boolean shouldRenderTerrain;
    @Shadow
    @Final
    private boolean shouldRenderTranslucent;
    @Shadow
    public abstract void setupShadowViewport();

    @Invoker("generateMipmaps")
    public abstract void earth$generateMipmaps();
    @Shadow
    public static class_4587 createShadowModelView(float sunPathRotation, float intervalSize, float nearPlane, float farPlane) { throw new AssertionError(); }
    // Handles to Iris's matrix factories are looked up once on first use and shared by every
    // renderer instance. earth$perspective is set together with earth$ortho, so checking only
    // earth$ortho is enough.
    @Unique
    private static MethodHandle earth$ortho;
    @Unique
    private static MethodHandle earth$perspective;

    // With require = 0 the mixin still loads when this constructor signature is absent;
    // earth$stages then stays null, and a map shadow pass fails the check in renderShadows.
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$captureStages(@Coerce Object pipeline, @Coerce Object shadow,
            @Coerce Object directives, @Coerce Object shadowRenderTargets,
            @Coerce Object compositePass, @Coerce Object customUniforms,
            boolean separateHardwareSamplers, CallbackInfo callback) {
        if (MapPackTarget.current() != null) {
            earth$stages = new MapShadowStages(shadowRenderTargets, compositePass);
        }
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true)
    private void earth$mapShadows(@Coerce Object levelRenderer, class_4184 camera,
            CallbackInfo callback) throws Throwable {
        MapPackTarget.ShadowPass shadowPass = MapPackTarget.shadows();
        // Without a map shadow pass, Iris renders shadows as usual.
        if (shadowPass == null) {
            return;
        }
        if (earth$stages == null) {
            throw new IllegalStateException("Missing Iris map shadow stages");
        }
        // Disabled stages skip shadow rendering entirely, both Iris's and the map's.
        if (!earth$stages.enabled()) {
            callback.cancel();
            return;
        }
        if (earth$ortho == null) {
            Class<?> matrices = Class.forName("net.irisshaders.iris.shadows.ShadowMatrices");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            earth$ortho = lookup.unreflect(matrices.getMethod(
                    "createOrthoMatrix", float.class, float.class, float.class));
            earth$perspective = lookup.unreflect(matrices.getMethod(
                    "createPerspectiveMatrix", float.class));
        }
        // Iris's static matrices, its ACTIVE flag and the current render target are saved so the
        // finally block can put them back even if drawing throws.
        Matrix4f previousModelView = MODELVIEW;
        Matrix4f previousProjection = PROJECTION;
        class_276 previous = MapPackTarget.current();
        boolean previousActive = ACTIVE;
        // Shadow distance is multiplied by 16 to get the radius, so a distance of 8 gives a radius
        // of 128.
        int radius = MapPackTarget.shadowDistance() * 16;
        ACTIVE = true;
        try {
            // A near or far plane matching -1 falls back to the radius; with radius 128 the range
            // becomes -128 to 128.
            float near = class_3532.method_15347(nearPlane, -1.0F) ? -radius : nearPlane;
            float far = class_3532.method_15347(farPlane, -1.0F) ? radius : farPlane;
            MODELVIEW = new Matrix4f(createShadowModelView(sunPathRotation, intervalSize, near, far).method_23760().method_23761());
            // A null fov selects the orthographic matrix sized by halfPlaneLength; otherwise a
            // perspective matrix is built from fov alone.
            PROJECTION = fov == null
                    ? (Matrix4f) earth$ortho.invoke(halfPlaneLength, near, far)
                    : (Matrix4f) earth$perspective.invoke(fov.floatValue());
            MapPackTarget.shadowMatrices(MODELVIEW, PROJECTION);
            setupShadowViewport();
            if (shouldRenderTerrain) {
                shadowPass.draw(MODELVIEW, PROJECTION, false);
            }
            // Runs between the opaque and translucent draws whether or not terrain was drawn, so
            // the copied depth holds only opaque map geometry.
            earth$stages.copyOpaqueDepth();
            if (shouldRenderTranslucent) {
                shadowPass.draw(MODELVIEW, PROJECTION, true);
            }
            earth$generateMipmaps();
            // The previous target is rebound before compositing; the finally block binds it again
            // so it is also restored when an exception is thrown.
            previous.method_1235(true);
            RenderSystem.enableCull();
            earth$stages.composite();
        } finally {
            ACTIVE = previousActive;
            MODELVIEW = previousModelView;
            PROJECTION = previousProjection;
            previous.method_1235(true);
            RenderSystem.enableCull();
        }
        // Cancelling after a completed pass keeps Iris's own shadow rendering from running as
        // well.
        callback.cancel();
    }
}
