/*
 * Turns drawings read from DrawingSnapshot into terrain-following triangles for one map view, and
 * keeps chunk highlight areas apart as a highlight field. project picks a world extent from the
 * visible surface, or from a fixed square around the camera. It re-reads the snapshot when the
 * scope changes or at least 75 ms have passed, and rebuilds the triangles only when the cache key
 * or the shapes change. Builder clips each line to the extent, splits it at grid edges and lifts
 * each piece onto sampled ground heights; ellipses become closed chains of such lines. clear drops
 * every cached value.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightField;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;

public final class DrapedDrawings {
    /**
     * Owner id given to every mesh mark; all marks share this one value.
     */
    private static final UUID EXTERNAL = new UUID(0L, 1L);
    /**
     * Cap on mesh marks per rebuild; each MapMark holds one triangle, so tri, line and ellipse all
     * stop adding once the list reaches 40,000.
     */
    private static final int TRIANGLES_PER_VIEW = 40_000;

    /**
     * Cache state: shapes is the last snapshot, mesh the triangles built from it, key the view
     * they were built for, and lastRead the nanoTime of the last snapshot read.
     */
    private List<DrawingSnapshot.Shape> shapes = List.of();
    private List<MapMark> mesh = List.of();
    private MapHighlightField highlights;
    private List<MapHighlightField.Area> areas = List.of();
    private Key key;
    private long lastRead;

    public List<MapMark> project(MapScope scope, MapCamera camera, XaeroMapBridge bridge, NativeTerrainScene scene) {
        // Without a scope or camera nothing can be placed, so all cached state is dropped.
        if (scope == null || camera == null) {
            clear();
            return List.of();
        }
        NativeTerrainScene.Surface surface = scene.visibleSurface();
        long now = System.nanoTime();
        // With no surface the extent is a 544-block square on a 32-block grid: camera x 100 gives
        // floor(3.125)*32 = 96, so x runs from -160 to 384. With a surface it spans step times
        // width by step times depth from the surface origin.
        Bounds extent = surface == null
                ? new Bounds(Math.floor(camera.x() / 32.0) * 32.0 - 256.0,
                Math.floor(camera.z() / 32.0) * 32.0 - 256.0,
                Math.floor(camera.x() / 32.0) * 32.0 + 288.0,
                Math.floor(camera.z() / 32.0) * 32.0 + 288.0)
                : new Bounds(surface.x(), surface.z(),
                surface.x() + (long) surface.step() * surface.width(),
                surface.z() + (long) surface.step() * surface.depth());
        // Grid spacing for splitting lines outside detailed areas, clamped to 1..16; it is 1 when
        // there is no surface.
        int step = surface == null ? 1 : Math.max(1, Math.min(16, surface.step()));
        // The key holds everything the mesh depends on besides the shapes; -1 stands in the
        // surface slot when there is no surface.
        Key wanted = new Key(scope, extent, surface == null ? -1L : surface.revision(), scene.coverageRevision(), step);
        List<DrawingSnapshot.Shape> next = shapes;
        // For an unchanged scope the snapshot is polled at most about every 75 ms (75,000,000 ns);
        // a new scope or an empty key forces a read.
        if (key == null || !key.scope.equals(scope) || now - lastRead >= 75_000_000L) {
            next = DrawingSnapshot.current(bridge.addonDimension());
            lastRead = now;
            List<MapHighlightField.Area> visibleAreas = new ArrayList<>();
            for (DrawingSnapshot.Shape shape : next) {
                if (shape instanceof DrawingSnapshot.Area area) {
                    // Area positions arrive in blocks and are reduced to chunk cells with
                    // floorDiv, so block -1 maps to chunk -1, not 0.
                    visibleAreas.add(new MapHighlightField.Area(Math.floorDiv(area.x(), 16),
                            Math.floorDiv(area.z(), 16), area.argb()));
                }
            }
            // The highlight field is rebuilt only when the area list actually changed, not on
            // every poll.
            if (!areas.equals(visibleAreas)) {
                areas = List.copyOf(visibleAreas);
                highlights = MapHighlightField.build(areas);
            }
        }
        // The mesh is reused only when both the view and the shapes are unchanged; between polls
        // next is the cached list, so only the key decides.
        if (wanted.equals(key) && next.equals(shapes)) return mesh;

        shapes = next;
        key = wanted;
        // The key is still stored, so an empty snapshot returns the same empty mesh until the view
        // or the shapes change.
        if (next.isEmpty()) return mesh = List.of();

        Builder builder = new Builder(bridge, scene, extent, step);
        // Area shapes are skipped here; they are shown only through the highlight field.
        for (DrawingSnapshot.Shape shape : next) {
            if (shape instanceof DrawingSnapshot.Line line) {
                builder.line(line.x1(), line.z1(), line.x2(), line.z2(), line.argb(), line.width());
            } else if (shape instanceof DrawingSnapshot.Ellipse ellipse) {
                builder.ellipse(ellipse);
            }
        }
        return mesh = List.copyOf(builder.points);
    }

    public void clear() {
        key = null;
        shapes = List.of();
        mesh = List.of();
        lastRead = 0L;
        areas = List.of();
        highlights = null;
    }

    /**
     * Null until a read finds at least one area, and again after clear.
     */
    public MapHighlightField highlights() { return highlights; }

    private record Bounds(double minX, double minZ, double maxX, double maxZ) {
        /**
         * Strict comparisons, so a box that only touches an edge does not count as overlapping.
         */
        boolean overlaps(double left, double top, double right, double bottom) {
            return left < maxX && right > minX && top < maxZ && bottom > minZ;
        }
    }

    /**
     * Cache key for the mesh; record equality compares every component.
     */
    private record Key(MapScope scope, Bounds bounds, long surface, long detail, int step) {}

    /**
     * Per-rebuild helper: points collects the triangles, and ground memoizes ground heights by
     * block column for this rebuild only.
     */
    private record Builder(XaeroMapBridge bridge, NativeTerrainScene scene, Bounds bounds, int step,
                           List<MapMark> points, Long2DoubleOpenHashMap ground) {
        Builder(XaeroMapBridge bridge, NativeTerrainScene scene, Bounds bounds, int step) {
            this(bridge, scene, bounds, step, new ArrayList<>(), new Long2DoubleOpenHashMap());
        }

        /**
         * Places a vertex at (x, z) but takes its height at (sx, sz), so both sides of a ribbon
         * share the height of its centre line; lift raises it above the surface. Returns null
         * where no finite surface height exists.
         */
        private class_243 vertex(double x, double z, double sx, double sz, double lift) {
            double y = MapTerrainHit.surfaceY(bridge, scene, sx, sz);
            if (!Double.isFinite(y)) return null;
            int bx = (int) Math.floor(sx), bz = (int) Math.floor(sz);
            // In detailed cells the height comes from bridge.drawingGroundY, computed once per
            // block column and then reused.
            if (scene.hasDetailAt(bx, bz)) {
                double renderedTop = y;
                // Packs bx into the high and bz into the low 32 bits; bx 1 and bz -1 give
                // 0x00000001FFFFFFFF.
                long key = (long) bx << 32 | bz & 0xffff_ffffL;
                y = ground.computeIfAbsent(key, column -> bridge.drawingGroundY(bx, bz, renderedTop));
            }
            return new class_243(x, y + lift, z);
        }

        private void tri(class_243 a, class_243 b, class_243 c, int color) {
            // A null corner drops only this triangle, not the rest of the line.
            if (a == null || b == null || c == null || points.size() >= TRIANGLES_PER_VIEW) return;
            points.add(new MapMark(EXTERNAL, MapMark.Kind.ADDON_SURFACE, List.of(a, b, c), "", color));
        }

        private void line(double x, double z, double bx, double bz, int argb, float width) {
            // Fully transparent lines (alpha byte 0) add nothing.
            if (argb >>> 24 == 0 || points.size() >= TRIANGLES_PER_VIEW) return;
            double dx = bx - x, dz = bz - z, len = Math.hypot(dx, dz);
            // A near-zero length gives no direction for the width offset, so such lines are
            // skipped.
            if (len < 1.0E-4) return;
            double[] clipped = new double[] {0.0, 1.0};
            // Clips the parameter range 0..1 to the extent one side at a time; any side that
            // empties the range rejects the whole line.
            if (!clip(-dx, x - bounds.minX(), clipped) || !clip(dx, bounds.maxX() - x, clipped)
                    || !clip(-dz, z - bounds.minZ(), clipped) || !clip(dz, bounds.maxZ() - z, clipped)) return;
            double first = clipped[0], last = clipped[1];
            // Half width is at least 0.15; (ox, oz) is the unit perpendicular scaled by it, giving
            // the ribbon's left and right edges.
            double half = Math.max(0.15, width * 0.5), ox = -dz / len * half, oz = dx / len * half;
            class_243 previousLeft = null, previousRight = null;
            // Each pass covers the line from first to the next grid edge; the loop stops after
            // 4096 pieces or at the triangle cap.
            for (int i = 0, cell; i < 4096 && first < last - 1.0E-10 && points.size() < TRIANGLES_PER_VIEW; i++) {
                double sample = Math.min(last, first + 1.0E-5 / len);
                // The cell size is probed just past first: 1 block inside detailed areas,
                // otherwise step, so pieces follow the terrain resolution under them.
                cell = scene.hasDetailAt((int) Math.floor(x + dx * sample), (int) Math.floor(z + dz * sample)) ? 1 : step;
                // For x 0, dx 10, first 0 and cell 4, the next x edge is at t 0.4, so the piece
                // ends at block 4 unless a z edge or last comes sooner.
                double end = Math.min(last, Math.min(nextEdge(x, dx, first, cell), nextEdge(z, dz, first, cell)));
                double x0 = x + dx * first, z0 = z + dz * first, x1 = x + dx * end, z1 = z + dz * end;
                // Height samples sit 0.1% inside the piece so they fall in its own cell, not in
                // the neighbour across the edge.
                double sx0 = x0 + (x1 - x0) * 0.001, sz0 = z0 + (z1 - z0) * 0.001;
                double sx1 = x1 - (x1 - x0) * 0.001, sz1 = z1 - (z1 - z0) * 0.001;
                class_243 a = vertex(x0 + ox, z0 + oz, sx0, sz0, 0.12), b = vertex(x0 - ox, z0 - oz, sx0, sz0, 0.12);
                class_243 c = vertex(x1 - ox, z1 - oz, sx1, sz1, 0.12), d = vertex(x1 + ox, z1 + oz, sx1, sz1, 0.12);
                // Without a start or end height the chain breaks, so no joint is drawn across the
                // gap.
                if (a == null || c == null) {
                    previousLeft = previousRight = null;
                } else {
                    tri(a, b, c, argb);
                    tri(a, c, d, argb);
                    // When this piece starts at a field_1351 that differs from where the previous
                    // piece ended, two extra triangles join the old end edge to the new start
                    // edge, so the ribbon has no gap at the step.
                    if (previousLeft != null && Math.abs(previousLeft.field_1351 - a.field_1351) > 0.001) {
                        tri(previousLeft, previousRight, b, argb);
                        tri(previousLeft, b, a, argb);
                    }
                    previousLeft = d;
                    previousRight = c;
                }
                first = end;
            }
        }

        private static double nextEdge(double origin, double delta, double time, int spacing) {
            // Motion parallel to this axis never crosses an edge.
            if (Math.abs(delta) < 1.0E-9) return Double.POSITIVE_INFINITY;
            double cell = (origin + delta * time) / spacing;
            // The 1e-9 nudge makes a point lying exactly on an edge advance to the next edge
            // instead of returning its own time; for cell 2.0 it gives 3 when moving up and 1 when
            // moving down.
            double edge = delta > 0.0 ? Math.floor(cell + 1.0E-9) + 1.0 : Math.ceil(cell - 1.0E-9) - 1.0;
            return (edge * spacing - origin) / delta;
        }

        // Narrows the parametric range [range[0], range[1]] against one clip boundary.
        private static boolean clip(double p, double q, double[] range) {
            // p 0 means the line runs parallel to this side and is kept only if it starts inside.
            // For x -10, dx 20 and minX 0 the call is clip(-20, -10): t 0.5 raises the start to
            // 0.5.
            if (p == 0.0) return q >= 0.0;
            double t = q / p;
            if (p < 0.0) range[0] = Math.max(range[0], t);
            else range[1] = Math.min(range[1], t);
            return range[0] <= range[1];
        }

        private void ellipse(DrawingSnapshot.Ellipse ellipse) {
            // Ellipses whose bounding box misses the extent are skipped whole.
            if (!bounds.overlaps(ellipse.x() - (double) ellipse.rx(), ellipse.z() - (double) ellipse.rz(),
                    ellipse.x() + (double) ellipse.rx(), ellipse.z() + (double) ellipse.rz())) return;
            // The segment count grows with the larger radius over step, clamped to 16..512: radius
            // 100 with step 4 gives (int)(314.16/4) = 78.
            int n = Math.max(16, Math.min(512, (int) (Math.PI * Math.max(ellipse.rx(), ellipse.rz()) / step)));
            // The chain starts at angle 0 and the last segment ends at 2π, which closes the loop.
            double px = (double) ellipse.x() + ellipse.rx(), pz = ellipse.z();
            for (int i = 1; i <= n && points.size() < TRIANGLES_PER_VIEW; i++) {
                double angle = i * (Math.PI * 2.0 / n);
                double x = ellipse.x() + Math.cos(angle) * ellipse.rx();
                double z = ellipse.z() + Math.sin(angle) * ellipse.rz();
                line(px, pz, x, z, ellipse.argb(), ellipse.width());
                px = x;
                pz = z;
            }
        }
    }
}
