/*
 * Runs a weighted A* search over a lattice of cells centred on origin: 3-block cells in air and
 * 1-block cells underwater. The target, goal, lies at most 48 blocks from origin toward
 * destination. advance() does bounded work per call and returns null until it finishes. It
 * finishes either with a path from a node that sees goal, or, on exhaustion, with a partial path
 * to the node closest to destination. path() merges nodes into waypoints no more than 18 blocks
 * apart with clear lines between them, and clear() is the line test shared with FlightNavigation.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_638;

final class FlyingRoute {
    record Plan(List<class_243> steps, boolean arrives) {
    }

    /**
     * LEG limits how far goal and every lattice point may be from origin; SWEEP limits both
     * finishing distance and the length of merged waypoint legs.
     */
    private static final double LEG = 48.0, SWEEP = 18.0;
    private static final int MAX_NODES = 1800;

    private record Node(class_2338 cell, class_243 point, Node parent, double traveled, double remaining)
            implements Comparable<Node> {
        /**
         * The estimate is inflated by 1.15, trading shortest paths for fewer expansions.
         */
        @Override
        public int compareTo(Node other) {
            return Double.compare(traveled + remaining * 1.15,
                    other.traveled + other.remaining * 1.15);
        }
    }

    private final class_638 world;
    private final class_1297 mover;
    private final class_238 hull;
    private final int grid;
    private final boolean water;
    private final class_243 origin, destination, goal;
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    /**
     * Best known travel cost per cell. Queue entries costing more than this are stale and skipped.
     */
    private final Map<class_2338, Double> costs = new HashMap<>();
    /**
     * The node nearest destination that is at least 2 blocks nearer than origin; it is used when
     * the search exhausts.
     */
    private Node frontier;
    private int expanded;

    FlyingRoute(class_638 world, class_1297 mover, class_243 origin, class_243 destination) {
        this(world, mover, origin, destination, false);
    }

    FlyingRoute(class_638 world, class_1297 mover, class_243 origin, class_243 destination,
                boolean underwater) {
        this.world = world;
        this.mover = mover;
        water = underwater;
        grid = underwater ? 1 : 3;
        this.origin = origin;
        this.destination = destination;
        // Mover box grown by 0.002 all round and 0.10 more horizontally, then made relative to the
        // mover's position.
        hull = mover.method_5829().method_1011(0.002).method_1009(0.10, 0.0, 0.10)
                .method_989(-mover.method_23317(), -mover.method_23318(), -mover.method_23321());
        double range = origin.method_1022(destination);
        // Example: a destination 120 blocks away puts goal 48/120 = 0.4 of the way there, while
        // one 30 blocks away makes goal the destination itself.
        goal = origin.method_35590(destination, Math.min(1.0, LEG / Math.max(0.001, range)));
        Node start = new Node(class_2338.field_10980, origin, null, 0.0, origin.method_1022(goal));
        open.add(start);
        costs.put(start.cell, start.traveled);
    }

    Plan advance() {
        // Each call processes at most 16 nodes, or fewer once 2 ms have passed, but always at
        // least one.
        long deadline = System.nanoTime() + 2_000_000L;
        for (int processed = 0; !open.isEmpty() && expanded < MAX_NODES; processed++) {
            if (processed > 0
                    && (processed >= 16 || System.nanoTime() >= deadline)) {
                return null;
            }
            Node node = open.remove();
            if (node.traveled > costs.getOrDefault(node.cell, Double.POSITIVE_INFINITY)) continue;
            // The start node, or any node within SWEEP of goal, finishes the search as soon as its
            // line to goal is clear. The result arrives only when goal coincides with destination.
            if ((node.parent == null || node.remaining <= SWEEP) && clear(node.point, goal)) {
                return path(node, goal, goal.method_1025(destination) < 1.0E-6);
            }
            if (node.parent != null
                    && node.point.method_1022(destination) + 2.0 < origin.method_1022(destination)
                    && (frontier == null || node.point.method_1022(destination)
                    < frontier.point.method_1022(destination))) {
                frontier = node;
            }
            expanded++;
            for (int yStep = -1; yStep <= 1; yStep++) {
                for (int zStep = -1; zStep <= 1; zStep++) {
                    for (int xStep = -1; xStep <= 1; xStep++) {
                        if (xStep == 0 && yStep == 0 && zStep == 0) continue;
                        class_2338 cell = node.cell.method_10069(xStep, yStep, zStep);
                        class_243 point = origin.method_1031(cell.method_10263() * grid,
                                cell.method_10264() * (double) grid,
                                cell.method_10260() * (double) grid);
                        // Lattice points farther than LEG + grid from origin (51 blocks in air)
                        // are never entered.
                        if (point.method_1025(origin)
                                > (LEG + grid) * (LEG + grid)) continue;
                        // Each vertical move costs 0.12 extra, which favours level paths.
                        double traveled = node.traveled + point.method_1022(node.point)
                                + Math.abs(yStep) * 0.12;
                        if (traveled >= costs.getOrDefault(cell, Double.POSITIVE_INFINITY)
                                || !clear(node.point, point)) {
                            continue;
                        }
                        costs.put(cell, traveled);
                        open.add(new Node(cell, point, node, traveled, point.method_1022(goal)));
                    }
                }
            }
        }
        // Reached after 1800 expansions or an empty queue: a partial path toward the frontier, or
        // an empty plan if no node made progress.
        return frontier == null ? new Plan(List.of(), false) : path(frontier, null, false);
    }

    /**
     * Walks parent links back from end, leaving out the start node, so origin itself is never a
     * waypoint.
     */
    private Plan path(Node end, class_243 finalPoint, boolean arrives) {
        ArrayList<class_243> raw = new ArrayList<>();
        if (finalPoint != null) raw.add(finalPoint);
        for (Node node = end; node.parent != null; node = node.parent) {
            if (!node.point.equals(finalPoint)) raw.add(node.point);
        }
        Collections.reverse(raw);
        ArrayList<class_243> compact = new ArrayList<>();
        class_243 from = origin;
        // From each point, keeps the last later raw point that is within SWEEP and has a clear
        // line. If none qualifies, it takes the very next raw point.
        for (int index = 0; index < raw.size(); ) {
            int farthest = index;
            for (int candidate = index + 1; candidate < raw.size(); candidate++) {
                if (from.method_1025(raw.get(candidate)) > SWEEP * SWEEP
                        || !clear(from, raw.get(candidate))) {
                    continue;
                }
                farthest = candidate;
            }
            from = raw.get(farthest);
            compact.add(from);
            index = farthest + 1;
        }
        return new Plan(List.copyOf(compact), arrives);
    }

    /**
     * In water, every point along the segment, sampled about three per block and lifted 0.02, must
     * also be water. For example, a 2-block segment checks 7 points.
     */
    boolean clear(class_243 a, class_243 b) {
        if (!NavigationCollision.clear(world, mover, hull, a, b)) return false;
        if (!water) return true;
        int samples = Math.max(1, (int) Math.ceil(a.method_1022(b) * 3.0));
        for (int index = 0; index <= samples; index++) {
            class_243 point = a.method_35590(b, index / (double) samples);
            if (!SwimmingNavigation.waterAt(world, point.method_1031(0.0, 0.02, 0.0))) return false;
        }
        return true;
    }
}
