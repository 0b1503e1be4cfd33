/*
 * Reprojects minimap markers and draws extra labels inside Xaero's map element renderer, applied
 * only when that class is present. A HEAD hook on transformAndRenderForRenderer stores
 * NativeMinimapTerrain's projection of the marker's world position. Two STORE hooks later in the
 * same call swap that projection into the locals that hold the on-map coordinates. A separate HEAD
 * hook on afterRender hands the handler's half view width and a string-drawing callback to
 * paintLabels.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import net.minecraft.client.renderer.MultiBufferSource;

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

import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler", remap = false)
public abstract class MinimapMarkerProjectionMixin {

    @Shadow private float halfWView;
    /**
     * Carries one marker's projection from the HEAD hook to the STORE hooks of the same call; null
     * leaves Xaero's own coordinates in place.
     */
    @Unique private Vector3f earth$point;

    @Inject(method = "afterRender", at = @At(value = "HEAD"))
    private void earth$annotationLabels(MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers, CallbackInfo callback) {
        // Cast through Object because the mixin class is not a subtype of the handler at compile
        // time.
        MinimapElementGraphics graphics = ((MinimapElementMapRendererHandler) (Object) this).getGuiGraphics();
        NativeMinimapTerrain.paintLabels(this.halfWView,
                (font, label, x, y) -> graphics.drawString(font, label, x, y, 0xFFE9F8FF, true));
    }

    @Inject(method = "transformAndRenderForRenderer", at = @At(value = "HEAD"))
    private void earth$project(Object element, double x, double y, double z, MinimapElementRenderer<?, ?> renderer,
                               Object context, int labelWidth, double tiltDegrees,
                               MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers,
                               CallbackInfoReturnable<Boolean> callback) {
        // Reassigned on every call, so the STORE hooks never see the previous marker's point.
        this.earth$point = NativeMinimapTerrain.projectMarker(x, y, z);
    }

    // Local slots of the projected marker coordinates; off-screen when the projection is not finite
    @ModifyVariable(method = "transformAndRenderForRenderer", at = @At("STORE"), index = 25)
    private double earth$markerX(double value) {
        if (this.earth$point == null) return value;
        return Float.isFinite(this.earth$point.x) ? this.earth$point.x : 100000.0D;
    }

    /**
     * Slot 27 sits two after slot 25 because a double occupies two local slots.
     */
    @ModifyVariable(method = "transformAndRenderForRenderer", at = @At("STORE"), index = 27)
    private double earth$markerY(double value) {
        if (this.earth$point == null) return value;
        return Float.isFinite(this.earth$point.y) ? this.earth$point.y : 100000.0D;
    }
}
