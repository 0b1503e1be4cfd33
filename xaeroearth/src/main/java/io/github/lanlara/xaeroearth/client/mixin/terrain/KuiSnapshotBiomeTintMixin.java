/*
 * Hooks the start of the snapshot view's block-tint query. While a BiomeTintScope is current, the
 * scope's color for the position and resolver is returned instead of the snapshot's own tint.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintScope;

import net.minecraft.class_2338;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the snapshot view's {@code getBlockTint} from the current
 * {@link BiomeTintScope}, when one is active.
 */
@Mixin(targets = "io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker$SnapshotView",
        remap = false)
abstract class KuiSnapshotBiomeTintMixin {

    @Inject(method = {"getBlockTint", "m_6171_", "method_23752"}, remap = false,
            at = @At("HEAD"), cancellable = true)
    private void earth$biomeTint(class_2338 pos, class_6539 colorResolver,
                                 CallbackInfoReturnable<Integer> cir) {
        BiomeTintScope scope = BiomeTintScope.current();
        // With no active scope the callback is not cancelled, so the original tint code runs
        // unchanged.
        if (scope != null) {
            cir.setReturnValue(scope.color(pos, colorResolver));
        }
    }
}
