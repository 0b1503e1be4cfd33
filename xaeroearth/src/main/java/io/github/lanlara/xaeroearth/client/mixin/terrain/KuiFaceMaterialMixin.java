package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;

import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tags the block state being meshed in KuiUI's baker so emitted quads can be traced back
 * to their material via {@link QuadCapture}: the first {@code offset} call marks a solid
 * block, the second a fluid.
 */
@Mixin(value = KuiChunkMeshBaker.class, remap = false)
abstract class KuiFaceMaterialMixin {

    /**
     * Ordinal 0 is the first offset call in bake. If the baker adds or reorders offset calls, the
     * solid and fluid tags shift with them.
     */
    @Inject(method = "bake", at = @At(value = "INVOKE", ordinal = 0,
            target = "Lio/github/lanlara/kltytonui/chunkmap/KuiChunkMeshBaker$QuadConsumer;offset(FFF)V"))
    private void earth$blockMaterial(CallbackInfoReturnable<?> cir,
                                     @Local class_2680 state) {
        // The state tagged here applies to the quads the following offset call emits.
        QuadCapture.material(state, false);
    }

    /**
     * Ordinal 1 must stay the fluid path, because the boolean passed to QuadCapture is the only
     * thing telling the two apart.
     */
    @Inject(method = "bake", at = @At(value = "INVOKE", ordinal = 1,
            target = "Lio/github/lanlara/kltytonui/chunkmap/KuiChunkMeshBaker$QuadConsumer;offset(FFF)V"))
    private void earth$fluidMaterial(CallbackInfoReturnable<?> cir,
                                     @Local class_2680 state) {
        QuadCapture.material(state, true);
    }
}
