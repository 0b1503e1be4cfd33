package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Gives the renderer's meshes what the shader-pack path draws them with. */
@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
abstract class MapPackTerrainMeshMixin implements MapPackTerrainMesh {
    @Shadow
    private int buffer;

    @Shadow
    public abstract int opaqueCount();

    @Override
    public int earth$vertices() { return buffer; }

    @Override
    public int earth$translucentStart() { return opaqueCount(); }
}
