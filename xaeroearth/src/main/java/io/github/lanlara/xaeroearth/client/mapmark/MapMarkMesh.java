/*
 * Turns a list of map marks into one flat triangle list for the terrain map view and culls it each
 * frame. update rebuilds the mesh only when the mark list instance or the quantized zoom changes.
 * Lines, measures and areas draped over terrain also trigger a rebuild when the scene's surface or
 * coverage revision changes. rebuild appends each mark's triangles to a shared vertex list and
 * records a Span holding that mark's vertex range and bounding box. Each update then tests those
 * boxes against the camera frustum, so callers read count() and pass the same camera to write().
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_243;

import org.joml.FrustumIntersection;

public final class MapMarkMesh {
    /**
     * Style codes stored in every vertex's style slot; claims add -17 and -18 and addon surfaces
     * use -20 and below, so every style this class emits is negative.
     */
    private static final int LINE = -10;
    private static final int AREA = -11;
    private static final int FILL = -12;
    private static final int NOTE = -13;
    private static final int WAYPOINT = -14;
    private static final int MEASURE = -15;
    private static final int WAYSTONE = -16;
    /**
     * Height added above the mark's points or the sampled ground; diamonds add a further .025,
     * while fills use .14 (flat) or .154 (draped) instead.
     */
    private static final double LIFT = 0.28;
    /**
     * Cap on the whole mesh across all marks, not per mark, so once it is reached later marks get
     * fewer or no triangles; only stroke and subdivideFill check it.
     */
    private static final int MAX_VERTICES = 180_000;
    /**
     * Three consecutive entries form one triangle; style and tint go out as floats in write.
     */
    private record Vertex(class_243 point, int style, int tint) {}
    /**
     * Vertex range [start, end) of one mark plus the world-space box around those vertices, used
     * only for frustum culling.
     */
    private record Span(int start, int end, double minX, double minY, double minZ,
                        double maxX, double maxY, double maxZ) {}
    private final List<Vertex> vertices = new ArrayList<>();
    private final List<Span> spans = new ArrayList<>();
    /**
     * Spans that passed the latest frustum test, in mark order; write reads only these.
     */
    private final List<Span> visible = new ArrayList<>();
    /**
     * Compared by identity, so a list edited in place is not rebuilt unless the zoom key or a
     * revision also changes.
     */
    private List<MapMark> cached;
    private int widthKey = Integer.MIN_VALUE;
    /**
     * Non-draped builds store -1 here, so the starting values always differ from a real build.
     */
    private long cachedSurfaceRevision = Long.MIN_VALUE;
    private long cachedCoverageRevision = Long.MIN_VALUE;
    private int count;

    public void update(List<MapMark> marks, MapCamera camera) {
        update(marks, camera, null, null);
    }

    public void update(List<MapMark> marks, MapCamera camera,
                       XaeroMapBridge bridge, NativeTerrainScene scene) {
        // Quantizes zoom into eighth-octave steps so small zoom changes reuse the mesh; 2 pixels
        // per block gives 8*log2(2) = 8, and 1 pixel per block gives 0.
        int nextWidth = (int) Math.round(8.0 * Math.log(camera.pixelsPerBlock()) / Math.log(2.0));
        // Terrain sampling is used only if both collaborators exist and at least one mark is a
        // line, measure or area.
        boolean drape = bridge != null && scene != null && hasDrapedMark(marks);
        NativeTerrainScene.Surface surface = drape ? scene.visibleSurface() : null;
        long surfaceRev = surface == null ? -1L : surface.revision();
        long coverageRev = drape ? scene.coverageRevision() : -1L;
        // Revision changes only matter while draping; point-only mark lists ignore terrain
        // updates.
        if (marks != cached || nextWidth != widthKey
                || (drape && (surfaceRev != cachedSurfaceRevision
                || coverageRev != cachedCoverageRevision))) {
            // Coarse surface cell size, clamped to 1..16, used to split strokes and size fill
            // triangles.
            int surfaceStep = surface == null
                    ? 1
                    : Math.max(1, Math.min(16, surface.step()));
            rebuild(marks, nextWidth, drape ? bridge : null,
                    drape ? scene : null, surfaceStep, surfaceRev, coverageRev);
        }
        // Culling reruns on every call, even without a rebuild, because the camera moves
        // independently of the marks.
        count = 0;
        visible.clear();
        if (spans.isEmpty()) {
            return;
        }
        // Boxes are shifted by the camera position, the same camera-relative frame that write
        // emits, before testing against projection times view.
        FrustumIntersection frustum = new FrustumIntersection(
                camera.viewportProjectionMatrix().mul(camera.viewMatrix()));
        for (Span span : spans) {
            if (frustum.testAab(
                    (float) (span.minX - camera.x()), (float) (span.minY - camera.y()),
                    (float) (span.minZ - camera.z()), (float) (span.maxX - camera.x()),
                    (float) (span.maxY - camera.y()), (float) (span.maxZ - camera.z()))) {
                visible.add(span);
                count += span.end - span.start;
            }
        }
    }

    /**
     * Returns true at the first line, measure or area; null or empty lists give false.
     */
    private static boolean hasDrapedMark(List<MapMark> marks) {
        if (marks == null || marks.isEmpty()) {
            return false;
        }
        for (MapMark mark : marks) {
            switch (mark.kind()) {
                case LINE, MEASURE, AREA -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    private void rebuild(List<MapMark> marks, int nextWidth,
                         XaeroMapBridge bridge, NativeTerrainScene scene, int surfaceStep,
                         long surfaceRev, long coverageRev) {
        // Cache keys are stored first so the next update compares against this build.
        cached = marks; widthKey = nextWidth;
        cachedSurfaceRevision = surfaceRev;
        cachedCoverageRevision = coverageRev;
        vertices.clear(); spans.clear();
        // Half the stroke width from the zoom key: key 8 gives 1.25/2 = .625, key 0 gives 1.25,
        // key 32 gives .078 which clamps to .17, and key -40 clamps to 12.
        double halfWidth = Math.max(0.17, Math.min(12.0, 1.25 / Math.pow(2.0, widthKey / 8.0)));
        // Caches one drawingGroundY lookup per column for this rebuild.
        Long2DoubleOpenHashMap ground =
                bridge == null || scene == null ? null : new Long2DoubleOpenHashMap();
        // Each mark's vertices are contiguous, which is what lets one Span describe it.
        for (MapMark mark : marks) {
            int start = vertices.size();
            List<class_243> points = mark.points();
            switch (mark.kind()) {
                case LINE -> stroke(points, LINE, halfWidth, false, bridge, scene, surfaceStep, ground);
                // Needs at least two points; both endpoints get a diamond placed on the terrain.
                case MEASURE -> {
                    stroke(points, MEASURE, halfWidth, false, bridge, scene, surfaceStep, ground);
                    diamond(drapedPoint(points.get(0), bridge, scene, ground),
                            halfWidth, MEASURE);
                    diamond(drapedPoint(points.get(1), bridge, scene, ground),
                            halfWidth, MEASURE);
                }
                // The fill is emitted before the outline, so both land in the same span with the
                // outline drawn after it.
                case AREA -> {
                    fill(points, bridge, scene, surfaceStep, ground);
                    stroke(points, AREA, halfWidth, true, bridge, scene, surfaceStep, ground);
                }
                // Point marks keep their own height and are never draped; the multiplier only sets
                // the diamond size.
                case NOTE -> diamond(points.get(0), halfWidth * 2.1, NOTE);
                case WAYPOINT -> diamond(points.get(0), halfWidth * 2.6, WAYPOINT);
                case WAYSTONE -> diamond(points.get(0), halfWidth * 2.2, WAYSTONE);
                // The mark's tint carries both the colour and the edge-border bits that claim
                // reads.
                case CLAIM -> claim(points, mark.tint(), halfWidth * .55);
                // The top tint byte picks the style and the low 24 bits the colour: tint
                // 0x03FF0000 gives style -23 and tint 0xFF0000.
                case ADDON_SURFACE -> triangle(points.get(0), points.get(1), points.get(2),
                        -(20 + (mark.tint() >>> 24)), mark.tint() & 0xffffff);
                default -> {
                }
            }
            // Marks that produced no vertices, such as an unknown kind or a fill that failed, get
            // no span.
            int end = vertices.size(); if (end == start) continue;
            // Bounding box over every emitted vertex, including lifts and stroke offsets, so
            // culling never drops a visible edge.
            class_243 first = vertices.get(start).point;
            double minX = first.field_1352, minY = first.field_1351, minZ = first.field_1350,
                    maxX = first.field_1352, maxY = first.field_1351, maxZ = first.field_1350;
            for (int i = start + 1; i < end; i++) {
                class_243 p = vertices.get(i).point;
                minX = Math.min(minX, p.field_1352); minY = Math.min(minY, p.field_1351); minZ = Math.min(minZ, p.field_1350);
                maxX = Math.max(maxX, p.field_1352); maxY = Math.max(maxY, p.field_1351); maxZ = Math.max(maxZ, p.field_1350);
            }
            spans.add(new Span(start, end, minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    public int count() { return count; }
    /**
     * Emits five floats (20 bytes) per visible vertex, so out needs count()*20 bytes free. Tints
     * stay below 2^24 and are therefore exact as floats.
     */
    public void write(ByteBuffer out, MapCamera camera) {
        for (Span span : visible) for (int i = span.start; i < span.end; i++) {
            Vertex vertex = vertices.get(i); class_243 p = vertex.point;
            out.putFloat((float) (p.field_1352 - camera.x()))
                    .putFloat((float) (p.field_1351 - camera.y()))
                    .putFloat((float) (p.field_1350 - camera.z()))
                    .putFloat(vertex.style)
                    .putFloat(vertex.tint);
        }
        // Flip rewinds to index 0 and sets the limit to the last float written, so out is expected
        // to start at position 0.
        out.flip();
    }
    /**
     * After this, the next update rebuilds for any non-null list, because cached no longer matches
     * it.
     */
    public void clear() {
        cached = null;
        cachedSurfaceRevision = Long.MIN_VALUE;
        cachedCoverageRevision = Long.MIN_VALUE;
        vertices.clear();
        spans.clear();
        visible.clear();
        count = 0;
    }

    /**
     * Height for a column: fallbackY without terrain or when the rendered surface has no finite
     * height; otherwise the rendered top, replaced in detailed columns by the bridge's ground
     * height.
     */
    private static double sampleY(double x, double z, double fallbackY,
                                  XaeroMapBridge bridge, NativeTerrainScene scene,
                                  Long2DoubleOpenHashMap ground) {
        if (bridge == null || scene == null) return fallbackY;
        double y = MapTerrainHit.surfaceY(bridge, scene, x, z);
        if (!Double.isFinite(y)) return fallbackY;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Only columns with detail ask the bridge for a ground height.
        if (scene.hasDetailAt(bx, bz)) {
            double renderedTop = y;
            // Packs the column into one key; the mask keeps a negative bz from overwriting bx, so
            // bx=1, bz=-1 gives 0x00000001FFFFFFFF.
            long key = ((long) bx << 32) | (bz & 0xffff_ffffL);
            y = ground.computeIfAbsent(key,
                    column -> bridge.drawingGroundY(bx, bz, renderedTop));
        }
        return y;
    }

    /**
     * Keeps the horizontal position and swaps in the sampled height, with the point's own height
     * as fallback.
     */
    private static class_243 drapedPoint(class_243 point, XaeroMapBridge bridge,
                                         NativeTerrainScene scene, Long2DoubleOpenHashMap ground) {
        return new class_243(point.field_1352,
                sampleY(point.field_1352, point.field_1350, point.field_1351, bridge, scene, ground),
                point.field_1350);
    }
    /**
     * Parameter t at which origin + delta*t next crosses a multiple of spacing. For origin 0.5,
     * delta 4, spacing 1: from t=0 the result is (1-0.5)/4 = .125; from t=.125 the epsilon moves
     * past edge 1 and gives (2-0.5)/4 = .375.
     */
    private static double nextEdge(double origin, double delta, double time, int spacing) {
        // An axis that does not move never reaches an edge, so the other axis decides.
        if (Math.abs(delta) < 1.0e-9) return Double.POSITIVE_INFINITY;
        double snapped = (origin + delta * time) / spacing;
        double cell = delta > 0.0 ? Math.floor(snapped + 1.0e-9) + 1.0 : Math.ceil(snapped - 1.0e-9) - 1.0;
        return (cell * spacing - origin) / delta;
    }

    /**
     * Draws each segment as a ribbon of two triangles per piece. When draping, the segment is
     * split at terrain cells and joints are covered with diamonds.
     */
    private void stroke(List<class_243> points, int style, double width, boolean closed,
                        XaeroMapBridge bridge, NativeTerrainScene scene, int surfaceStep,
                        Long2DoubleOpenHashMap ground) {
        // Closed outlines add a last segment back to the first point.
        int segments = closed ? points.size() : points.size() - 1;
        for (int i = 0; i < segments && vertices.size() < MAX_VERTICES; i++) {
            class_243 a = points.get(i); class_243 b = points.get((i + 1) % points.size());
            double dx = b.field_1352 - a.field_1352, dz = b.field_1350 - a.field_1350;
            // Segments with almost no horizontal length have no direction for an offset and are
            // skipped.
            double length = Math.hypot(dx, dz); if (length < 1.0e-5) continue;
            // Horizontal perpendicular of length width: dx=3, dz=4, width .5 gives ox=-.4, oz=.3.
            double ox = -dz * width / length, oz = dx * width / length;
            if (bridge == null || scene == null) {
                class_243 start = a.method_1031(0, LIFT, 0), end = b.method_1031(0, LIFT, 0);
                class_243 offset = new class_243(ox, 0, oz);
                class_243 l0 = start.method_1019(offset), r0 = start.method_1020(offset);
                class_243 l1 = end.method_1019(offset), r1 = end.method_1020(offset);
                triangle(l0, r0, r1, style); triangle(l0, r1, l1, style); continue;
            }
            // Split the segment at cell edges so each piece follows one column's height.
            int minSpacing = Math.max(1, (int) Math.ceil(length / 512.0));
            class_243 previousLeft = null, previousRight = null;
            int step = 0;
            double next;
            // At most 2048 pieces per segment, and each piece needs room for 12 vertices: two
            // ribbon triangles plus two joining triangles.
            for (double t = 0.0; step < 1 << 11 && t < 0.9999999999
                    && vertices.size() + 12 <= MAX_VERTICES; t = next, step++) {
                // Probe just past the piece's start to pick the column it belongs to.
                double probe = Math.min(1.0, t + 1.0e-5 / length);
                int sx = (int) Math.floor(a.field_1352 + dx * probe);
                int sz = (int) Math.floor(a.field_1350 + dz * probe);
                // Detailed columns get single-block pieces; others use the coarse surface step.
                int spacing = Math.max(minSpacing, scene.hasDetailAt(sx, sz) ? 1 : surfaceStep);
                next = Math.min(1.0, Math.min(nextEdge(a.field_1352, dx, t, spacing),
                        nextEdge(a.field_1350, dz, t, spacing)));
                // Forces progress when both edges fall at t, for example when the spacing changes
                // between cells.
                if (next <= t + 1.0e-10) next = Math.min(1.0, t + spacing / length);
                double x0 = a.field_1352 + dx * t, z0 = a.field_1350 + dz * t;
                double x1 = a.field_1352 + dx * next, z1 = a.field_1350 + dz * next;
                // Sample slightly inside both ends so neither end picks up a neighboring cell.
                double sx0 = x0 + (x1 - x0) * 1.0e-3;
                double sz0 = z0 + (z1 - z0) * 1.0e-3;
                double sx1 = x1 - (x1 - x0) * 1.0e-3;
                double sz1 = z1 - (z1 - z0) * 1.0e-3;
                // Without terrain the height is interpolated along the segment at this end.
                double y0 = sampleY(sx0, sz0, a.field_1351 + (b.field_1351 - a.field_1351) * t,
                        bridge, scene, ground) + LIFT;
                double y1 = sampleY(sx1, sz1,
                        a.field_1351 + (b.field_1351 - a.field_1351) * next,
                        bridge, scene, ground) + LIFT;
                class_243 l0 = new class_243(x0 + ox, y0, z0 + oz);
                class_243 r0 = new class_243(x0 - ox, y0, z0 - oz);
                class_243 l1 = new class_243(x1 + ox, y1, z1 + oz);
                class_243 r1 = new class_243(x1 - ox, y1, z1 - oz);
                triangle(l0, r0, r1, style); triangle(l0, r1, l1, style);
                // Pieces meet at the same x and z but may differ in height, so a vertical wall
                // closes any gap larger than .001.
                if (previousLeft != null && Math.abs(previousLeft.field_1351 - l0.field_1351) > 1.0e-3) {
                    triangle(previousLeft, previousRight, r0, style);
                    triangle(previousLeft, r0, l0, style);
                }
                previousLeft = l1; previousRight = r1;
            }
        }
        // Diamonds at every point hide the notches between segments; each needs six vertices of
        // room.
        for (class_243 point : points) {
            if (vertices.size() + 6 > MAX_VERTICES) break;
            diamond(drapedPoint(point, bridge, scene, ground), width, style);
        }
    }

    /**
     * Horizontal square rotated 45 degrees, with corners width from the point and .025 above
     * stroke height.
     */
    private void diamond(class_243 point, double width, int style) {
        double y = LIFT + .025;
        class_243 west = point.method_1031(-width, y, 0), east = point.method_1031(width, y, 0);
        class_243 north = point.method_1031(0, y, -width), south = point.method_1031(0, y, width);
        triangle(west, north, east, style); triangle(west, east, south, style);
    }

    /**
     * Doubled signed area of triangle a-b-c in the x-z plane; ear clipping treats positive values
     * as convex corners.
     */
    private static double cross(class_243 a, class_243 b, class_243 c) {
        return (b.field_1352 - a.field_1352) * (c.field_1350 - a.field_1350) -
                (b.field_1350 - a.field_1350) * (c.field_1352 - a.field_1352);
    }

    private void fill(List<class_243> points, XaeroMapBridge bridge,
                      NativeTerrainScene scene, int surfaceStep, Long2DoubleOpenHashMap ground) {
        List<class_243> pending = new ArrayList<>(points);
        // Fan sum of cross products from the first point gives twice the signed polygon area.
        double area = 0; class_243 origin = pending.get(0);
        double minX = origin.field_1352, maxX = origin.field_1352;
        double minZ = origin.field_1350, maxZ = origin.field_1350;
        for (int i = 1; i < pending.size(); i++) {
            class_243 p = pending.get(i); minX = Math.min(minX, p.field_1352);
            maxX = Math.max(maxX, p.field_1352); minZ = Math.min(minZ, p.field_1350);
            maxZ = Math.max(maxZ, p.field_1350);
            if (i + 1 < pending.size()) area += cross(origin, p, pending.get(i + 1));
        }
        // Degenerate outlines get no fill, but the caller still strokes them.
        if (Math.abs(area) < .0001) return;
        // Reversing makes the winding positive, which the convexity test below expects.
        if (area < 0) Collections.reverse(pending);
        double boxArea = Math.max(1.0, (maxX - minX) * (maxZ - minZ));
        // Target fill edge length: a 256 by 256 box gives sqrt(65536/1024) = 8, so maxEdge is 8
        // unless the surface step is larger; it never drops below 2.
        double maxEdge = Math.max(2.0, Math.max(surfaceStep, Math.min(12.0,
                Math.sqrt(boxArea / 1024.0))));
        int start = vertices.size();
        // Ear clipping; gives up on the whole fill if no ear can be cut.
        while (pending.size() > 2) {
            boolean removed = false;
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                int tip = (i + 1) % size; int end = (i + 2) % size;
                class_243 a = pending.get(i), b = pending.get(tip), c = pending.get(end);
                // Skips reflex or nearly collinear corners.
                if (cross(a, b, c) < 1.0e-6) continue;
                boolean inside = false;
                for (int j = 0; !inside && j < size; j++) {
                    if (j == i || j == tip || j == end) continue;
                    class_243 p = pending.get(j);
                    // Points on the edge also count as inside, so an ear is cut only if no other
                    // vertex touches it.
                    inside = cross(a, b, p) >= -1.0e-6 && cross(b, c, p) >= -1.0e-6 && cross(c, a, p) >= -1.0e-6;
                }
                if (inside) continue;
                if (bridge == null || scene == null) {
                    triangle(a.method_1031(0, .14, 0), b.method_1031(0, .14, 0),
                            c.method_1031(0, .14, 0), FILL);
                } else {
                    // Split into small triangles so the fill follows the terrain.
                    subdivideFill(a, b, c, maxEdge * maxEdge, 0, bridge, scene, ground);
                }
                // Cutting restarts from index 0 after each removal.
                pending.remove(tip); removed = true; break;
            }
            // Removes only this fill's triangles, leaving earlier marks and the outline that
            // follows untouched.
            if (!removed) { vertices.subList(start, vertices.size()).clear(); return; }
        }
    }
    /**
     * Halves the longest horizontal edge until all edges fit maxEdgeSqr, at most 8 levels deep
     * (256 pieces). Each leaf corner is then draped.
     */
    private void subdivideFill(class_243 a, class_243 b, class_243 c, double maxEdgeSqr,
                               int depth, XaeroMapBridge bridge, NativeTerrainScene scene,
                               Long2DoubleOpenHashMap ground) {
        if (vertices.size() + 3 > MAX_VERTICES) return;
        double ab = edgeSqr2d(a, b), bc = edgeSqr2d(b, c), ca = edgeSqr2d(c, a);
        double longest = Math.max(ab, Math.max(bc, ca));
        // Splits only while room for two triangles remains; otherwise the triangle is drawn
        // unsplit.
        if (depth < 8 && longest > maxEdgeSqr && vertices.size() + 6 <= MAX_VERTICES) {
            if (ab >= bc && ab >= ca) {
                class_243 mid = a.method_35590(b, .5);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else if (bc >= ab && bc >= ca) {
                class_243 mid = b.method_35590(c, .5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(a, mid, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            } else {
                class_243 mid = c.method_35590(a, .5);
                subdivideFill(a, b, mid, maxEdgeSqr, depth + 1, bridge, scene, ground);
                subdivideFill(mid, b, c, maxEdgeSqr, depth + 1, bridge, scene, ground);
            }
            return;
        }
        // Draped fills sit slightly higher than flat fills.
        double lift = .14 * 1.1;
        class_243 va = new class_243(a.field_1352, sampleY(a.field_1352, a.field_1350, a.field_1351,
                bridge, scene, ground) + lift, a.field_1350);
        class_243 vb = new class_243(b.field_1352, sampleY(b.field_1352, b.field_1350, b.field_1351,
                bridge, scene, ground) + lift, b.field_1350);
        class_243 vc = new class_243(c.field_1352, sampleY(c.field_1352, c.field_1350, c.field_1351,
                bridge, scene, ground) + lift, c.field_1350);
        triangle(va, vb, vc, FILL);
    }
    private static double edgeSqr2d(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return dx * dx + dz * dz;
    }
    private void triangle(class_243 a, class_243 b, class_243 c, int style) {
        triangle(a, b, c, style, 0);
    }
    /**
     * Appends three vertices sharing style and tint; triangles without a tint store 0.
     */
    private void triangle(class_243 a, class_243 b, class_243 c, int style, int tint) {
        vertices.add(new Vertex(a, style, tint));
        vertices.add(new Vertex(b, style, tint));
        vertices.add(new Vertex(c, style, tint));
    }

    /**
     * Needs four corners; the quad is split along the a-c diagonal.
     */
    private void claim(List<class_243> corners, int style, double width) {
        class_243 a = corners.get(0).method_1031(0, LIFT, 0), b = corners.get(1).method_1031(0, LIFT, 0);
        class_243 c = corners.get(2).method_1031(0, LIFT, 0), d = corners.get(3).method_1031(0, LIFT, 0);
        int tint = style & 0xffffff;
        triangle(a, b, c, -17, tint); triangle(a, c, d, -17, tint);
        // Bits 24..27 of style select which edges get a border.
        for (int i = 0; i < 4; i++) {
            if ((style & (1 << (24 + i))) == 0) continue;
            class_243 from = corners.get(i).method_1031(0, LIFT + .025, 0);
            class_243 to = corners.get((i + 1) % 4).method_1031(0, LIFT + .025, 0);
            class_243 delta = to.method_1020(from); double length = Math.hypot(delta.field_1352, delta.field_1350);
            // Border strip on one side of each edge, width wide; which side depends on the corner
            // winding.
            class_243 offset = new class_243(-delta.field_1350 * width / length, 0,
                    delta.field_1352 * width / length);
            triangle(from, from.method_1019(offset), to.method_1019(offset), -18, tint);
            triangle(from, to.method_1019(offset), to, -18, tint);
        }
    }
}
