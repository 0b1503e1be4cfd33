/*
 * Hooks the start of the mesh baker's snapshot block-entity lookup, under each of its three
 * possible method names. When ContraptionModelScope holds a block entity at the queried position,
 * that entity is returned in place of the snapshot's own.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import io.github.lanlara.xaeroearth.client.integration.create.ContraptionModelScope;

import net.minecraft.class_2338;
import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers the snapshot's block-entity lookup from the contraption model scope when it
 * holds a block entity at the queried position.
 */
@Mixin(targets = "io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker$SnapshotView",
        remap = false)
abstract class ContraptionSnapshotEntitiesMixin {

    /**
     * With require = 0, the mixin still applies when none of the three names matches; nothing is
     * injected in that case.
     */
    @Inject(method = {"getBlockEntity", "m_7702_", "method_8321"},
            at = @At("HEAD"), cancellable = true, require = 0)
    private void earth$contraptionEntity(class_2338 pos,
                                         CallbackInfoReturnable<class_2586> cir) {
        class_2586 backed = ContraptionModelScope.entityAt(pos);
        // A null result means the scope has nothing at this position, so the callback stays
        // uncancelled and the original lookup runs.
        if (backed != null) {
            cir.setReturnValue(backed);
        }
    }
}
