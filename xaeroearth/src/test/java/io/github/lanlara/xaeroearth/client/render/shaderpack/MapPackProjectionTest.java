/*
 * Checks MapPackProjection for near and far map cameras, its render distance against the lowest
 * terrain a tile source can show, and how MapPackTemporalState carries the previous view matrix
 * from frame to frame. Each temporal frame is a begin inside an open MapPackTarget followed by
 * finish once the target is closed, and the next begin reads what finish stored.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MapPackProjectionTest {
    private static MapCamera camera(double x, String mode, double zoom) {
        // Only the focus x, the view mode and the zoom vary; every other argument is fixed.
        return new MapCamera(x, 70, 5, zoom, 0.4, 0.3, mode, 320, 240, 1, 70, 320, 240, 0, 0, 0, false, true);
    }

    @Test
    void farCamerasGetAScaledViewThatDrawsTheSameImage() {
        MapCamera street = camera(0, "street", 8);
        MapPackProjection near = MapPackProjection.of(street, street.viewMatrix(), street.projectionMatrix());
        // A close street view is passed through unchanged, with a scale of 1 and its own view
        // matrix.
        assertEquals(1F, near.viewScale());
        assertEquals(street.viewMatrix(), near.view());

        MapCamera far = camera(0, "perspective", 0.5);
        MapPackProjection scaled = MapPackProjection.of(far, far.viewMatrix(), far.projectionMatrix());
        // The far view is shrunk, yet projection times view still matches the camera's own
        // view-projection within 1e-4, so the picture does not change.
        assertTrue(scaled.viewScale() < 0.5F);
        assertTrue(new Matrix4f(scaled.projection()).mul(scaled.view()).equals(far.viewProjectionMatrix(), 1e-4F));
        // In view space the eye sits at the origin, so the length of the world origin's view
        // position is its distance from the eye, which must equal FOCUS.
        assertEquals(MapPackProjection.FOCUS, scaled.view().transformPosition(new Vector3f()).length(), 1e-2);
    }

    /** A tile source whose world ends at minY. */
    private static ChunkTileSource floor(int minY) {
        return new ChunkTileSource() {
            @Override public int minY() { return minY; }
            @Override public int maxY() { return 320; }
            @Override public String contentKey(ChunkTiles.Tile tile) { return ""; }
            @Override public ChunkTiles.NativeTile tile(ChunkTiles.Tile tile) { return null; }
            @Override public boolean persistentCache() { return false; }
        };
    }

    @Test
    void renderDistanceReachesTheFarthestTerrainShown() {
        MapCamera tilted = camera(0, "perspective", 8);
        // The lower the world's floor, the farther the tilted camera can see terrain: a floor of
        // 69 gives 3, a floor of -64 gives 20, and no source at all gives 32.
        assertEquals(3, MapPackProjection.renderDistance(tilted, floor(69)));
        assertEquals(20, MapPackProjection.renderDistance(tilted, floor(-64)));
        assertEquals(32, MapPackProjection.renderDistance(tilted, null));
        assertEquals(2, MapPackProjection.renderDistance(camera(0, "street", 0.5), floor(69)));
    }

    @Test
    void temporalHistoryFollowsTheFocusAndClearsOnANewView() {
        MapPackTemporalState state = new MapPackTemporalState();
        MapCamera first = camera(0, "perspective", 4);
        MapCamera second = camera(10, "perspective", 4);
        MapPackProjection before = MapPackProjection.of(first, first.viewMatrix(), first.projectionMatrix());
        try (MapPackTarget frame = new MapPackTarget(null, new Vector3d())) {
            // The identity lambda leaves each matrix as it is.
            state.begin(frame, first, before, matrix -> matrix);
            // The first frame has no history, so the temporal targets must be cleared and the
            // previous matrix is the current view.
            assertTrue(MapPackTarget.clearTemporalTargets());
            assertEquals(before.view(), MapPackTarget.previousMatrix(false));
        }
        state.finish(first, before);
        try (MapPackTarget frame = new MapPackTarget(null, new Vector3d())) {
            // The second camera's focus is 10 blocks further along x while the same projection is
            // passed in, so the history is kept and only shifted.
            state.begin(frame, second, before, matrix -> matrix);
            assertFalse(MapPackTarget.clearTemporalTargets());
            // The world point (13, 72, 9), seen from the second focus, lands where the first frame saw it.
            Vector3f seen = ((Matrix4f) MapPackTarget.previousMatrix(false)).transformPosition(new Vector3f(3, 2, 4));
            // The point 10 blocks further along x in the first view is the same world point as (3,
            // 2, 4) seen from the second focus.
            Vector3f was = before.view().transformPosition(new Vector3f(13, 2, 4));
            assertTrue(seen.equals(was, 1e-3F));
        }
        state.finish(second, before);
        try (MapPackTarget frame = new MapPackTarget(null, new Vector3d())) {
            // A change of view mode counts as a new view and clears the history again.
            state.begin(frame, camera(10, "street", 4), before, matrix -> matrix);
            assertTrue(MapPackTarget.clearTemporalTargets());
        }
    }
}
