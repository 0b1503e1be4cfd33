/*
 * Builds the in-world route ribbon as three triangle meshes. The lead runs from the traveler to an
 * anchor point, the tail is cached and follows the remaining route points, and the target mesh
 * marks the destination. start and updateDestination set the shared static world, mover and
 * destination. route (ground) or airRoute (straight 3D beams) then fills lead and tail, and stop
 * clears everything. Ground segments are sampled about every 0.16 blocks and snapped to upward
 * block tops or snow. Where the straight path is blocked, they are lifted over obstacles by
 * stepped bridges checked with NavigationCollision. write packs the meshes into one buffer
 * relative to an anchor, and remainingBlocks and distanceLabel report the distance left from
 * cached leg lengths.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2488;
import net.minecraft.class_2680;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

public final class NavigationTrace {
    /**
     * Bytes per written vertex: Mesh.write emits five floats (three position values, route
     * distance, edge), 5 × 4 = 20.
     */
    public static final int STRIDE = 20;
    private static class_638 level;
    private static class_1297 mover;
    /**
     * lead is rebuilt on every route call, tail only when the route changes, and target only when
     * the destination changes.
     */
    private static final Mesh lead = new Mesh(), tail = new Mesh(), target = new Mesh();
    private static final double HEIGHT = 0.12, HALF_WIDTH = 0.2;
    /**
     * Full ribbon width, starting 0.04 above the point and 0.24 tall; used to test whether a
     * straight piece passes as-is.
     */
    private static final class_238 TRACE_BODY =
            new class_238(-HALF_WIDTH, 0.04, -HALF_WIDTH, HALF_WIDTH, 0.04 + 0.24, HALF_WIDTH);
    /**
     * Same height as TRACE_BODY but only 0.06 wide, so bridge attempts can squeeze past obstacles
     * the full width would hit.
     */
    private static final class_238 STEP_BODY =
            new class_238(-0.03, 0.04, -0.03, 0.03, 0.04 + 0.24, 0.03);
    /**
     * Cache key compared by reference together with cachedFirst, so a new list with equal contents
     * still forces a rebuild.
     */
    private static List<class_243> cachedPoints;
    private static int cachedFirst;
    /**
     * Sum of the 3D leg lengths from cachedFirst to the last point.
     */
    private static double remainingLegs;
    /**
     * leadAnchor is where the lead ends and the tail begins; null means no ground tail is cached,
     * which forces route to rebuild.
     */
    private static class_243 destination, leadAnchor;
    /**
     * Route distance at leadAnchor, measured from the position at rebuild time; the tail's route
     * coordinates start here and stay fixed until the next rebuild.
     */
    private static float leadLength;
    /**
     * Cumulative counters that clearRoute and stop leave alone; they are only read by diagnostics.
     */
    private static long directSegments, bridgedSegments, fallbackSegments, droppedUnloaded;

    static void start(class_638 world, class_1297 entity, class_243 destination) {
        // level and mover must be set before route runs, because ground sampling ray-casts in
        // level and excludes mover.
        NavigationTrace.level = world; mover = entity; clearRoute(); updateDestination(destination);
    }

    static void updateDestination(class_243 destination) {
        NavigationTrace.destination = destination; target.reset(); destinationMarker(destination);
    }

    /** Rebuilds the tail only when the route changes; the lead from the position is rebuilt on every call. */
    static void route(class_243 position, class_243 previous, List<class_243> points, int first) {
        var from = position;
        var to = points.get(first);
        // Rebuild on a new list or index, a missing anchor, or a mid-leg anchor the traveler has
        // passed. A dot product of (anchor − position) with the leg direction of zero or less
        // means the anchor is no longer ahead. The && binds tighter than the ||.
        if (cachedPoints != points || cachedFirst != first || leadAnchor == null || leadAnchor != to
                && leadAnchor.method_1020(from).method_1026(to.method_1020(previous)) <= 0) {
            rememberRoute(points, first); tail.reset();
            // leg is the horizontal length of the current leg previous→to; gap is the horizontal
            // distance from the traveler to the next point.
            double leg = WalkingRoute.horizontal(previous, to), gap = WalkingRoute.horizontal(from, to);
            boolean floorChanged = Math.abs(to.field_1351 - previous.field_1351) > 0.002;
            // The anchor sits (gap − 8) blocks back from `to` along the leg, about 8 blocks ahead
            // of a traveler on it. Example: leg 20, gap 15 gives t = 0.35, anchor 7 blocks before
            // `to`. On a height change or a short leg or gap, the anchor is `to` itself.
            leadAnchor = floorChanged || leg < 8 || gap < 8 ? to
                    : to.method_35590(previous, Math.min(1, (gap - 8) / leg));
            leadLength = (float) WalkingRoute.horizontal(from, leadAnchor);
            float length = leadLength + (float) WalkingRoute.horizontal(leadAnchor, to);
            // First tail piece anchor→to, covering route coordinates leadLength up to length.
            segment(tail, leadAnchor, to, leadLength, length);
            for (int i = first + 1; i < points.size(); i++) {
                var a = points.get(i - 1); var b = points.get(i);
                float part = (float) WalkingRoute.horizontal(a, b);
                // Corner fill at each interior point. At the first one (a == to) it is only added
                // when the anchor differs from `to`; otherwise the lead adds that corner below.
                if (i > first + 1 || leadAnchor != to) join(tail, i > first + 1 ? points.get(i - 2) : leadAnchor, a, b, length);
                segment(tail, a, b, length, length + part); length += part;
            }
        }
        // The lead's begin coordinate is leadLength minus the current distance to the anchor,
        // clamped at 0, so the pattern stays fixed on the ground as the traveler walks. Example:
        // leadLength 8 and now 3 blocks away gives 5..8.
        lead.reset(); segment(lead, from, leadAnchor, Math.max(0, leadLength - (float) WalkingRoute.horizontal(from, leadAnchor)), leadLength);
        if (leadAnchor != to) join(lead, from, leadAnchor, to, leadLength);
        else if (first + 1 < points.size()) join(lead, from, to, points.get(first + 1), leadLength);
    }

    /**
     * Rebuilds only when the list or index changes. Everything goes into lead; clearing leadAnchor
     * makes a later ground route call rebuild.
     */
    static void airRoute(class_243 traveler, List<class_243> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        rememberRoute(points, first);
        leadAnchor = null; lead.reset(); tail.reset();
        float length = 0;
        for (int i = first; i < points.size(); i++) {
            var point = points.get(i);
            float part = (float) traveler.method_1022(point);
            // Legs shorter than 0.01 draw nothing, but traveler still moves to that point so the
            // next leg starts there.
            if (part >= 0.01f) { beam(lead, traveler, point, length, length + part); length += part; }
            traveler = point;
        }
    }

    private static void rememberRoute(List<class_243> points, int first) {
        if (cachedPoints == points && cachedFirst == first) return;
        cachedPoints = points; cachedFirst = first; remainingLegs = 0;
        // Counts legs from first onward only; the distance from the traveler to points[first] is
        // added later in remainingBlocks.
        for (int i = first + 1; i < points.size(); i++) remainingLegs += points.get(i - 1).method_1022(points.get(i));
    }

    static int remainingBlocks(class_243 position) {
        if (destination == null) return 0;
        // With a cached route: distance to the next point + remainingLegs + gap from the last
        // point to destination. Example: 3 + 40 + 1.2 = 44.2, rounded up to 45.
        double left = cachedPoints == null ? position.method_1022(destination)
                : position.method_1022(cachedPoints.get(cachedFirst)) + remainingLegs
                  + cachedPoints.get(cachedPoints.size() - 1).method_1022(destination);
        return (int) Math.ceil(left);
    }

    public static String distanceLabel(class_638 world) {
        // null when no navigation is active for this world, otherwise the translated text for the
        // key with the block count.
        return world == null || world != level || mover == null || destination == null ? null
                : class_1074.method_4662("xaeroearth.navigation.distance_short", remainingBlocks(mover.method_19538()));
    }

    /** Ring on the ground around the destination plus a floating diamond above it. */
    private static void destinationMarker(class_243 destination) {
        var center = destination.method_1031(0, 0.22, 0);
        int slices = 32;
        // Ring of 32 quads between radius 0.47 and 0.78; route coordinate −2 tags marker vertices.
        for (int i = 0; i < slices; i++) {
            double a = Math.PI * 2 * i / slices, b = Math.PI * 2 * (i + 1) / slices;
            var before = new class_243(Math.cos(a), 0, Math.sin(a));
            var after = new class_243(Math.cos(b), 0, Math.sin(b));
            target.quad(center.method_1019(before.method_1021(0.78)),
                    center.method_1019(before.method_1021(0.47)),
                    center.method_1019(after.method_1021(0.47)),
                    center.method_1019(after.method_1021(0.78)), -2, -2);
        }

        // Diamond centred 1.25 above the ring, with tips 0.6 below and above and a 0.42 waist
        // radius; each quarter adds one lower and one upper triangle, 8 in total.
        var flagBase = center.method_1031(0, 1.25, 0);
        var poleBottom = flagBase.method_1031(0, -0.60, 0);
        var poleTop = flagBase.method_1031(0, 0.60, 0);
        for (int i = 0; i < 4; i++) {
            double a = Math.PI / 2 * i, b = Math.PI / 2 * (i + 1);
            var left = flagBase.method_1031(Math.cos(a) * 0.42, 0, Math.sin(a) * 0.42);
            var right = flagBase.method_1031(Math.cos(b) * 0.42, 0, Math.sin(b) * 0.42);
            target.vertex(poleBottom, -2, 0); target.vertex(left, -2, 0); target.vertex(right, -2, 0);
            target.vertex(poleTop, -2, 0); target.vertex(right, -2, 0); target.vertex(left, -2, 0);
        }
    }

    private static void segment(Mesh mesh, class_243 start, class_243 end, float begin, float finish) {
        double horizontal = WalkingRoute.horizontal(start, end);
        // Squared length under 1.0e-4, i.e. under 0.01 blocks, draws nothing.
        if (start.method_1025(end) < 1.0e-4) return;
        // Unit horizontal direction of travel, falling back to (1, 0) for a vertical segment.
        double sideX = horizontal > 0.001 ? (end.field_1352 - start.field_1352) / horizontal : 1;
        double sideZ = horizontal > 0.001 ? (end.field_1350 - start.field_1350) / horizontal : 0;
        // About 0.16 blocks per piece, at least 2. Example: 1 block horizontal gives ceil(6.25) =
        // 7 pieces.
        int pieces = Math.max(2, (int) Math.ceil(horizontal / 0.16));
        // The ray scan covers 0.55 above the higher endpoint to 0.55 below the lower one.
        double scanTop = Math.max(start.field_1351, end.field_1351) + 0.55;
        double scanBottom = Math.min(start.field_1351, end.field_1351) - 0.55;
        class_243 previous = groundEndpoint(start);
        int previousStep = 0;
        for (int i = 1; i <= pieces; i++) {
            // The final piece uses groundEndpoint, which never returns null, so the segment always
            // reaches end; interior samples may miss.
            var point = i == pieces ? groundEndpoint(end) : groundSample(start.method_35590(end, i / (double) pieces), scanTop, scanBottom);
            if (point == null) continue;
            // Using previousStep keeps route coordinates proportional when skipped samples make
            // one piece span several steps.
            float partBegin = begin + (finish - begin) * previousStep / pieces;
            float partEnd = begin + (finish - begin) * i / pieces;
            connectGround(mesh, previous, point, partBegin, partEnd, sideX, sideZ);
            previous = point; previousStep = i;
        }
    }

    private static class_243 groundEndpoint(class_243 feet) {
        // Height becomes the top of any snow from 0.45 above to 0.25 below the point, else stays
        // unchanged.
        return new class_243(feet.field_1352,
                snowSurface(feet, feet.field_1351 + 0.45, feet.field_1351 - 0.25, feet.field_1351), feet.field_1350);
    }

    /** Casts down through the scan range; only an upward-facing block top counts as ground. */
    private static class_243 groundSample(class_243 feet, double scanTop, double scanBottom) {
        var hit = level.method_17742(new class_3959(new class_243(feet.field_1352, scanTop, feet.field_1350),
                new class_243(feet.field_1352, scanBottom, feet.field_1350),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, mover));
        // Misses and hits on any face other than the upward one yield null, and segment then skips
        // that sample.
        if (hit.method_17783() != class_239.class_240.field_1332 || hit.method_17780() != class_2350.field_11036) return null;
        return new class_243(feet.field_1352,
                snowSurface(feet, scanTop, scanBottom, hit.method_17784().field_1351), feet.field_1350);
    }

    private static void connectGround(Mesh mesh, class_243 start, class_243 end, float begin, float finish,
                                      double sideX, double sideZ) {
        // Order of attempts: a straight piece first, then bridges. Bridges use the full body at
        // the higher endpoint's height, then the narrow body lifted 0, 0.25 and 0.55 above it;
        // bodies and lifts pair by index.
        if (traceClear(start, end)) { directSegments++; groundBeam(mesh, start, end, begin, finish, sideX, sideZ); return; }
        double higher = Math.max(start.field_1351, end.field_1351);
        class_238[] bodies = {TRACE_BODY, STEP_BODY, STEP_BODY, STEP_BODY};
        double[] lifts = {0, 0, 0.25, 0.55};
        for (int i = 0; i < bodies.length; i++)
            if (bridgeStep(mesh, start, end, higher + lifts[i], begin, finish, sideX, sideZ, bodies[i])) {
                bridgedSegments++; return;
            }
        // Preserve a continuous visual trace only when terrain is loaded well enough to judge it.
        var enclosure = STEP_BODY.method_997(start).method_991(STEP_BODY.method_997(end));
        // In unloaded terrain the piece is dropped, leaving a gap. In loaded but blocked terrain a
        // bridge 0.02 above the higher endpoint is drawn without any collision check.
        if (!NavigationCollision.loaded(level, enclosure)) { droppedUnloaded++; return; }
        fallbackSegments++; emitStepBridge(mesh, start, end, higher + .02, begin, finish, sideX, sideZ);
    }

    private static boolean bridgeStep(Mesh mesh, class_243 start, class_243 end, double lift,
                                      float begin, float finish, double sideX, double sideZ, class_238 body) {
        var highStart = new class_243(start.field_1352, lift, start.field_1350);
        var highEnd = new class_243(end.field_1352, lift, end.field_1350);
        // A bridge counts only if all three moves are clear: up, across at the lifted height, and
        // back down.
        if (!NavigationCollision.clear(level, mover, body, start, highStart)
                || !NavigationCollision.clear(level, mover, body, highStart, highEnd)
                || !NavigationCollision.clear(level, mover, body, highEnd, end)) return false;
        emitStepBridge(mesh, start, end, lift, begin, finish, sideX, sideZ);
        return true;
    }

    private static void emitStepBridge(Mesh mesh, class_243 start, class_243 end, double lift, float begin, float finish,
                                       double sideX, double sideZ) {
        var highStart = new class_243(start.field_1352, lift, start.field_1350);
        var highEnd = new class_243(end.field_1352, lift, end.field_1350);
        // Route coordinates are split by the 3D length of each part. Example: up 0.5, across 1,
        // down 0.5 over 0..2 gives 0..0.5, 0.5..1.5 and 1.5..2.
        double up = start.method_1022(highStart), across = highStart.method_1022(highEnd), down = highEnd.method_1022(end);
        double total = up + across + down;
        if (total < 1.0e-4) return;
        float liftedBegin = begin + (finish - begin) * (float) (up / total);
        float lowerBegin = finish - (finish - begin) * (float) (down / total);
        // Parts shorter than 1.0e-4 are skipped, so a bridge at an endpoint's own height emits no
        // rise on that side.
        if (up > 1.0e-4) groundBeam(mesh, start, highStart, begin, liftedBegin, sideX, sideZ);
        if (across > 1.0e-4) groundBeam(mesh, highStart, highEnd, liftedBegin, lowerBegin, sideX, sideZ);
        if (down > 1.0e-4) groundBeam(mesh, highEnd, end, lowerBegin, finish, sideX, sideZ);
    }

    private static boolean traceClear(class_243 start, class_243 end) {
        return NavigationCollision.clear(level, mover, TRACE_BODY, start, end);
    }

    private static void groundBeam(Mesh mesh, class_243 start, class_243 end, float begin, float finish,
                                   double sideX, double sideZ) {
        // Ground ribbons float 0.16 above the sampled surface.
        beam(mesh, start.method_1031(0, 0.16, 0), end.method_1031(0, 0.16, 0), begin, finish, sideX, sideZ);
    }

    /** Raises the surface to the top of any snow layer found in the scanned column. */
    private static double snowSurface(class_243 feet, double scanTop, double scanBottom, double base) {
        int x = (int) Math.floor(feet.field_1352), z = (int) Math.floor(feet.field_1350);
        int high = (int) Math.floor(scanTop), low = (int) Math.floor(scanBottom);
        // Scans from floor(scanTop) down to floor(scanBottom) inclusive, and the highest matching
        // block wins. Its layer value / 8 gives the top: 3 layers at 64 give 64.375. Taking the
        // max with base never lowers the surface.
        for (int y = high; y >= low; y--) {
            var state = level.method_8320(new class_2338(x, y, z));
            if (state.method_27852(class_2246.field_10477))
                return Math.max(base, y + state.method_11654(class_2488.field_11518) / 8.0);
        }
        return base;
    }

    private static void beam(Mesh mesh, class_243 start, class_243 end, float begin, float finish) {
        double dx = end.field_1352 - start.field_1352, dz = end.field_1350 - start.field_1350;
        // Derives the horizontal direction for a free-standing beam, defaulting to (1, 0) when the
        // beam is vertical.
        double length = Math.hypot(dx, dz), sideX = length > 1.0e-3 ? dx / length : 1, sideZ = length > 1.0e-3 ? dz / length : 0;
        beam(mesh, start, end, begin, finish, sideX, sideZ);
    }

    private static void beam(Mesh mesh, class_243 start, class_243 end, float begin, float finish,
                             double lastSideX, double lastSideZ) {
        double dx = end.field_1352 - start.field_1352, dz = end.field_1350 - start.field_1350;
        // sideX and sideZ hold the unit direction of travel; the caller's values are kept when the
        // beam is nearly vertical.
        double length = Math.hypot(dx, dz), sideX = length > 1.0e-3 ? dx / length : lastSideX;
        double sideZ = length > 1.0e-3 ? dz / length : lastSideZ;
        double side = Math.hypot(sideX, sideZ);
        // Direction rotated a quarter turn and scaled to HALF_WIDTH: the offset from the centre
        // line to each ribbon edge, identical at both ends.
        double startX = side > 1.0e-3 ? sideZ * HALF_WIDTH / side : HALF_WIDTH;
        double startZ = side > 1.0e-3 ? -sideX * HALF_WIDTH / side : 0;
        double endX = side > 1.0e-3 ? sideZ * HALF_WIDTH / side : HALF_WIDTH;
        double endZ = side > 1.0e-3 ? -sideX * HALF_WIDTH / side : 0;
        // Flat quad 0.4 wide. The edge offset is stored as the overlap vector, so Mesh.write can
        // push its edges outward by the overlap factor.
        mesh.quad(start.method_1031(startX, 0, startZ), start.method_1031(-startX, 0, -startZ),
                end.method_1031(-endX, 0, -endZ), end.method_1031(endX, 0, endZ), begin, finish, startX, startZ);
        if (length > 0.001) {
            // Second quad crossing the flat one, perpendicular to both the width offset and the
            // segment, with half-extent HEIGHT.
            var wall = new class_243(startX, 0, startZ).method_1036(end.method_1020(start)).method_1029().method_1021(HEIGHT);
            mesh.quad(start.method_1019(wall), start.method_1020(wall), end.method_1020(wall), end.method_1019(wall), begin, finish);
        } else {
            // Vertical beam: the second quad is offset along the travel direction instead, again
            // by HEIGHT.
            double liftedStartX = side > 1.0e-3 ? sideX * HEIGHT / side : 0;
            double liftedStartZ = side > 1.0e-3 ? sideZ * HEIGHT / side : HEIGHT;
            double liftedEndX = side > 1.0e-3 ? sideX * HEIGHT / side : 0;
            double liftedEndZ = side > 1.0e-3 ? sideZ * HEIGHT / side : HEIGHT;
            mesh.quad(start.method_1031(liftedStartX, 0, liftedStartZ), start.method_1031(-liftedStartX, 0, -liftedStartZ),
                    end.method_1031(-liftedEndX, 0, -liftedEndZ), end.method_1031(liftedEndX, 0, liftedEndZ),
                    begin, finish);
        }
    }

    private static void join(Mesh mesh, class_243 before, class_243 corner, class_243 after, float length) {
        double backward = WalkingRoute.horizontal(before, corner), forward = WalkingRoute.horizontal(corner, after);
        // Skips near-zero legs and nearly straight turns, where |cross product| < 1.0e-3.
        if (backward < 0.01 || forward < 0.01) return;
        double turn = (corner.field_1352 - before.field_1352) * (after.field_1350 - corner.field_1350)
                - (corner.field_1350 - before.field_1350) * (after.field_1352 - corner.field_1352);
        if (Math.abs(turn) < 1.0e-3) return;
        // The sign of the 2D cross product picks the side to fill, so the single triangle covers
        // the gap on one side of the bend.
        double signedHalfWidth = Math.copySign(HALF_WIDTH, turn);
        var center = groundEndpoint(corner).method_1031(0, 0.16, 0);
        mesh.vertex(center, length, 0);
        // Edge offset perpendicular to the incoming leg, HALF_WIDTH long; the outgoing one below
        // is built the same way.
        double firstX = (corner.field_1350 - before.field_1350) * signedHalfWidth / backward;
        double firstZ = (before.field_1352 - corner.field_1352) * signedHalfWidth / backward;
        mesh.vertex(center.method_1031(firstX, 0, firstZ), length, 1, firstX, firstZ);
        double secondX = (after.field_1350 - corner.field_1350) * signedHalfWidth / forward;
        double secondZ = (corner.field_1352 - after.field_1352) * signedHalfWidth / forward;
        mesh.vertex(center.method_1031(secondX, 0, secondZ), length, 1, secondX, secondZ);
    }

    /**
     * Keeps destination and the target mesh, so the marker and distance label survive a replan.
     */
    static void clearRoute() { cachedPoints = null; leadAnchor = null; lead.reset(); tail.reset(); }

    static void stop() { level = null; mover = null; destination = null; clearRoute(); target.reset(); }

    public record Diagnostics(int leadVertices, int tailVertices, int targetVertices, long directSegments,
                              long bridgedSegments, long fallbackSegments, long droppedUnloaded) {}

    public static Diagnostics diagnostics() {
        return new Diagnostics(lead.count, tail.count, target.count, directSegments,
                bridgedSegments, fallbackSegments, droppedUnloaded);
    }

    public static int vertices(class_638 world) {
        // Zero unless the stored level is this world; multiplied by STRIDE it gives the bytes
        // write needs.
        return level == world && level != null ? lead.count + tail.count + target.count : 0;
    }

    /** Slightly thicker when zoomed out, clamped between 1 and 12. */
    public static double mapWidth(MapCamera camera, int targetWidth) {
        if (camera.mode().equals("street")) return 1;
        // Screen pixels per block at the target width; the result is 2.5 / (0.2 × pixels) = 12.5 /
        // pixels. Example: 2 pixels gives 6.25, and 12.5 or more gives 1.
        double pixels = camera.pixelsPerBlock() * targetWidth / camera.width();
        return Math.max(1, Math.min(12, 2.5 / (HALF_WIDTH * pixels)));
    }

    public static void write(ByteBuffer bytes, class_243 anchor, double extra) {
        // Route meshes are widened by extra − 1 and the marker by 0. flip readies the buffer for
        // reading, so it must have room for vertices(world) × STRIDE bytes.
        lead.write(bytes, anchor, extra - 1.0); tail.write(bytes, anchor, extra - 1.0);
        target.write(bytes, anchor, 0); bytes.flip();
    }

    private static final class Mesh {
        /**
         * Seven doubles per vertex: position, route coordinate, edge, and a horizontal overlap
         * vector; count is in vertices, not doubles.
         */
        private static final int COMPONENTS = 7; private double[] vertices = new double[512 * COMPONENTS]; private int count;
        void reset() { count = 0; }
        void quad(class_243 a, class_243 b, class_243 c, class_243 d, float begin, float finish) {
            quad(a, b, c, d, begin, finish, 0, 0);
        }
        void quad(class_243 a, class_243 b, class_243 c, class_243 d, float begin, float finish,
                  double overlapX, double overlapZ) {
            // Two triangles a-b-c and a-c-d. Edge is −1 on the a/d side and +1 on b/c, where the
            // overlap is negated so opposite edges move apart.
            vertex(a, begin, -1, overlapX, overlapZ); vertex(b, begin, 1, -overlapX, -overlapZ);
            vertex(c, finish, 1, -overlapX, -overlapZ); vertex(a, begin, -1, overlapX, overlapZ);
            vertex(c, finish, 1, -overlapX, -overlapZ); vertex(d, finish, -1, overlapX, overlapZ);
        }
        void vertex(class_243 point, float route, float edge) { vertex(point, route, edge, 0, 0); }
        void vertex(class_243 point, float route, float edge, double overlapX, double overlapZ) {
            int base = count++ * COMPONENTS;
            // A single doubling is enough because each call adds only one vertex.
            if (base + COMPONENTS > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            vertices[base] = point.field_1352; vertices[base + 1] = point.field_1351; vertices[base + 2] = point.field_1350;
            vertices[base + 3] = route; vertices[base + 4] = edge;
            vertices[base + 5] = overlapX; vertices[base + 6] = overlapZ;
        }
        void write(ByteBuffer bytes, class_243 anchor, double overlap) {
            for (int i = 0; i < count * COMPONENTS; i += COMPONENTS) {
                // Overlap shifts only the two horizontal components; height is offset by the
                // anchor alone.
                bytes.putFloat((float) (vertices[i] - anchor.field_1352 + overlap * vertices[i + 5]));
                bytes.putFloat((float) (vertices[i + 1] - anchor.field_1351));
                bytes.putFloat((float) (vertices[i + 2] - anchor.field_1350 + overlap * vertices[i + 6]));
                bytes.putFloat((float) vertices[i + 3]); bytes.putFloat((float) vertices[i + 4]);
            }
        }
    }

    private NavigationTrace() {}
}
