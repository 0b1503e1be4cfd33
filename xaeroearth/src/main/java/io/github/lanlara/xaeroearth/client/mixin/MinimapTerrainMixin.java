/*
 * Overlays Earth terrain on Xaero's framebuffer-based minimap and switches the minimap's rotation
 * framebuffer between nearest and linear filtering, depending on whether terrain was painted.
 * Within each renderChunksToFBO call, earth$terrain draws into the scaling framebuffer at the
 * point where the chunk-grid option is read. On return, earth$finish sets the filtering and then
 * calls NativeMinimapTerrain.finishMarkers to close out the frame's marker state.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_5321;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapRenderer;
import xaero.hud.minimap.module.MinimapSession;

/// Draws Earth terrain over Xaero's active minimap buffer before it is presented.
@SuppressWarnings("IncorrectFormatting")
@Pseudo
@Mixin(targets = "xaero.common.minimap.render.MinimapFBORenderer", remap = false)
public abstract class MinimapTerrainMixin {
    @Shadow
    private ImprovedFramebuffer scalingFramebuffer;

    @Shadow
    private ImprovedFramebuffer rotationFramebuffer;

    /**
     * The rotation framebuffer this mixin last switched to nearest filtering; null means this code
     * currently holds no framebuffer in that mode.
     */
    @Unique
    private ImprovedFramebuffer earth$filteredFramebuffer;

    @Inject(
            method = "renderChunksToFBO",
            at = @At(
                    value = "FIELD",
                    target = "Lxaero/hud/minimap/common/config/option/MinimapProfiledConfigOptions;CHUNK_GRID:" +
                            "Lxaero/lib/common/config/option/RangeConfigOption;"
            )
    )
    private void earth$terrain(MinimapSession session, class_332 graphics, MinimapProcessor minimap,
            class_243 cameraPosition, class_5321<class_1937> dimension, double zoom, int side,
            float partialTick, int rotation, boolean circular, boolean detached, int maximumHeight,
            double sinRotation, double cosRotation, boolean nether, CustomVertexConsumers buffers,
            CallbackInfo callback) {
        if (scalingFramebuffer != null) {
            // Zoom is read from the renderer itself rather than from the zoom argument passed to
            // renderChunksToFBO.
            NativeMinimapTerrain.draw(
                    scalingFramebuffer,
                    cameraPosition,
                    ((MinimapRenderer) (Object) this).getZoom(),
                    side,
                    dimension,
                    nether,
                    detached,
                    maximumHeight,
                    sinRotation,
                    cosRotation
            );
        }
    }

    @Inject(method = "renderChunksToFBO", at = @At("RETURN"))
    private void earth$finish(CallbackInfo callback) {
        // If Xaero has replaced its rotation framebuffer, the remembered one is forgotten, so the
        // checks below treat the current one as not yet switched.
        if (rotationFramebuffer != earth$filteredFramebuffer) {
            earth$filteredFramebuffer = null;
        }
        // Filter mode only changes on transitions: a painted frame sets nearest once and remembers
        // the buffer, and an unpainted frame restores linear and clears it. Example: painted,
        // painted, unpainted gives one nearest call, then one linear call.
        if (rotationFramebuffer != null && NativeMinimapTerrain.painted()) {
            if (earth$filteredFramebuffer == null) {
                rotationFramebuffer.setFilterMode(GL11.GL_NEAREST);
                earth$filteredFramebuffer = rotationFramebuffer;
            }
        } else if (earth$filteredFramebuffer != null) {
            earth$filteredFramebuffer.setFilterMode(GL11.GL_LINEAR);
            earth$filteredFramebuffer = null;
        }
        // Runs at every return of renderChunksToFBO, whether or not terrain was painted.
        NativeMinimapTerrain.finishMarkers();
    }
}
