package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** What the shader-pack path reads of the renderer's map meshes. */
@Mixin(value = KuiNativeTerrainRenderer.GpuMesh.class, remap = false)
public interface MapPackTerrainMesh {
    /** The GL buffer of the mesh's 32-byte vertices. */
    @Accessor("buffer")
    int earth$vertices();

    /** The first translucent vertex (translucent vertices follow the opaque ones). */
    @Accessor("opaqueCount")
    int earth$translucentStart();
}
