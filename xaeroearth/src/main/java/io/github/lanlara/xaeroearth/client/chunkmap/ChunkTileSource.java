package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.AnimatedAtlas;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

/// Provider of native map tiles.
public interface ChunkTileSource {
    record Geometry(DetailedGeometry mesh, int mask) {
    }

    record ProjectionMetadata(DetailedGeometry.Bounds bounds, boolean animated, boolean translucent,
                              DetailedGeometry.Bounds animatedBounds) {
        /**
         * Leaves animatedBounds null.
         */
        public ProjectionMetadata(DetailedGeometry.Bounds bounds, boolean animated, boolean translucent) {
            this(bounds, animated, translucent, null);
        }
    }

    record Fragment(String contentKey, int mask) {
    }

    int minY();
    int maxY();
    String contentKey(ChunkTiles.Tile tile);

    /// Quadrant mask of the tile's payload; all four quadrants by default.
    default int validatedMask(ChunkTiles.Tile tile) {
        // 15 is binary 1111, one bit per quadrant, so every quadrant counts as present.
        return 15;
    }

    /// Additional content fragments owned by [tile]; none by default.
    default List<Fragment> fragments(ChunkTiles.Tile tile) {
        return List.of();
    }

    /**
     * True when the key names the tile itself or any of its fragments. A null contentKey throws,
     * because equals is called on it.
     */
    default boolean contains(ChunkTiles.Tile tile, String contentKey) {
        if (contentKey.equals(contentKey(tile))) {
            return true;
        }
        for (Fragment fragment : fragments(tile)) {
            if (contentKey.equals(fragment.contentKey())) {
                return true;
            }
        }
        return false;
    }

    ChunkTiles.NativeTile tile(ChunkTiles.Tile tile);

    /// Returns the decoded mesh of [tile] when its content key matches [expectedContentKey], otherwise null.
    default Geometry geometry(ChunkTiles.Tile tile, String expectedContentKey) throws IOException {
        ChunkTiles.NativeTile nativeTile = tile(tile);
        // A missing tile or a stale key returns null before any decoding happens.
        if (nativeTile == null || !expectedContentKey.equals(contentKey(tile))) return null;
        // The mask comes from the tile's heights, not from validatedMask.
        return new Geometry(DetailedGeometry.decode(nativeTile.model()), NativeTileSession.availableMask(nativeTile.heights()));
    }

    /// Whether tiles from this source may be kept in a persistent cache.
    boolean persistentCache();

    /// Atlas of animated textures; null by default.
    default AnimatedAtlas animatedAtlas() {
        return null;
    }

    /// Cache directory for projected tiles; null by default.
    default Path projectedCacheDirectory() {
        return null;
    }

    /// Resource key used for projected tiles; null by default.
    default String projectedResourceKey() {
        return null;
    }

    /// Projection metadata for a [tile] and key; null by default.
    default ProjectionMetadata projectionMetadata(ChunkTiles.Tile tile, String contentKey) {
        return null;
    }

    /// Available quadrants for a projected entry; none by default.
    default int projectionMask(ChunkTiles.Tile tile, String contentKey) {
        return 0;
    }

    /// Biome at a position if this source knows it, or `null`.
    default class_6880<class_1959> cachedBiome(class_2338 pos) {
        return null;
    }

    /// Stores projection metadata for a key and tile; ignored by default.
    default void rememberProjectionMetadata(String contentKey, ChunkTiles.Tile tile, ProjectionMetadata metadata) {
    }
}
