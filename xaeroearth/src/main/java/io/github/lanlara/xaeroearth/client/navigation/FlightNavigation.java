/*
 * Steers a player once per tick along an air route toward a goal. tick() starts a FlyingRoute
 * search from the player's position and polls it over later ticks until it yields waypoints. It
 * then follows the segment from anchor to the current waypoint, advancing only when the next
 * waypoint is directly reachable. It extends routes that stop short of the goal, revalidates the
 * remaining path on a timer, and discards all route state through replan() when a line is blocked.
 * With rockets it sets yaw and pitch, and while gliding it fires rockets from a hand, the hotbar
 * or the main inventory. The returned int is a boost cooldown in ticks.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;

final class FlightNavigation {
    /**
     * Cooldown returned after a rocket is used successfully.
     */
    private static final int BOOST_INTERVAL = 45;
    /**
     * Caps how many ticks of sideways drift one glide correction cancels.
     */
    private static final double GLIDE_CORRECTION_TICKS = 6.0;
    /**
     * extend() starts a follow-on search only once the path still ahead is at most this many
     * blocks long.
     */
    private static final double PLANNING_HORIZON = 192.0;
    /**
     * Aims lower than this pitch in degrees (steeper dives) block rocket use.
     */
    private static final float MAX_BOOST_DIVE = 32.0F;
    /**
     * planner produced steps and also answers every clear() line check; extension is a second
     * search that starts from the last waypoint.
     */
    private FlyingRoute planner, extension;
    private List<class_243> steps = List.of();
    /**
     * next indexes steps; retryDelay counts ticks until a new planner is created; validationDelay
     * counts ticks between full route checks.
     */
    private int next, retryDelay, extensionDelay, validationDelay;
    /**
     * anchor is the start of the segment being followed, and landing is the spot chosen by
     * steerLanding, or null.
     */
    private class_243 anchor, landing;
    /**
     * True when the last waypoint in steps is the destination itself, not an intermediate point.
     */
    private boolean arrives;

    /**
     * retryDelay starts at 0, so the first tick creates the planner and resets anchor to the
     * player's position.
     */
    FlightNavigation(class_243 origin) {
        anchor = origin;
    }

    /**
     * Projects goal onto the segment previous→current, clamped to its ends, and tests whether that
     * closest point lies within 1.15 blocks. A fast move that passes the goal between ticks
     * therefore still counts. Example: previous (0,0,0), current (4,0,0), goal (2,1,0) gives
     * progress 0.5, point (2,0,0), squared distance 1 < 1.3225, so true. For near-zero motion only
     * previous is tested.
     */
    static boolean reached(class_243 previous, class_243 current, class_243 goal) {
        class_243 motion = current.method_1020(previous);
        double span = motion.method_1027();
        double progress = span > 1.0E-5 ? class_3532.method_15350(
                goal.method_1020(previous).method_1026(motion) / span, 0.0, 1.0) : 0.0;
        return previous.method_35590(current, progress).method_1025(goal) < 1.15 * 1.15;
    }

    int tick(class_310 client, class_638 world, class_746 player, class_243 goal,
             boolean rocket, int boostDelay) {
        class_243 position = player.method_19538();
        boolean gliding = player.method_6128();
        int cooldown = Math.max(0, boostDelay - 1);
        if (planner == null && retryDelay-- <= 0) {
            anchor = position;
            planner = new FlyingRoute(world, player, anchor, goal);
        }
        // advance() returns null while the search is still running. An empty plan means nothing
        // was found, so a retry is scheduled 8 ticks later.
        if (steps.isEmpty()) {
            if (rocket && !gliding) PlayerNavigation.fly(client, false, false, false);
            if (planner == null) return cooldown;
            FlyingRoute.Plan plan = planner.advance();
            if (plan == null) return cooldown;
            if (plan.steps().isEmpty()) {
                replan(8);
                return cooldown;
            }
            steps = plan.steps();
            arrives = plan.arrives();
        }

        // Routes that stop short of the goal are lengthened ahead of time, so the player should
        // not reach their end first.
        if (!arrives) extend(world, player, position, goal);
        class_243 step = steps.get(next);
        // Reaching a waypoint means coming within 1.8 blocks when gliding and within 0.7 blocks
        // otherwise.
        double radius = gliding ? 1.8 : 0.7;
        class_243 axis = step.method_1020(anchor);
        class_243 progress = position.method_1020(step);
        // On the final leg of an arriving route, a successful landing approach takes over all
        // steering for this tick.
        if (rocket && gliding && arrives && next + 1 == steps.size()
                && steerLanding(world, player, goal, position, axis)) {
            return cooldown;
        }
        // A glider within 4 blocks of the waypoint that is already beyond it along the segment
        // direction counts as having passed it.
        boolean passed = gliding && progress.method_1027() < 16.0 && progress.method_1026(axis) >= 0.0;
        // The final waypoint of an arriving route is never advanced past. Reaching the end of a
        // non-arriving route, meaning the extension did not finish in time, forces an immediate
        // replan.
        if ((position.method_1025(step) < radius * radius || passed)
                && (!arrives || next + 1 < steps.size())) {
            if (next + 1 == steps.size()) {
                replan(0);
                return cooldown;
            }
            class_243 following = steps.get(next + 1);
            // Only move on when the next waypoint is directly reachable from here.
            if (planner.clear(position, following)) {
                anchor = step;
                step = following;
                next++;
            }
        }

        // offset is the squared distance to the closest point on the anchor→step segment, so 4.0
        // below means 2 blocks.
        axis = step.method_1020(anchor);
        double alpha = class_3532.method_15350(
                position.method_1020(anchor).method_1026(axis) / Math.max(1.0E-6, axis.method_1027()), 0.0, 1.0);
        class_243 nearest = anchor.method_35590(step, alpha);
        double offset = position.method_1025(nearest);
        // Gliders look further ahead as speed grows: 6 + 8 × speed, capped at 18. For example,
        // speed 1.0 gives 14 blocks. Otherwise the look-ahead is 3 blocks, never past the
        // waypoint.
        double lookDistance = gliding
                ? Math.min(18.0, 6.0 + 8.0 * player.method_18798().method_1033()) : 3.0;
        class_243 lookAhead = nearest.method_35590(step, Math.min(1.0, lookDistance
                / Math.max(0.001, nearest.method_1022(step))));
        // The look-ahead line must be clear from the segment. Once the player is more than 2
        // blocks off the segment, it must also be clear from the player's position.
        boolean live = (offset <= 4.0 || planner.clear(position, lookAhead))
                && planner.clear(nearest, lookAhead);
        // validateRemaining resets the delay to 7, so the full path check runs once every 8 ticks.
        if (live && validationDelay-- <= 0) live = validateRemaining(step, nearest);
        if (!live) {
            replan(0);
            if (rocket && !gliding) PlayerNavigation.fly(client, false, false, false);
            return cooldown;
        }
        // Without rockets there is no steering back, so drifting more than 2 blocks off the line
        // replans.
        if (offset > 4.0 && !rocket) {
            replan(0);
            return cooldown;
        }
        NavigationTrace.airRoute(anchor, steps, next);

        if (!rocket) return cooldown;
        class_243 require = lookAhead.method_1020(position);
        // Removes the velocity component across the segment, multiplied by the ticks needed to
        // reach the look-ahead point (capped at 6). Example: 12 blocks at speed 2 gives 6 ticks,
        // so a 0.5 sideways drift shifts the aim 3 blocks the other way.
        if (gliding) {
            class_243 direction = axis.method_1029();
            class_243 motion = player.method_18798();
            class_243 drift = motion.method_1020(direction.method_1021(motion.method_1026(direction)));
            double cancel = Math.min(GLIDE_CORRECTION_TICKS,
                    require.method_1033() / Math.max(0.05, motion.method_1033()));
            require = require.method_1020(drift.method_1021(cancel));
        }
        // Yaw is steered only when the look-ahead point is more than 0.15 blocks away
        // horizontally. The value steer returns is what the 19° and 12° alignment checks below
        // compare against.
        double across = Math.sqrt(require.method_37268());
        float yaw = across > 0.15 ? PlayerNavigation.steer(
                PlayerNavigation.heading(position, position.method_1019(require))) : 0.0F;
        // The 0.15 floor on horizontal distance keeps the pitch short of ±90°. For example,
        // straight up by 1 block gives about −81.5°.
        float pitch = (float) -Math.toDegrees(Math.atan2(require.field_1351, Math.max(0.15, across)));
        if (!gliding) {
            PlayerNavigation.steerPitch(class_3532.method_15363(pitch, -65.0F, 65.0F));
            // Predicts height 2.5 ticks ahead. The vertical error × 0.5, clamped to ±1, then
            // scales three times the abilities speed value into a vertical push. A 1-block error
            // therefore adds 1.5 × that speed.
            double climbRate = player.method_18798().field_1351;
            double movingY = position.field_1351 + climbRate * 2.5;
            double verticalError = lookAhead.field_1351 - movingY;
            double climbAcceleration = player.method_31549().method_7252() * 3.0F;
            double verticalInput = class_3532.method_15350(verticalError * 0.5, -1.0, 1.0);
            player.method_18799(player.method_18798().method_1031(0.0, verticalInput * climbAcceleration, 0.0));
            // Slow down horizontally near the waypoint and on sharp turns.
            class_243 velocity = player.method_18798();
            double waypointDistance = WalkingRoute.horizontal(position, step);
            // Horizontal speed is scaled by distance/3, clamped to 0.24..1, and by a further 0.6
            // on turns of 19° or more. For example, 1.5 blocks away on a sharp turn gives 0.5 ×
            // 0.6 = 0.3.
            double caution = class_3532.method_15350(waypointDistance / 3.0, 0.24, 1.0);
            if (Math.abs(yaw) >= 19.0F) caution *= 0.60;
            if (caution < 1.0) {
                player.method_18800(velocity.field_1352 * caution, velocity.field_1351,
                        velocity.field_1350 * caution);
            }
            // Moves forward only when aligned and the target is more than 0.35 blocks away
            // horizontally.
            PlayerNavigation.fly(client,
                    Math.abs(yaw) < 19.0F && across > 0.35, false, false);
            return cooldown;
        }

        // Glide pitch is limited to 48° up and 76° down.
        float desired = class_3532.method_15363(pitch, -48.0F, 76.0F);
        PlayerNavigation.steerPitch(desired);
        // A rocket is fired only when the cooldown is over, the player is not near and above the
        // goal, and the heading is aligned and not diving steeply. Speed must also be low, no
        // item in use, and 13 blocks ahead along the view clear.
        if (cooldown > 0 || position.method_1025(goal) <= 22.0 * 22.0 && goal.field_1351 <= position.field_1351 + 3.0
                || Math.abs(yaw) >= 12.0F || desired > MAX_BOOST_DIVE
                // Wait until the actual pitch has caught up with the desired one.
                || Math.abs(player.method_36455() - desired) > 6.0F
                // Already fast enough.
                || player.method_18798().method_1027() >= 0.85
                || client.field_1761 == null || player.method_6115()
                || !planner.clear(position, position.method_1019(player.method_5720().method_1021(13.0)))) {
            return cooldown;
        }
        // Rockets already held in either hand are used first.
        for (class_1268 hand : class_1268.values()) {
            if (player.method_5998(hand).method_31574(class_1802.field_8639)
                    && NavigationPlatform.useRocket(client, player, hand)) {
                return BOOST_INTERVAL;
            }
        }

        // A hotbar rocket is used by briefly selecting its slot. The finally block restores the
        // previous selection even if use throws. A failed use still returns 8 ticks before the
        // next try.
        class_1661 inventory = player.method_31548();
        int previous = HotbarSelection.selected(inventory);
        for (int slot = 0; slot < 9; slot++) {
            if (slot == previous) continue;
            if (inventory.method_5438(slot).method_31574(class_1802.field_8639)) {
                HotbarSelection.select(inventory, slot);
                try {
                    return NavigationPlatform.useRocket(client, player, class_1268.field_5808)
                            ? BOOST_INTERVAL : 8;
                } finally {
                    HotbarSelection.select(inventory, previous);
                }
            }
        }
        // Main-inventory slots 9–35 are reached only while the player's active container is its
        // own inventory container, the one the swap clicks go through.
        if (player.field_7512 != player.field_7498) return cooldown;
        for (int slot = 9; slot < 36; slot++) {
            if (!inventory.method_5438(slot).method_31574(class_1802.field_8639)) continue;
            // Swaps the rocket into the selected hotbar slot, checks the main hand really holds
            // it, uses it, and swaps back afterwards.
            HotbarSelection.swapWithInventory(client, player, slot, previous);
            try {
                return player.method_6047().method_31574(class_1802.field_8639)
                        && NavigationPlatform.useRocket(client, player, class_1268.field_5808)
                        ? BOOST_INTERVAL : 8;
            } finally {
                HotbarSelection.swapWithInventory(client, player, slot, previous);
            }
        }
        return cooldown;
    }

    /**
     * Approaches the goal from beyond it. This starts only within 14 blocks horizontally and 8
     * vertically, once the player has passed the goal along the segment, and only if the
     * destination has standing ground. The chosen landing persists across ticks until the player's
     * horizontal velocity points away from it or its line is blocked.
     */
    private boolean steerLanding(class_638 world, class_746 player, class_243 goal,
                                 class_243 position, class_243 axis) {
        if (landing == null) {
            class_243 toward = position.method_1020(goal);
            boolean passed = toward.field_1352 * axis.field_1352 + toward.field_1350 * axis.field_1350 > 0.0;
            if (!passed || toward.method_37268() > 14.0 * 14.0 || Math.abs(toward.field_1351) > 8.0) return false;
            class_243 velocity = player.method_18798();
            class_243 direction = new class_243(velocity.field_1352, 0.0, velocity.field_1350).method_1029();
            if (direction.method_1027() < 0.01) return false;
            // Player box shrunk by 0.002 and shifted to be relative to its feet, as WalkingRoute
            // expects for a hull.
            class_238 hull = player.method_5829().method_1011(0.002)
                    .method_989(-position.field_1352, -position.field_1351, -position.field_1350);
            WalkingRoute ground = new WalkingRoute(world, player, hull, position, goal, List.of());
            if (!ground.standing(ground.destination())) return false;
            // Probe 4, 8 and 12 blocks ahead along the current heading.
            search:
            for (int distance = 4; distance <= 12; distance += 4) {
                class_243 probe = position.method_1019(direction.method_1021(distance));
                // A candidate must be no higher than 0.1 above the player and reachable in a clear
                // line. The first match at the shortest probe distance wins.
                for (class_243 candidate : ground.landings(probe.field_1352, probe.field_1350, goal.field_1351)) {
                    if (candidate.field_1351 <= position.field_1351 + 0.1
                            && planner.clear(position, candidate)) {
                        landing = candidate;
                        break search;
                    }
                }
            }
        }
        if (landing == null) return false;
        class_243 footToLand = landing.method_1020(position);
        class_243 velocity = player.method_18798();
        if (footToLand.field_1352 * velocity.field_1352 + footToLand.field_1350 * velocity.field_1350 < 0.0
                || !planner.clear(position, landing)) {
            landing = null;
            return false;
        }
        float yaw = PlayerNavigation.heading(position, landing);
        PlayerNavigation.steer(yaw);
        float pitch = (float) -Math.toDegrees(Math.atan2(footToLand.field_1351,
                Math.max(0.15, Math.sqrt(footToLand.method_37268()))));
        // Limited to 8° up and 58° down, so the approach descends without climbing steeply.
        pitch = (float) class_3532.method_15350(pitch, -8.0, 58.0);
        PlayerNavigation.steerPitch(pitch);
        NavigationTrace.airRoute(position, List.of(landing), 0);
        return true;
    }

    /**
     * Drops both searches, all waypoints and any landing. delay is the number of ticks tick()
     * waits before starting a new planner; 0 means the next tick.
     */
    private void replan(int delay) {
        extension = null;
        planner = null;
        steps = List.of();
        landing = null;
        next = 0;
        retryDelay = delay;
        extensionDelay = 0;
        // Between routes the overlay must say so instead of keeping the last dead path.
        NavigationTrace.clearRoute();
    }

    /**
     * Starts a search from the last waypoint, but only once the summed length from the player
     * through the remaining waypoints is at most PLANNING_HORIZON. A search that returns no steps
     * waits 8 ticks before another is tried.
     */
    private void extend(class_638 world, class_746 player, class_243 position, class_243 destination) {
        if (extension == null) {
            if (extensionDelay > 0) {
                extensionDelay--;
                return;
            }
            double distance = 0.0;
            class_243 previous = position;
            for (int index = next; index < steps.size(); index++) {
                class_243 step = steps.get(index);
                distance += previous.method_1022(step);
                if (distance > PLANNING_HORIZON) {
                    return;
                }
                previous = step;
            }
            extension = new FlyingRoute(world, player, previous, destination);
        }
        FlyingRoute.Plan plan = extension.advance();
        if (plan == null) {
            return; // Still searching.
        }
        extension = null;
        // Updated even for an empty plan, so arrives becomes false then.
        arrives = plan.arrives();
        if (plan.steps().isEmpty()) {
            extensionDelay = 8;
            return;
        }
        // Keeps the waypoints from next onward and appends the new ones, then resets next.
        // Example: 5 steps with next = 2 and a 4-step plan give 7 steps.
        ArrayList<class_243> continued = new ArrayList<>(steps.size() - next + plan.steps().size());
        continued.addAll(steps.subList(next, steps.size()));
        continued.addAll(plan.steps());
        steps = List.copyOf(continued);
        next = 0;
    }

    /**
     * Checks the segment from the closest point to the current waypoint, then each remaining
     * consecutive pair of waypoints. Any blocked link fails the whole route.
     */
    private boolean validateRemaining(class_243 step, class_243 nearest) {
        validationDelay = 7;
        if (!planner.clear(nearest, step)) {
            return false;
        }
        for (int index = next + 1; index < steps.size(); index++) {
            if (!planner.clear(steps.get(index - 1), steps.get(index))) return false;
        }
        return true;
    }
}
