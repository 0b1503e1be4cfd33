/*
 * Searches for a walking path from a start position to a goal, one bounded time slice per call,
 * using A-star over block-centred cells in eight horizontal directions. Heights come from
 * collision and water probing. advance first tries one straight, level run checked span by span.
 * If that fails, it pops nodes from a queue ordered by cost plus estimate. The queue, best-cost
 * map and footing and landing caches persist between calls. A call returns null when its slice
 * ends without a result, so callers repeat it until they get a Plan. continueFrom starts a fresh
 * search toward the same selected goal, and refreshFooting drops the world caches.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/** Incremental walking route search using A-star over an 8-way block grid. */
final class WalkingRoute {
    /**
     * RADIUS limits how far, horizontally, a candidate cell may lie from start. MAX_EXPANSIONS
     * caps the nodes expanded over all calls; once it is reached, the best frontier is returned.
     */
    private static final int RADIUS = 80, MAX_EXPANSIONS = 10000;
    /**
     * Tolerance for treating two heights as equal, and for probing just below a surface to find
     * the block that supports it.
     */
    private static final float EPSILON = 0.002F;
    /**
     * DROP is the deepest allowed descent and also the floor for riseLimit. MIN_SHORTCUT is the
     * shortest clipped straight run worth using.
     */
    private static final double DROP = 1.25D, MIN_SHORTCUT = 8.0D;
    /**
     * MAX_SHORTCUT caps the length of a straight run, both in advanceStraight and when plan merges
     * steps. Runs are checked in STRAIGHT_SPAN pieces, so a 64-block run takes 16 checks.
     */
    private static final double MAX_SHORTCUT = 64.0D, STRAIGHT_SPAN = 4.0D;
    private static final long SLICE_NANOS = 2_000_000L, URGENT_SLICE_NANOS = 4_000_000L;
    private static final double CONTINUATION_TARGET_PROGRESS = 48.0D;
    /**
     * The trailing {0,0} lets the start node probe other landing heights in its own cell; it is
     * skipped for every other node and in groundDestination.
     */
    private static final int[][] DIRECTIONS = new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,1},{1,-1},{-1,-1},{0,0}};

    /**
     * steps excludes the start position. arrives marks a last step at the goal. waitingForChunks
     * is true only for an empty plan whose search hit unloaded terrain on a step toward the goal.
     */
    record Plan(List<class_243> steps, boolean arrives, boolean waitingForChunks) {
        Plan(List<class_243> steps, boolean arrives) { this(steps, arrives, false); }
    }
    /**
     * A step found impassable earlier; repeatsBlockedStep rejects new steps that retrace it.
     */
    record Edge(class_243 from, class_243 to) {}
    /**
     * Cache key built from exact doubles, so only identical probe coordinates share a cached
     * landing list.
     */
    private record LandingProbe(double x, double y, double z) {}

    /**
     * Ordered by cost plus estimate, with ties going to the smaller estimate. Two nodes with a
     * total of 10 and estimates of 3 and 5 pop the estimate-3 node first.
     */
    private static final class Node implements Comparable<Node> {
        final class_243 feet; final Node parent; final double cost, estimate;
        Node(class_243 feet, Node parent, double cost, double estimate) { this.feet = feet; this.parent = parent; this.cost = cost; this.estimate = estimate; }
        @Override
        public int compareTo(Node other) { int value = Double.compare(cost + estimate, other.cost + other.estimate); return value == 0 ? Double.compare(estimate, other.estimate) : value; }
    }

    /**
     * selectedGoal is kept unchanged for continueFrom, while goal is the grounded destination that
     * the search aims at.
     */
    private final class_638 level; private final class_1297 mover; private final class_238 footprint; private final class_243 start; private final class_243 selectedGoal; private final class_243 goal;
    /**
     * blockedSteps is copied, so later changes to the caller's list do not affect this search.
     */
    private final double initialEstimate, riseLimit; private final List<Edge> blockedSteps;
    private final PriorityQueue<Node> open = new PriorityQueue<>();
    /**
     * Best known cost per exact position. Queue entries costlier than this are outdated and are
     * skipped when popped.
     */
    private final Map<class_243, Double> costs = new HashMap<>();
    /**
     * Footing verdict per block, filled by safeFooting and cleared by refreshFooting.
     */
    private final Map<class_2338, Boolean> safe = new HashMap<>();
    private final Map<LandingProbe, List<class_243>> landingCache = new HashMap<>();
    /**
     * frontier is the non-start node nearest the goal so far. expanded and slices count over the
     * whole search. checkedDirect is set once the straight attempt has finished, whether it
     * succeeded or not.
     */
    private Node frontier; private int expanded; private int slices; private boolean checkedDirect; private boolean blockedByUnloaded;
    /**
     * Straight-run progress is stored here, so a long run can be checked over several calls.
     */
    private class_243 straightTarget, straightProgress; private boolean straightArrives; private int straightSpan, straightSpans;

    /**
     * The goal is grounded before initialEstimate is measured. Unloaded terrain under the start
     * sets the waiting flag at once. The start node is queued with cost 0.
     */
    WalkingRoute(class_638 level, class_1297 mover, class_238 footprint, class_243 start, class_243 goal, List<Edge> blockedSteps) {
        this.level = level; this.mover = mover; this.footprint = footprint; this.blockedSteps = List.copyOf(blockedSteps);
        this.riseLimit = Math.max(DROP, NavigationPlatform.stepHeight(mover)); this.start = start; this.selectedGoal = goal; this.goal = groundDestination(goal);
        this.initialEstimate = distance(start, this.goal);
        if (!NavigationCollision.loaded(level, footprint.method_997(start))) blockedByUnloaded = true;
        open.add(new Node(start, null, 0, initialEstimate)); costs.put(start, 0.0D);
    }
    /**
     * Passes selectedGoal rather than the grounded goal, so grounding is redone. Caches and costs
     * are not carried over.
     */
    WalkingRoute continueFrom(class_243 end, List<Edge> blockedSteps) { return new WalkingRoute(level, mover, footprint, end, selectedGoal, blockedSteps); }
    class_243 destination() { return goal; }

    /**
     * Examines the block just below the selected point. An unloaded chunk or an unmatched block
     * returns the point unchanged, and air defers to resolveAirColumn. For a block with the
     * class_3481.field_15503 tag, or class_2246.field_10477 resting on one, it looks for ground
     * further down at the point, then at each of its eight neighbours.
     */
    private class_243 groundDestination(class_243 selected) {
        class_2338 block = new class_2338(class_3532.method_15357(selected.field_1352), class_3532.method_15357(selected.field_1351 - EPSILON), class_3532.method_15357(selected.field_1350));
        // Shifting block x and z right by 4 gives the chunk coordinates.
        if (!this.level.method_2935().method_12123(block.method_10263() >> 4, block.method_10260() >> 4)) return selected;
        class_2680 state = this.level.method_8320(block);
        if (state.method_26215()) return resolveAirColumn(selected);
        if (!state.method_26164(class_3481.field_15503) && !(state.method_27852(class_2246.field_10477) && this.level.method_8320(block.method_10074()).method_26164(class_3481.field_15503))) return selected;
        class_243 probe = groundBelow(selected);
        if (probe != null) return probe;
        for (int[] direction : DIRECTIONS) {
            if (direction[0] == 0 && direction[1] == 0) continue;
            probe = groundBelow(selected.method_1031(direction[0], 0.0D, direction[1]));
            if (probe != null) return probe;
        }
        return selected;
    }

    /**
     * Casts a ray 8 blocks down. It accepts a landing within 0.11 below to EPSILON above the hit
     * surface; a non-block hit or no such landing keeps the selection.
     */
    private class_243 resolveAirColumn(class_243 selected) {
        class_3965 hit = this.level.method_17742(new class_3959(selected, selected.method_1031(0.0D, -8.0D, 0.0D),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, this.mover));
        if (hit.method_17783() != class_239.class_240.field_1332) return selected;
        class_243 surface = hit.method_17784();
        for (class_243 feet : this.landings(selected.field_1352, selected.field_1350, surface.field_1351)) {
            if (feet.field_1351 <= surface.field_1351 + EPSILON && feet.field_1351 >= surface.field_1351 - 0.11D) return feet;
        }
        return selected;
    }

    /**
     * Scans support heights from 2 to 24 below the point, one block apart, so a point at y 70
     * tries 68 down to 46. At each height it keeps the highest landing strictly below the point
     * whose supporting block is not air and has none of the two excluded tags.
     * class_2246.field_10477 is looked through to the block beneath it. The first height that
     * yields a landing wins.
     */
    private class_243 groundBelow(class_243 selected) {
        for (double y = selected.field_1351 - 2.0D; y >= selected.field_1351 - 24.0D; y -= 1.0D) {
            class_243 result = null;
            for (class_243 feet : this.landings(selected.field_1352, selected.field_1350, y)) {
                class_2338 support = new class_2338(class_3532.method_15357(feet.field_1352), class_3532.method_15357(feet.field_1351 - EPSILON), class_3532.method_15357(feet.field_1350));
                class_2680 state = this.level.method_8320(support);
                if (state.method_27852(class_2246.field_10477)) state = this.level.method_8320(support.method_10074());
                if (state.method_26215() || state.method_26164(class_3481.field_15503) || state.method_26164(class_3481.field_15475) || feet.field_1351 >= selected.field_1351 - EPSILON
                        || (result != null && feet.field_1351 <= result.field_1351)) continue;
                result = feet;
            }
            if (result != null) return result;
        }
        return null;
    }

    Plan advance() { return advance(false, false); }
    /**
     * continuationMode and urgent only change the time and work limits and when a partial frontier
     * plan is accepted early.
     */
    Plan advance(boolean continuationMode, boolean urgent) {
        long deadline = System.nanoTime() + (urgent ? URGENT_SLICE_NANOS : SLICE_NANOS);
        int workLimit = urgent ? 320 : 160;
        if (!checkedDirect) {
            // advanceStraight returns null both while it is still checking and after it fails.
            // Only a finished failure with time left falls through to A-star.
            Plan straight = advanceStraight(deadline); if (straight != null || !checkedDirect) return straight;
            if (System.nanoTime() >= deadline) return null;
        }
        slices++;
        int work = 0;
        // Also stops after 160 pops, or 320 when urgent, even if time remains.
        while (!open.isEmpty() && expanded < MAX_EXPANSIONS && work++ < workLimit) {
            // The deadline is checked only after the first pop, so every call makes progress.
            // Progress is initialEstimate minus the frontier's estimate. For example, urgent with
            // initial 30 and frontier estimate 25 gives progress 5, accepted if the frontier cost
            // is at most 15.
            if (work > 1 && System.nanoTime() >= deadline) {
                if (frontier != null) {
                    double progress = initialEstimate - frontier.estimate;
                    if (urgent && progress >= 4.0D && frontier.cost <= progress * 3.0D) return plan(frontier, false);
                    if (!continuationMode && slices >= 8 && progress >= 8.0D && frontier.cost <= progress * 2.5D) return plan(frontier, false);
                    if (continuationMode && progress >= CONTINUATION_TARGET_PROGRESS && frontier.cost <= progress * 2.5D) return plan(frontier, false);
                }
                return null;
            }
            Node current = open.remove();
            // Skips outdated duplicates left in the queue when a cheaper cost for the same
            // position was recorded later.
            if (current.cost > costs.getOrDefault(current.feet, Double.POSITIVE_INFINITY)) continue;
            class_243 from = current.feet;
            double distanceToGoal = horizontal(from, goal);
            // Near the goal (within 1.75 vertically and 1.5 horizontally), the node arrives if it
            // stands within 0.35. Otherwise it tries a traversable landing at the goal's exact x
            // and z, choosing the one nearest the goal height.
            if (Math.abs(from.field_1351 - goal.field_1351) <= 1.75D && distanceToGoal <= 1.5D) {
                if (distanceToGoal < 0.35D && standing(from)) return plan(current, true);
                class_243 bestGoal = null;
                for (class_243 landing : landings(goal.field_1352, goal.field_1350, from.field_1351)) {
                    double error = Math.abs(landing.field_1351 - goal.field_1351);
                    if (error <= 1.75D && (bestGoal == null || error < Math.abs(bestGoal.field_1351 - goal.field_1351)) && traversable(from, landing)) bestGoal = landing;
                }
                if (bestGoal != null) return plan(new Node(bestGoal, current, current.cost + distanceToGoal, 0.0D), true);
            }
            // A node becomes the frontier only if it has gained at least 0.75 on the initial
            // estimate and beats the current frontier.
            if (current.parent != null && current.estimate < initialEstimate - 0.75D
                    && (frontier == null || current.estimate < frontier.estimate)) {
                frontier = current;
                // A goal beyond RADIUS is reached in legs: a plan is returned once 64 blocks of
                // progress have been gained.
                if (horizontal(start, goal) > RADIUS && initialEstimate - current.estimate >= MAX_SHORTCUT) {
                    return plan(current, false);
                }
            }
            expanded++;
            for (int[] direction : DIRECTIONS) {
                if (current.parent != null && direction[0] == 0 && direction[1] == 0) continue;
                // Neighbours snap to cell centres, so from x 10.3 the candidates are 9.5, 10.5 and
                // 11.5.
                double nextX = Math.floor(from.field_1352) + 0.5D + direction[0], nextZ = Math.floor(from.field_1350) + 0.5D + direction[1];
                if (Math.hypot(nextX - start.field_1352, nextZ - start.field_1350) > RADIUS) continue;
                List<class_243> targets = landings(nextX, nextZ, from.field_1351);
                // A step that finds no landings only counts as waiting for chunks when
                // isRelevantUnloadedStep says the unloaded area matters.
                if (targets.isEmpty() && isRelevantUnloadedStep(from, nextX, nextZ, current.parent == null)) blockedByUnloaded = true;
                for (class_243 to : targets) {
                    double vertical = to.field_1351 - from.field_1351;
                    // A rise above 0.55 is weighted by 1.6, and smaller rises and all drops by
                    // 0.65. A diagonal climb of 1 costs 1.414 + 1.6 = 3.014, and a diagonal drop
                    // of 1 costs 2.064.
                    double step = horizontal(from, to) + Math.abs(vertical) * (vertical > 0.55D ? 1.6D : 0.65D);
                    double cost = current.cost + step;
                    // The cost test comes first, so the costly collision check runs only for
                    // improvements.
                    if (cost >= costs.getOrDefault(to, Double.POSITIVE_INFINITY) || !traversable(from, to)) continue;
                    costs.put(to, cost); open.add(new Node(to, current, cost, distance(to, goal)));
                }
            }
        }
        // With work left and only the work limit hit, return null unless urgent and the frontier
        // has gained 4. Otherwise the search is exhausted or capped.
        if (!open.isEmpty() && expanded < MAX_EXPANSIONS) {
            return urgent && frontier != null && initialEstimate - frontier.estimate >= 4.0D
                    ? plan(frontier, false)
                    : null;
        }
        return frontier == null ? new Plan(List.of(), false, blockedByUnloaded) : plan(frontier, false);
    }

    /**
     * On the first call it picks the goal, or the point 64 blocks toward it, and clips that to
     * loaded terrain. It needs a landing at exactly the start height there. Later calls resume
     * checking one span at a time with flat until the deadline.
     */
    private Plan advanceStraight(long deadline) {
        if (straightTarget == null) {
            double length = horizontal(start, goal);
            class_243 target = length <= MAX_SHORTCUT ? goal : start.method_35590(goal, MAX_SHORTCUT / length);
            target = loadedStraightPrefix(target);
            straightArrives = length <= MAX_SHORTCUT && target.equals(goal);
            // A clipped run is rejected unless it reaches at least MIN_SHORTCUT.
            if (!straightArrives && !(horizontal(start, target) >= MIN_SHORTCUT)) { checkedDirect = true; return null; }
            // When the run arrives, the landing must also lie within 1.75 of the goal height.
            for (class_243 landing : landings(target.field_1352, target.field_1350, start.field_1351)) if (Math.abs(landing.field_1351 - start.field_1351) <= EPSILON
                    && !(straightArrives && Math.abs(landing.field_1351 - goal.field_1351) > 1.75D) && !repeatsBlockedStep(start, landing)) {
                straightTarget = landing; straightProgress = start;
                // A 30-block run gives ceil(7.5) = 8 spans.
                straightSpans = Math.max(1, (int) Math.ceil(horizontal(start, landing) / STRAIGHT_SPAN)); break;
            }
            if (straightTarget == null) { checkedDirect = true; return null; }
        }
        do {
            // The last span ends exactly on straightTarget, avoiding interpolation rounding.
            class_243 end = straightSpan + 1 == straightSpans ? straightTarget : start.method_35590(straightTarget, (double) (straightSpan + 1) / straightSpans);
            if (!flat(straightProgress, end)) { checkedDirect = true; return null; }
            straightProgress = end;
            if (++straightSpan == straightSpans) {
                checkedDirect = true;
                return new Plan(List.of(straightTarget), straightArrives);
            }
        } while (System.nanoTime() < deadline);
        return null;
    }

    /**
     * Steps toward the target in spans at start height. Each check covers the union of the
     * previous and next footprint, and it stops at the first unloaded one. It returns the last
     * loaded point, which may be start itself.
     */
    private class_243 loadedStraightPrefix(class_243 target) {
        int spans = Math.max(1, (int) Math.ceil(horizontal(start, target) / STRAIGHT_SPAN));
        class_243 loaded = start;
        class_238 loadedArea = footprint.method_997(start);
        for (int index = 1; index <= spans; index++) {
            class_243 next = index == spans ? target : start.method_35590(target, (double) index / spans);
            class_238 nextArea = footprint.method_989(next.field_1352, start.field_1351, next.field_1350);
            if (!loaded(loadedArea.method_991(nextArea))) break;
            loaded = next;
            loadedArea = nextArea;
        }
        return loaded;
    }

    /**
     * Rebuilds the node chain without the start node, then merges steps greedily. From each anchor
     * it extends while points stay within 64 blocks and at the same height, then halves back until
     * flat holds. An unbroken span of 10 fails, then 5, 2 and 1 are tried, ending at the adjacent
     * searched step.
     */
    private Plan plan(Node end, boolean arrives) {
        ArrayDeque<class_243> reversed = new ArrayDeque<>();
        for (Node node = end; node.parent != null; node = node.parent) reversed.addFirst(node.feet);
        // With fewer than two steps there is nothing to merge.
        if (reversed.size() < 2) return new Plan(List.copyOf(reversed), arrives);
        List<class_243> path = new ArrayList<>(reversed), result = new ArrayList<>(); class_243 from = start; int index = 0;
        while (index < path.size()) {
            int farthest = index;
            while (farthest + 1 < path.size() && horizontal(from, path.get(farthest + 1)) <= MAX_SHORTCUT
                    && Math.abs(from.field_1351 - path.get(farthest + 1).field_1351) <= EPSILON) farthest++;
            while (farthest > index && !flat(from, path.get(farthest))) farthest = index + (farthest - index) / 2;
            from = path.get(farthest); result.add(from); index = farthest + 1;
        }
        return new Plan(List.copyOf(result), arrives);
    }

    /**
     * Probes the footprint from DROP below to riseLimit above the support height. An unloaded area
     * returns an empty list without caching it, so it is probed again later.
     */
    List<class_243> landings(double x, double z, double supportY) {
        class_238 probe = footprint.method_989(x, supportY, z);
        class_238 search = new class_238(probe.field_1323, supportY - DROP - EPSILON, probe.field_1321, probe.field_1320, supportY + riseLimit + EPSILON, probe.field_1324);
        if (!loaded(search)) return List.of();
        return landingCache.computeIfAbsent(new LandingProbe(x, supportY, z), key -> probeLandings(key, search));
    }
    /**
     * Candidates are the tops of collision boxes in range that overlap the search area, plus water
     * surfaces set 0.10 below the fluid top. Water only counts where there is no water above it.
     * Each candidate is kept once, and only if standing holds there.
     */
    private List<class_243> probeLandings(LandingProbe key, class_238 search) {
        List<class_243> result = new ArrayList<>(3);
        for (class_265 shape : level.method_20812(mover, search)) for (class_238 box : shape.method_1090()) {
            double top = box.field_1325; if (top < key.y - DROP || top > key.y + riseLimit || box.field_1320 <= search.field_1323 || box.field_1323 >= search.field_1320 || box.field_1324 <= search.field_1321 || box.field_1321 >= search.field_1324) continue;
            class_243 feet = new class_243(key.x, top, key.z); if (!result.contains(feet) && standing(feet)) result.add(feet);
        }
        int x = class_3532.method_15357(key.x), z = class_3532.method_15357(key.z);
        for (int y = class_3532.method_15357(key.y + riseLimit); y >= class_3532.method_15357(key.y - DROP) - 1; y--) {
            class_2338 position = new class_2338(x, y, z);
            class_3610 fluid = level.method_8316(position);
            if (!fluid.method_15767(class_3486.field_15517) || level.method_8316(position.method_10084()).method_15767(class_3486.field_15517)) continue;
            double top = y + fluid.method_15763(level, position) - 0.10D; if (top < key.y - DROP || top > key.y + riseLimit) continue;
            class_243 feet = new class_243(key.x, top, key.z); if (!result.contains(feet) && standing(feet)) result.add(feet);
        }
        return result;
    }

    /**
     * The body must be clear and have safe footing, and there must be either water at the feet or
     * a collision within 0.06 below.
     */
    boolean standing(class_243 feet) {
        class_238 body = footprint.method_997(feet);
        return clear(body) && safeFooting(body, feet.field_1351) && (inWater(feet) || level.method_20812(mover, body.method_989(0.0D, -0.06D, 0.0D)).iterator().hasNext());
    }
    /**
     * Leaving water deeper than 0.4 may not end more than 0.65 above the surface. For a non-level
     * move, both vertical columns up to the higher height must be clear, and then the sweep across
     * at that height.
     */
    boolean traversable(class_243 from, class_243 to) {
        double rise = to.field_1351 - from.field_1351;
        if (rise > riseLimit || rise < -DROP || !standing(to)) return false;
        if (inWater(from) && !inWater(to)) {
            double waterSurface = waterSurfaceY(from);
            if (Double.isFinite(waterSurface) && waterDepthAt(from, waterSurface) > 0.4D
                    && to.field_1351 > waterSurface + 0.65D) return false;
        }
        if (Math.abs(rise) <= EPSILON) return flat(from, to);
        if (repeatsBlockedStep(from, to)) return false;
        double transitY = Math.max(from.field_1351, to.field_1351);
        class_243 liftedFrom = new class_243(from.field_1352, transitY, from.field_1350), liftedTo = new class_243(to.field_1352, transitY, to.field_1350);
        return clear(footprint.method_997(from).method_991(footprint.method_997(liftedFrom))) && clear(footprint.method_997(to).method_991(footprint.method_997(liftedTo)))
                && NavigationCollision.clear(level, mover, footprint, liftedFrom, liftedTo);
    }
    /**
     * Level moves only: the swept body must be clear and supported at each sample.
     */
    boolean flat(class_243 from, class_243 to) {
        if (Math.abs(to.field_1351 - from.field_1351) > EPSILON || repeatsBlockedStep(from, to)
                || !NavigationCollision.clear(level, mover, footprint, from, to)) return false;
        return supported(from, to);
    }
    /**
     * True when the waypoint rises more than the mover's step height, but within riseLimit. A
     * landing at that height must also be traversable within one block toward it.
     */
    boolean climbAhead(class_243 from, class_243 waypoint) {
        double height = waypoint.field_1351 - from.field_1351;
        if (height <= NavigationPlatform.stepHeight(this.mover) + EPSILON || height > riseLimit) return false;
        double distance = horizontal(from, waypoint);
        if (distance < EPSILON) return false;
        double lead = Math.min(distance, 1.0D);
        double x = from.field_1352 + (waypoint.field_1352 - from.field_1352) * lead / distance, z = from.field_1350 + (waypoint.field_1350 - from.field_1350) * lead / distance;
        for (class_243 landing : landings(x, z, from.field_1351)) {
            if (Math.abs(landing.field_1351 - waypoint.field_1351) <= EPSILON && traversable(from, landing)) return true;
        }
        return false;
    }

    /**
     * A blocked edge matches when it starts within 0.8 of from and its end projects onto this step
     * within (0, 1] and lies within 0.25 of the line.
     */
    private boolean repeatsBlockedStep(class_243 from, class_243 to) {
        // Squared length, so the dot product below yields the fraction along the step.
        class_243 path = to.method_1020(from); double length = path.method_1027();
        if (length < 1.0E-4D) return false;
        for (Edge blocked : blockedSteps) {
            if (from.method_1025(blocked.from) >= 0.8D * 0.8D) continue;
            double fraction = blocked.to.method_1020(from).method_1026(path) / length;
            if (fraction > 0.0D && fraction <= 1.0D && from.method_35590(to, fraction).method_1025(blocked.to) < 0.0625D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples at most 0.24 apart, so a 1-block move checks 5 points, the last being to.
     */
    private boolean supported(class_243 from, class_243 to) {
        int samples = Math.max(1, (int) Math.ceil(horizontal(from, to) / 0.24D));
        for (int index = 1; index <= samples; index++) {
            class_243 feet = from.method_35590(to, (double) index / samples);
            class_238 body = footprint.method_997(feet);
            if (!safeFooting(body, feet.field_1351)) return false;
            if (!inWater(feet) && !level.method_20812(mover, body.method_989(0.0D, -0.06D, 0.0D)).iterator().hasNext()) return false;
        }
        return true;
    }

    /**
     * Checks every block under the body's horizontal box, from the block 0.06 below the feet to
     * the block at the feet, and caches each result in safe.
     */
    private boolean safeFooting(class_238 body, double y) {
        int top = (int) Math.floor(y + EPSILON), bottom = (int) Math.floor(y - 0.06D);
        for (int x = (int) Math.floor(body.field_1323); x <= (int) Math.floor(body.field_1320); x++) for (int z = (int) Math.floor(body.field_1321);
             z <= (int) Math.floor(body.field_1324); z++) for (int by = bottom; by <= top; by++) {
            if (!safe.computeIfAbsent(new class_2338(x, by, z), this::safeBlock)) return false;
        }
        return true;
    }

    /**
     * A block is acceptable if it holds no fluid or water, and it is none of the listed class_2246
     * blocks.
     */
    private boolean safeBlock(class_2338 p) {
        class_2680 s = level.method_8320(p);
        return (s.method_26227().method_15769() || s.method_26227().method_15767(class_3486.field_15517))
                && !s.method_27852(class_2246.field_10036) && !s.method_27852(class_2246.field_22089)
                && !s.method_27852(class_2246.field_27879) && !s.method_27852(class_2246.field_10092)
                && !s.method_27852(class_2246.field_17350) && !s.method_27852(class_2246.field_23860)
                && !s.method_27852(class_2246.field_10029) && !s.method_27852(class_2246.field_16999);
    }
    /**
     * The point is nudged 0.02 above the feet, so water landings set just below the fluid top
     * count as in water.
     */
    private boolean inWater(class_243 feet) {
        return level.method_8316(new class_2338(class_3532.method_15357(feet.field_1352), class_3532.method_15357(feet.field_1351 + 0.02D), class_3532.method_15357(feet.field_1350))).method_15767(class_3486.field_15517);
    }
    /**
     * Climbs up to three water blocks above the feet and returns that block's y plus its fluid
     * height. NaN means no water, so callers must test isFinite.
     */
    private double waterSurfaceY(class_243 feet) {
        int x = class_3532.method_15357(feet.field_1352), y = class_3532.method_15357(feet.field_1351 + 0.02D), z = class_3532.method_15357(feet.field_1350);
        class_2338 position = new class_2338(x, y, z); class_3610 fluid = level.method_8316(position);
        if (!fluid.method_15767(class_3486.field_15517)) return Double.NaN;
        for (int surfaceBlocks = 0; surfaceBlocks < 3; surfaceBlocks++) {
            class_2338 above = position.method_10084(); class_3610 aboveFluid = level.method_8316(above);
            if (!aboveFluid.method_15767(class_3486.field_15517)) break;
            position = above; fluid = aboveFluid;
        }
        return position.method_10264() + fluid.method_15763(level, position);
    }

    /**
     * Water continuing below the surface block is reported as a depth of 2. Otherwise the depth is
     * measured from the highest collision top inside that block. A surface at 64.9 over a floor
     * top at 64.5 gives 0.4, which is not deeper than the limit.
     */
    private double waterDepthAt(class_243 feet, double surfaceY) {
        int x = class_3532.method_15357(feet.field_1352), y = class_3532.method_15357(surfaceY - 0.01D), z = class_3532.method_15357(feet.field_1350);
        class_2338 lower = new class_2338(x, y - 1, z);
        if (level.method_8316(lower).method_15767(class_3486.field_15517)) return 2.0D;
        class_238 body = footprint.method_989(feet.field_1352, y, feet.field_1350);
        double bottom = y;
        for (class_265 shape : level.method_20812(mover, new class_238(body.field_1323, y, body.field_1321, body.field_1320,
                surfaceY, body.field_1324))) for (class_238 box : shape.method_1090()) if (box.field_1325 <= surfaceY && box.field_1325 > bottom) {
            bottom = box.field_1325;
        }
        return surfaceY - bottom;
    }
    /**
     * Unloaded boxes count as blocked.
     */
    private boolean clear(class_238 box) { return loaded(box) && !level.method_20812(mover, box).iterator().hasNext(); }
    private boolean loaded(class_238 box) { return NavigationCollision.loaded(level, box); }

    /**
     * Reports an unloaded step only if its probe area is unloaded, it heads toward the goal, and
     * the mover can reach the loaded edge on the way.
     */
    private boolean isRelevantUnloadedStep(class_243 from, double x, double z, boolean firstStep) {
        class_238 probe = footprint.method_989(x, from.field_1351, z);
        class_238 search = new class_238(probe.field_1323, from.field_1351 - DROP - EPSILON, probe.field_1321,
                probe.field_1320, from.field_1351 + riseLimit + EPSILON, probe.field_1324);
        if (NavigationCollision.loaded(level, search)) return false;
        double currentGoalDistance = Math.hypot(goal.field_1352 - from.field_1352, goal.field_1350 - from.field_1350);
        double nextGoalDistance = Math.hypot(goal.field_1352 - x, goal.field_1350 - z);
        // The first step may stray slightly from the goal; later steps must move closer to it.
        if (firstStep ? nextGoalDistance > currentGoalDistance + 0.50D : nextGoalDistance >= currentGoalDistance - 0.05D) {
            return false;
        }
        return canReachLoadedBoundary(from, x, z);
    }

    /**
     * Tries points 45% and then 25% of the way to the step, skipping unloaded ones. The first
     * loaded point decides: either a direct sweep or a sweep raised by riseLimit must be clear. If
     * neither point is loaded, the answer is true.
     */
    private boolean canReachLoadedBoundary(class_243 from, double x, double z) {
        for (double fraction : new double[]{0.45D, 0.25D}) {
            double midX = class_3532.method_16436(fraction, from.field_1352, x), midZ = class_3532.method_16436(fraction, from.field_1350, z);
            class_243 mid = new class_243(midX, from.field_1351, midZ);
            if (!NavigationCollision.loaded(level, footprint.method_997(mid))) continue;
            if (NavigationCollision.clear(level, mover, footprint, from, mid)) return true;
            class_243 liftedFrom = new class_243(from.field_1352, from.field_1351 + riseLimit, from.field_1350);
            class_243 liftedMid = new class_243(midX, from.field_1351 + riseLimit, midZ);
            return NavigationCollision.loaded(level, footprint.method_997(liftedMid))
                    && clear(footprint.method_997(from).method_991(footprint.method_997(liftedFrom)))
                    && NavigationCollision.clear(level, mover, footprint, liftedFrom, liftedMid);
        }
        return true;
    }

    /**
     * Clears only world-derived caches. The queue, costs and frontier stay as they are.
     */
    void refreshFooting() { safe.clear(); landingCache.clear(); }
    private static double distance(class_243 a,class_243 b){return Math.hypot(horizontal(a,b),a.field_1351-b.field_1351);}
    static double horizontal(class_243 a,class_243 b){return Math.hypot(a.field_1352-b.field_1352,a.field_1350-b.field_1350);}
}
