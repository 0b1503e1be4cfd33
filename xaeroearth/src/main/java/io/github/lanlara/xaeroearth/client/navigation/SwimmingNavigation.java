/*
 * Drives underwater travel one tick at a time. tick first checks arrival, advances past steps
 * within REACH, and runs an incremental FlyingRoute search whenever no steps remain. Each tick the
 * first 1.2 blocks toward the current step must be clear, or the plan is discarded and replanned.
 * In automatic mode it gives up after 36 ticks without progress or more than 100 planning ticks in
 * one spot. The route is published to NavigationTrace.airRoute, and static helpers test for water
 * at a point and find the water surface above a block.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;

final class SwimmingNavigation {
    private FlyingRoute search;
    // Arrival tolerance.
    private static final double REACH = 0.55;

    enum State {
        PLANNING, MOVING, ARRIVED, BLOCKED
    }

    record Result(State state, class_243 step) {
    }

    private List<class_243> steps = List.of();
    private int next;
    private int stalledTicks;
    private double best = Double.POSITIVE_INFINITY;
    private class_243 planningOrigin;
    private int ticksWithoutPlan;

    /** True when the point lies in a loaded chunk and below the water surface of its block. */
    static boolean waterAt(class_638 level, class_243 point) {
        var feet = new class_2338(class_3532.method_15357(point.field_1352),
                class_3532.method_15357(point.field_1351), class_3532.method_15357(point.field_1350));
        // Block coordinates shifted by 4 give the chunk; an unloaded chunk counts as no water.
        if (!level.method_2935().method_12123(feet.method_10263() >> 4, feet.method_10260() >> 4)) return false;
        var liquid = level.method_8316(feet);
        // The point's height within the block must be below the fluid height. Example: height
        // 0.875 rejects a point 0.9 above the block's base.
        return liquid.method_15767(class_3486.field_15517) && point.field_1351 - feet.method_10264() < liquid.method_15763(level, feet);
    }

    static boolean submerged(class_638 level, class_2338 block) {
        var point = class_243.method_24955(block);
        return waterAt(level, point.method_1031(0, 1.05, 0)) && waterAt(level, point.method_1031(0, 0.05, 0));
    }

    static class_243 surface(class_638 level, class_2338 block) {
        var top = block;
        // Climbs while the block above passes the first check and holds water, ending at the
        // topmost water block of the column.
        while (!level.method_31606(top.method_10084()) && level.method_8316(top.method_10084()).method_15767(class_3486.field_15517))
            top = top.method_10084();
        var target = class_243.method_24955(top);
        // Targets 0.1 below the fluid's top in that block.
        return target.method_1031(0, level.method_8316(top).method_15763(level, top) - 0.1, 0);
    }

    Result tick(class_638 level, class_1297 mover, class_243 goal, boolean automatic) {
        class_243 position = mover.method_19538();
        if (position.method_1025(goal) < REACH * REACH) return new Result(State.ARRIVED, goal);
        if (next < steps.size() && position.method_1025(steps.get(next)) < REACH * REACH) {
            next++;
            // After the last step the search is dropped, so the next plan starts from the current
            // position.
            if (next == steps.size())
                search = null;
            best = Double.POSITIVE_INFINITY;
            stalledTicks = 0;
        }
        if (next == steps.size()) {
            // advance returns null while still searching and an empty step list when no route
            // exists.
            if (search == null)
                search = new FlyingRoute(level, mover, position, goal, true);
            var plan = search.advance();
            if (plan == null) return planning(position, automatic);
            if (plan.steps().isEmpty()) return new Result(State.BLOCKED, null);
            steps = plan.steps();
            next = 0;
        }
        class_243 step = steps.get(next);
        double distance = position.method_1022(step);
        // Probes up to 1.2 blocks toward the step, or the whole way if it is closer; a blocked
        // probe discards the plan.
        if (!search.clear(position, position.method_35590(step, Math.min(1, 1.2 / Math.max(0.001, distance)))))
        {
            reset();
            return planning(position, automatic);
        }
        planningOrigin = null;
        ticksWithoutPlan = 0;
        // Progress must beat the best distance by more than 0.03, or the tick counts as stalled.
        if (distance + 0.03 < best) {
            best = distance;
            stalledTicks = 0;
        } else if (automatic && ++stalledTicks > 36) return new Result(State.BLOCKED, null);
        NavigationTrace.airRoute(position, steps, next);
        return new Result(State.MOVING, step);
    }

    private Result planning(class_243 position, boolean automatic) {
        // Planning ticks are only counted while the mover stays within 1 block of where planning
        // began; moving farther restarts the count.
        if (planningOrigin == null || planningOrigin.method_1025(position) >= 1.0) {
            planningOrigin = position;
            ticksWithoutPlan = 0;
        }
        return new Result(automatic && ++ticksWithoutPlan > 100 ? State.BLOCKED : State.PLANNING, null);
    }

    private void reset() {
        search = null;
        steps = List.of();
        next = 0;
        stalledTicks = 0;
        best = Double.POSITIVE_INFINITY;
        // Also clears the drawn route, so a discarded plan leaves no stale ribbon.
        NavigationTrace.clearRoute();
    }
}
