/*
 * Replaces Iris's shadow pass with a map draw whenever MapPackTarget reports a shadow pass. The
 * renderer's own viewport, shadow matrices and stages are reused. Stages are captured at
 * construction, but only if a map target was current then. During the pass, the static ACTIVE,
 * MODELVIEW and PROJECTION are set for the map and restored in finally. The order is: viewport,
 * matrices published, opaque draw, opaque depth copy, translucent draw, mipmaps, target rebind,
 * composite.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import net.minecraft.class_276;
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

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
abstract class OculusMapShadowMixin {
    /**
     * Stays null for renderers built while no map target was current; a map shadow pass on such a
     * renderer throws.
     */
    @Unique private MapShadowStages earth$stages;
    @Shadow public static boolean ACTIVE;
    @Shadow public static Matrix4f MODELVIEW;
    @Shadow public static Matrix4f PROJECTION;
    @Shadow @Final private float sunPathRotation;
    @Shadow @Final private float intervalSize;
    @Shadow @Final private float halfPlaneLength;
    @Shadow @Final private float nearPlane;
    @Shadow @Final private float farPlane;
    @Shadow @Final private Float fov;
    @Shadow @Final private boolean shouldRenderTerrain;
    @Shadow @Final private boolean shouldRenderTranslucent;

    @Shadow public abstract void setupShadowViewport();

    /**
     * The body never runs, because Mixin binds this declaration to the target class's own static
     * method.
     */
    @Shadow public static class_4587 createShadowModelView(float sunPathRotation, float intervalSize) {
        throw new AssertionError();
    }

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$captureStages(@Coerce Object source, @Coerce Object directives, @Coerce Object targets,
                                     @Coerce Object composite, @Coerce Object uniforms, boolean samplers,
                                     CallbackInfo callback) {
        if (MapPackTarget.current() != null) earth$stages = new MapShadowStages(targets, composite);
    }

    @Inject(method = "renderShadows", at = @At("HEAD"), cancellable = true, require = 0)
    private void earth$mapShadows(@Coerce Object levelRenderer, class_4184 camera, CallbackInfo callback) {
        MapPackTarget.ShadowPass map = MapPackTarget.shadows();
        if (map == null) return;
        if (earth$stages == null) throw new IllegalStateException("Missing Oculus map shadow stages");
        // With stages disabled, the pass is cancelled so neither the map nor the normal shadow
        // scene is drawn.
        if (!earth$stages.enabled()) {
            callback.cancel();
            return;
        }

        class_276 target = MapPackTarget.current();
        // Saves the shared static state so that normal shadow rendering sees its own values once
        // this pass ends.
        boolean wasActive = ACTIVE;
        Matrix4f oldView = MODELVIEW;
        Matrix4f oldProjection = PROJECTION;
        float distance = MapPackTarget.shadowDistance();
        ACTIVE = true;
        try {
            setupShadowViewport();
            MODELVIEW = new Matrix4f(createShadowModelView(sunPathRotation, intervalSize)
                    .method_23760().method_23761());
            // Negative near or far planes fall back to the map shadow distance; for example, a
            // distance of 128 with both planes at -1 gives near -128 and far 128.
            PROJECTION = GlMapShaderPackRenderer.shadowMatrix(halfPlaneLength,
                    nearPlane < 0 ? -distance : nearPlane,
                    farPlane < 0 ? distance : farPlane,
                    fov);
            MapPackTarget.shadowMatrices(MODELVIEW, PROJECTION);
            if (shouldRenderTerrain) map.draw(MODELVIEW, PROJECTION, false);
            // Copying between the two draws means the copied depth holds only opaque geometry.
            earth$stages.copyOpaqueDepth();
            if (shouldRenderTranslucent) map.draw(MODELVIEW, PROJECTION, true);
            earth$generateMipmaps();
            // Rebinding the map target after mipmap generation is needed before composite runs.
            target.method_1235(true);
            RenderSystem.enableCull();
            earth$stages.composite();
        } finally {
            ACTIVE = wasActive;
            MODELVIEW = oldView;
            PROJECTION = oldProjection;
            // Repeated here so that an exception still leaves the map target bound and culling on;
            // after a normal run this happens a second time.
            target.method_1235(true);
            RenderSystem.enableCull();
        }
        // Cancelling stops the original renderShadows; if an exception is thrown, this line is not
        // reached and the exception propagates.
        callback.cancel();
    }

    /**
     * Exposes the renderer's generateMipmaps so the map pass can call it after drawing.
     */
    @Invoker("generateMipmaps") public abstract void earth$generateMipmaps();
}
