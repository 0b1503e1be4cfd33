/*
 * Exposes projected terrain rendering for OpenGL by wrapping the generic ProjectedTerrain and
 * plugging in an OpenGL Backend. Public calls pass straight through to ProjectedTerrain, which
 * calls back into Backend to bake, upload, read back, composite and release tiles. The Backend
 * ties three helpers together: a tile baker that renders and pools tile targets, a composite that
 * draws tiles to the screen and seeds new bakes, and a readback that copies baked tiles into store
 * images. The uploaded and allocated image types are both ProjectedTileStore.Image.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_276;

public final class GlProjectedTerrain implements AutoCloseable {
    /**
     * Baked and uploaded tiles are GlProjectedTileBaker.Tile objects, and both store-side types
     * are ProjectedTileStore.Image.
     */
    private final ProjectedTerrain<GlProjectedTileBaker.Tile, ProjectedTileStore.Image, ProjectedTileStore.Image> terrain = new ProjectedTerrain<>(new Backend());

    public ProjectionPreflight preflight(class_276 target, MapCamera camera, List<ProjectedTileIndex.Mesh> meshes, ChunkTileSource source, MapScope scope) {
        return terrain.preflight(target, camera, meshes, source, scope);
    }

    public ProjectedDrawCoverage draw(class_276 target, KuiMapDepthTarget depth, MapCamera camera, List<KuiNativeTerrainRenderer.Draw> draws, List<ProjectedTileIndex.Mesh> meshes, ChunkTileSource source, MapScope scope, float brightness) {
        return terrain.draw(target, depth, camera, draws, meshes, source, scope, brightness);
    }

    public void reset() { terrain.reset(); }
    public void poll() { terrain.poll(); }
    public ProjectedTerrain.Diagnostics diagnostics() { return terrain.diagnostics(); }
    @Override public void close() { terrain.close(); }

    private static final class Backend implements ProjectedTerrainBackend<GlProjectedTileBaker.Tile, ProjectedTileStore.Image, ProjectedTileStore.Image> {
        private final GlProjectedTileBaker baker = new GlProjectedTileBaker();
        private final GlProjectedTileComposite composite = new GlProjectedTileComposite();
        private final GlProjectedTileReadback readback = new GlProjectedTileReadback();

        @Override
        public String cacheVariant() {
            // This constant tag is reported to ProjectedTerrain as this backend's variant.
            return "|gl-scissor-v1";
        }

        @Override
        public GlProjectedTileBaker.Tile bake(ProjectedGrid grid, ProjectedGrid.Cell cell, List<KuiNativeTerrainRenderer.Draw> draws, ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile> previous) {
            // When an earlier draw of the cell exists, it is turned into a composite draw so the
            // baker can seed the new tile from it.
            return baker.bake(grid, cell, draws, composite, previous == null ? null : view(grid, previous));
        }
        /**
         * No staging step is needed, so the image passes unchanged to upload.
         */
        @Override public ProjectedTileStore.Image prepareUpload(ProjectedTileStore.Image image) { return image; }
        @Override public GlProjectedTileBaker.Tile upload(ProjectedTileStore.Image image) { return baker.upload(image); }
        @Override public ProjectedTileStore.Image allocate(double x, double y, double z) { return ProjectedTileStore.Image.allocate(x, y, z, false); }
        /**
         * The storage executor is not used; GlProjectedTileReadback handles the readback itself.
         */
        @Override public Optional<CompletableFuture<ProjectedTileStore.Image>> readback(GlProjectedTileBaker.Tile image, ProjectedTileStore.Image allocation, Executor storage) { return readback.submit(image, allocation); }
        /**
         * The depth target is cast to KuiMapDepthTarget, so any other type throws
         * ClassCastException.
         */
        @Override public void composite(class_276 target, Object depth, ProjectedGrid grid, float brightness, List<ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile>> draws) {
            composite.draw(target, (KuiMapDepthTarget) depth, grid, brightness, draws.stream()
                    .map(draw -> view(grid, draw))
                    .toList());
        }
        /**
         * Combines the cell, the grid's view, the tile and the camera position recorded for the
         * draw.
         */
        private GlProjectedTileComposite.Draw view(ProjectedGrid grid, ProjectedTerrainBackend.Draw<GlProjectedTileBaker.Tile> draw) {
            return new GlProjectedTileComposite.Draw(
                    draw.cell(),
                    grid.view(),
                    draw.image(),
                    draw.cameraX(),
                    draw.cameraY(),
                    draw.cameraZ()
            );
        }
        /**
         * A released tile goes back to the baker's pool instead of being destroyed directly.
         */
        @Override public void closeImage(GlProjectedTileBaker.Tile image) { baker.recycle(image); }
        @Override public void closeAllocation(ProjectedTileStore.Image allocation) { allocation.close(); }
        @Override public void closeUpload(ProjectedTileStore.Image upload) { upload.close(); }
        @Override public void poll() { readback.poll(); }
        /**
         * Readback closes first, then composite, then baker, which frees pooled tiles and its
         * renderer.
         */
        @Override public void close() { readback.close(); composite.close(); baker.close(); }
    }
}
