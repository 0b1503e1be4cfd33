package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

/** What the shader-pack path reads of a map mesh; MapPackTerrainMeshMixin gives it to the renderer's GpuMesh. */
public interface MapPackTerrainMesh {
    /** The GL buffer of the mesh's 32-byte vertices. */
    int earth$vertices();

    /** The first translucent vertex (translucent vertices follow the opaque ones). */
    int earth$translucentStart();
}
