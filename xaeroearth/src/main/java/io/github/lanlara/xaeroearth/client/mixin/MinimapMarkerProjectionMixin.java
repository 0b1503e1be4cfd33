/*
 * Replaces the minimap positions Xaero computes for waypoints and other map elements with
 * positions from NativeMinimapTerrain, and paints terrain labels at the start of Xaero's
 * after-render step. For each element, the HEAD injection on transformAndRenderForRenderer asks
 * projectMarker for a point and keeps it in earth$point. The two variable modifiers then read that
 * field when the method stores its locals, so the projection must run before those stores within
 * the same call. A null point leaves Xaero's own values untouched.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import net.minecraft.class_332;
import net.minecraft.class_4597;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

/// Projects Xaero waypoints and player pins through the matching Earth map view.
@Pseudo
@Mixin(
        targets = "xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler",
        remap = false
)
public abstract class MinimapMarkerProjectionMixin {
    @Shadow
    private float halfWView;

    /**
     * Shared between the HEAD injection and both variable modifiers; it is overwritten at the
     * start of every transformAndRenderForRenderer call, so during a call it holds that element's
     * projection.
     */
    @Unique
    private Vector3f earth$point;

    @Inject(
            method = "afterRender",
            at = @At("HEAD")
    )
    private void earth$annotationLabels(class_332 graphics, MinimapElementRenderInfo info,
            class_4597.class_4598 buffers, CallbackInfo callback) {
        // The renderer's halfWView is handed to the label painter, and each label is drawn with
        // the fixed colour 0xFFE9F8FF.
        NativeMinimapTerrain.paintLabels(halfWView,
                (font, label, x, y) -> graphics.method_51433(font, label, x, y, 0xFFE9F8FF, true));
    }

    @Inject(
            method = "transformAndRenderForRenderer",
            at = @At("HEAD")
    )
    private void earth$project(Object element, double x, double y, double z,
            MinimapElementRenderer<?, ?> renderer, Object transparencyElement,
            int transparencyMode, double opacity, MinimapElementRenderInfo info, class_332 graphics,
            class_4597.class_4598 buffers,
            CallbackInfoReturnable<Boolean> callback) {
        earth$point = NativeMinimapTerrain.projectMarker(x, y, z);
    }

    @ModifyVariable(
            method = "transformAndRenderForRenderer",
            at = @At("STORE"),
            index = 26
    )
    private double earth$markerX(double original) {
        // Applied when the method stores local slot 26: a null point keeps Xaero's value, a finite
        // x replaces it, and NaN or infinity becomes 100000.0 rather than reaching the renderer.
        Vector3f point = earth$point;
        return point == null
                ? original
                : Float.isFinite(point.x) ? point.x : 100000.0;
    }

    @ModifyVariable(
            method = "transformAndRenderForRenderer",
            at = @At("STORE"),
            index = 28
    )
    private double earth$markerY(double original) {
        // Same rule as the x modifier, applied to local slot 28 and the point's y.
        Vector3f point = earth$point;
        return point == null
                ? original
                : Float.isFinite(point.y) ? point.y : 100000.0;
    }
}
