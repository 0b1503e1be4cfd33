package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

/** What the projected-tile index knows of the meshes it covers. */
public final class ProjectedTileIndex {
    private ProjectedTileIndex() {
    }

    /** A draw and the box its mesh fills, in the mesh's own (model) coordinates. */
    public record Mesh(KuiNativeTerrainRenderer.Draw draw, DetailedGeometry.Bounds bounds) {
    }
}
