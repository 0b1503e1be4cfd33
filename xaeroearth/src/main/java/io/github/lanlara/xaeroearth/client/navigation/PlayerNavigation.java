/*
 * Steers the local player, or a vehicle the player controls, toward a block target each client
 * tick by pressing movement keys and turning the player's yaw and pitch. start captures a session
 * in static fields, and tick then picks one of three modes: flight through FlightNavigation,
 * swimming through SwimmingNavigation, or walking along waypoints from a WalkingRoute plan, which
 * extendRoute lengthens with continuation searches as the walker nears the end of the planned
 * part. Every mode shares the same static state, which finishWithReason clears when cancel, fail
 * or finish ends a session. When automatic is false, routes are still planned and traced, but no
 * keys are pressed. The cameraYaw and cameraPitch hooks blend between the yaw and pitch saved
 * before a tick and those set during it.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.render.navigation.TerrainScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1316;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public final class PlayerNavigation {
    /**
     * Horizontal radius that reached uses for intermediate waypoints; the final waypoint of a
     * route that ends at the destination uses 0.65 instead.
     */
    private static final double ARRIVAL_RADIUS = 0.4;
    /**
     * extendRoute only starts a continuation search once the remaining confirmed path from the
     * mover is at most this many blocks.
     */
    private static final double PLANNING_HORIZON = 224.0;

    private static class_638 level;
    private static class_746 player;
    /**
     * The entity whose position and velocity drive the route: the player itself, or the vehicle
     * the player controls.
     */
    private static class_1297 mover;
    private static class_2338 goal;
    /**
     * Immutable waypoint list; next indexes the current target, and extendRoute replaces the list
     * with a stitched copy rather than changing it in place.
     */
    private static List<class_243> route = List.of();
    private static WalkingRoute search;
    /**
     * Second search started from the last waypoint of route, used only while the route stops short
     * of the destination.
     */
    private static WalkingRoute continuation;
    private static FlightNavigation flight;
    private static SwimmingNavigation swim;
    /**
     * Ticks left before swimming may start again after SwimmingNavigation reports BLOCKED.
     */
    private static int swimRetry;
    private static int swimEnterWait;
    /**
     * Edges that WalkingRoute is asked to avoid. They are added by requestDetour and cleared once
     * the mover is 4 blocks from detourOrigin, or when the session ends.
     */
    private static final List<WalkingRoute.Edge> blockedSteps = new ArrayList<>(4);
    private static class_243 destination;
    /**
     * Start of the current leg: the mover's position when the current waypoint was chosen, not the
     * previous waypoint. The leg geometry in passedBy, offSegment and forwardAim depends on it.
     */
    private static class_243 previousStep;
    private static class_243 detourOrigin;
    private static boolean endsAtDestination;
    private static boolean submergedDestination;
    private static int next;
    private static int ticksWithoutProgress;
    private static int replans;
    private static int initialSearchDelay;
    private static int initialChunkWait;
    private static int continuationDelay;
    private static int continuationFailures;
    private static int frontierWait;
    /**
     * Best squared 3D distance to the current waypoint on this leg; each tick must beat it by
     * 0.005 to count as progress.
     */
    private static double bestDistance;
    private static float yawSpeed;
    /**
     * The prior and next yaw and pitch values bracket one tick, so the camera hooks can
     * interpolate between them.
     */
    private static float priorYaw;
    private static float nextYaw;
    private static float priorPitch;
    private static float nextPitch;

    private static boolean automatic;
    private static boolean sprintRequested;
    /**
     * True only while this class switched sprint on, so that sprint the user set is never released
     * by navigation.
     */
    private static boolean sprintOwned;
    private static boolean forward;
    private static boolean jump;
    private static boolean descend;
    private static boolean airborne;
    private static boolean strafeLeft;
    private static boolean strafeRight;
    private static int rocketCooldown;
    private static int hudCooldown;
    private static class_243 previousAirPosition;
    private static double closestAirDistance;
    private static int mountJumpCooldown;

    /**
     * Indices into heldDirections and lastPress, also used as bit positions in the mask that tick
     * builds from held directions.
     */
    public static final int FORWARD_KEY = 0;
    public static final int LEFT_KEY = 1;
    public static final int BACK_KEY = 2;
    public static final int RIGHT_KEY = 3;
    private static final boolean[] heldDirections = new boolean[4];
    /**
     * System.nanoTime of the last press for each direction; 0 means no press has been seen since
     * the last reset.
     */
    private static final long[] lastPress = new long[4];
    private static int heldTicks;
    private static String lastEndReason = "";
    private static String lastControlReleaseReason = "NONE";
    private static int continuationStitches;
    private static boolean waitingForChunks;

    public static String lastEndReason() {
        return lastEndReason;
    }

    public record Diagnostics(
            String endReason,
            String lastReleaseReason,
            double remainingConfirmed,
            boolean continuationActive,
            int continuationStitches,
            boolean waitingForChunks,
            int routeSteps,
            int nextStep,
            boolean endsAtDestination
    ) {}

    /**
     * remainingConfirmed is 0 when there is no session or no route yet.
     */
    public static Diagnostics diagnostics() {
        double ahead = mover == null || route.isEmpty()
                ? 0.0 : remainingConfirmedDistance(mover.method_19538());
        return new Diagnostics(lastEndReason, lastControlReleaseReason, ahead,
                continuation != null, continuationStitches, waitingForChunks,
                route.size(), next, endsAtDestination);
    }

    public static boolean start(class_2338 target) {
        return start(target, true);
    }

    /**
     * Returns false and leaves no session when the player or level is missing, the player fails
     * the method_5805 or method_7325 checks, or the target box lies outside the world border. When
     * autopilot is false the player walks the route and the class only plans and traces it.
     */
    public static boolean start(class_2338 target, boolean autopilot) {
        class_310 minecraft = class_310.method_1551();
        // The running state is read before cancel, because cancel clears sprintRequested.
        boolean runningFlag = minecraft.field_1724 != null
                && (minecraft.field_1724.method_5624()
                || minecraft.field_1690.field_1867.method_1434());
        cancel();
        if (minecraft.field_1724 == null || minecraft.field_1687 == null || !minecraft.field_1724.method_5805()
                || minecraft.field_1724.method_7325()
                || !NavigationPlatform.withinBorder(minecraft.field_1687, new class_238(target))) {
            return false;
        }
        class_1297 vehicle = minecraft.field_1724.method_5854();
        // A vehicle whose controlling passenger is not the player refuses an autopilot session; a
        // manual session falls back to tracking the player.
        if (vehicle != null && vehicle.method_5642() != minecraft.field_1724) {
            if (autopilot) return false;
            vehicle = null;
        }
        level = minecraft.field_1687;
        player = minecraft.field_1724;
        mover = vehicle == null ? minecraft.field_1724 : vehicle;
        automatic = autopilot;
        sprintRequested = runningFlag;
        goal = target.method_10062();
        lastEndReason = "ACTIVE";
        destination = class_243.method_24955(goal);
        // Both yaw ends start equal, so the camera hooks add no offset before the first steer.
        priorYaw = nextYaw = minecraft.field_1724.method_36454();
        priorPitch = nextPitch = minecraft.field_1724.method_36455();
        NavigationTrace.start(level, mover, destination);
        TerrainScan.start(level, minecraft.field_1724.method_19538(), minecraft.field_1724.method_36454());
        return true;
    }

    /**
     * TerrainScan keeps ticking without a session whenever no screen is open. The rest of the
     * method runs only while a goal exists and then tries, in order: the session validity checks,
     * screen and manual-input handling, flight, swimming, and then walking-route planning and
     * following.
     */
    public static void tick(boolean screenOpen) {
        if (!screenOpen) TerrainScan.tick(class_310.method_1551().field_1687);
        if (goal == null) return;
        class_310 minecraft = class_310.method_1551();
        // The session ends when the level or player changes, or the player or mover fails
        // method_5805. For a player on foot, an automatic session also ends when method_5765 is
        // set. For a vehicle, it ends when the player leaves it or stops controlling it.
        if (minecraft.field_1687 != level || minecraft.field_1724 != player || !player.method_5805()
                || player.method_7325() || !mover.method_5805()
                || (mover == player
                ? (automatic && player.method_5765())
                : player.method_5854() != mover || mover.method_5642() != player)) {
            cancel();
            return;
        }
        // While a screen is open, an automatic session stays alive but releases its keys, forgets
        // manual presses and resyncs the camera yaw, so nothing moves behind the screen.
        if (screenOpen && automatic) {
            heldTicks = 0;
            Arrays.fill(heldDirections, false);
            Arrays.fill(lastPress, 0L);
            releaseControls(minecraft, "SCREEN_OPEN");
            priorYaw = nextYaw = player.method_36454();
            priorPitch = nextPitch = player.method_36455();
            yawSpeed = 0.0F;
            return;
        }
        if (automatic) {
            // Builds a mask of manually held directions; for example, forward plus right sets bits
            // 0 and 3, giving 9.
            int pressed = 0;
            for (int direction = 0; direction < heldDirections.length; direction++) {
                if (heldDirections[direction]) pressed |= 1 << direction;
            }
            heldTicks = pressed == 0 ? 0 : heldTicks + 1;
            // After 12 consecutive ticks of manual holding, the session is cancelled. Cancelling
            // releases every key, so the keys the user still holds are pressed again to keep their
            // movement going.
            if (heldTicks >= 12) {
                cancel();
                if ((pressed & (1 << LEFT_KEY)) != 0) minecraft.field_1690.field_1913.method_23481(true);
                if ((pressed & (1 << BACK_KEY)) != 0) minecraft.field_1690.field_1881.method_23481(true);
                if ((pressed & (1 << RIGHT_KEY)) != 0) minecraft.field_1690.field_1849.method_23481(true);
                if ((pressed & (1 << FORWARD_KEY)) != 0) minecraft.field_1690.field_1894.method_23481(true);
                return;
            }
        }
        // Both yaw ends resync to the player's real orientation every tick, so any steer call this
        // tick interpolates from where the player actually faces.
        priorYaw = nextYaw = player.method_36454();
        priorPitch = nextPitch = player.method_36455();
        class_243 position = mover.method_19538();
        // 16.0 is a squared distance, meaning 4 blocks from where the detours began; past it, the
        // replan budget and blocked edges reset.
        if (detourOrigin != null && position.method_1025(detourOrigin) >= 16.0) {
            detourOrigin = null;
            replans = 0;
            blockedSteps.clear();
        }
        // Post-decrement with reset to 9 updates the HUD distance once every 10 ticks;
        // updateDestination sets the cooldown to 0 to force an update on the next tick.
        if (hudCooldown-- <= 0 && !screenOpen) {
            NavigationPlatform.distance(minecraft, automatic, NavigationTrace.remainingBlocks(position));
            hudCooldown = 9;
        }
        // Flight mode applies only when the player itself is the mover and either method_6128 or
        // ability field_7479 is set.
        if (mover == player && (player.method_6128() || player.method_31549().field_7479)) {
            // On entering flight, any swim or walking plan is dropped and the raw goal becomes the
            // destination.
            if (!airborne) {
                swim = null;
                resetPlan(minecraft);
                updateDestination(class_243.method_24955(goal));
                airborne = true;
                previousAirPosition = position;
                closestAirDistance = position.method_1022(destination);
                flight = new FlightNavigation(position);
            }
            if (FlightNavigation.reached(previousAirPosition, position, destination)) {
                finish();
                return;
            }
            previousAirPosition = position;
            double remaining = position.method_1022(destination);
            // Progress means getting 0.2 blocks closer than the best distance so far; after 100
            // ticks without it, only an automatic session fails.
            if (remaining < closestAirDistance - 0.2) {
                closestAirDistance = remaining;
                ticksWithoutProgress = 0;
            } else if (automatic && ++ticksWithoutProgress > 100) {
                fail();
                return;
            }
            // FlightNavigation owns the rocket cooldown and returns its new value each tick.
            rocketCooldown = flight.tick(minecraft, level, player, destination, automatic, rocketCooldown);
            return;
        }
        boolean swimming = mover.method_5799();
        boolean grounded = NavigationPlatform.onGround(mover) || swimming;
        // Leaving flight discards the plan, so walking replans from the landing spot.
        if (airborne) {
            flight = null;
            resetPlan(minecraft);
            airborne = false;
        }
        // Only a player on foot can target a submerged block; when that status flips, the swim
        // state and plan are rebuilt.
        boolean submergedTarget = mover == player && SwimmingNavigation.submerged(level, goal);
        if (submergedTarget != submergedDestination) {
            submergedDestination = submergedTarget;
            swim = null;
            swimEnterWait = 0;
            swimRetry = 0;
            resetPlan(minecraft);
        }
        if (swimRetry > 0) --swimRetry;
        // Swimming starts only in water with a submerged target and no pending retry, and when
        // water is found 0.02 above the feet. Once it has started, it continues while swim exists.
        if (swimming && submergedTarget
                && (swim != null
                || (swimRetry == 0 && SwimmingNavigation.waterAt(level, position.method_1031(0.0, 0.02, 0.0))))) {
            if (swim == null) {
                resetPlan(minecraft);
                swim = new SwimmingNavigation();
                updateDestination(class_243.method_24955(goal));
            }
            swimEnterWait = 0;
            SwimmingNavigation.Result result = swim.tick(level, mover, destination, automatic);
            switch (result.state()) {
                case ARRIVED -> {
                    finish();
                    return;
                }
                case BLOCKED -> {
                    swim = null;
                    // A blocked swim waits 80 ticks and falls through to the walking logic on this
                    // same tick.
                    swimRetry = 80;
                    resetPlan(minecraft);
                }
                case PLANNING -> {
                    // While the swim path is planning, fly with all flags false lifts the forward,
                    // jump and sneak keys.
                    if (automatic) fly(minecraft, false, false, false);
                    return;
                }
                case MOVING -> {
                    if (automatic) steerSwim(minecraft, position, result.step());
                    return;
                }
            }
        } else if (swim != null) {
            swim = null;
            resetPlan(minecraft);
        }
        // On land the pitch is eased back toward level, at most 8 degrees per tick.
        if (automatic) steerPitch(0.0F);
        // A new search starts only on ground or in water, after any initialSearchDelay has run
        // out.
        if (search == null) {
            if (!grounded) return;
            if (initialSearchDelay > 0) {
                --initialSearchDelay;
                return;
            }
            // When method_5777 reports the field_15517 fluid tag for an automatic player, it holds
            // jump and waits instead of planning.
            if (automatic && mover == player && player.method_5777(class_3486.field_15517)) {
                jump = true;
                minecraft.field_1690.field_1903.method_23481(true);
                return;
            }
            // Union of the mover and player boxes, inflated by 0.002 and shifted so its
            // coordinates are relative to the mover's feet, which is the form WalkingRoute
            // receives.
            class_238 footprint = mover.method_5829().method_991(player.method_5829())
                    .method_1011(0.002).method_989(-position.field_1352, -position.field_1351, -position.field_1350);
            // A submerged target is walked to via its surface point, and swimming takes over from
            // there.
            class_243 walkGoal = submergedTarget
                    ? SwimmingNavigation.surface(level, goal)
                    : class_243.method_24955(goal);
            search = new WalkingRoute(level, mover, footprint, position, walkGoal, blockedSteps);
            updateDestination(submergedTarget ? class_243.method_24955(goal) : search.destination());
            releaseControls(minecraft, waitingForChunks
                    ? "INITIAL_UNLOADED_CHUNK" : "INITIAL_SEARCH");
        }
        // An empty route means the search is still running; advance returns null until it has a
        // result.
        if (route.isEmpty()) {
            WalkingRoute.Plan plan = search.advance(false, false);
            if (plan == null) return;
            route = plan.steps();
            // An empty finished plan either arrives (finish, or enter water for a submerged
            // target), waits for chunks (retry after 2 ticks, fail after more than 100 waits), or
            // fails outright.
            if (route.isEmpty()) {
                if (plan.arrives()) {
                    if (submergedTarget) enterWater(minecraft, swimming);
                    else finish();
                } else if (plan.waitingForChunks()) {
                    waitingForChunks = true;
                    search = null;
                    initialSearchDelay = 2;
                    releaseControls(minecraft, "INITIAL_UNLOADED_CHUNK");
                    if (++initialChunkWait > 100) fail();
                } else {
                    fail();
                }
                return;
            }
            waitingForChunks = false;
            initialChunkWait = 0;
            endsAtDestination = plan.arrives();
            // For a land target, the last waypoint becomes the destination shown by the trace and
            // HUD.
            if (endsAtDestination && !submergedTarget) {
                updateDestination(route.get(route.size() - 1));
            }
            // The first leg starts at the mover's current position.
            previousStep = position;
            next = 0;
            bestDistance = Double.POSITIVE_INFINITY;
        }
        // May stitch a continuation onto the route and reset next to 0, so step lookups come after
        // this call.
        extendRoute();
        if (!grounded) {
            // The trace start height is clamped between the leg's end heights, so a jump arc does
            // not bend the drawn path.
            class_243 traceStart = new class_243(position.field_1352, class_3532.method_15350(
                    position.field_1351, Math.min(previousStep.field_1351, route.get(next).field_1351),
                    Math.max(previousStep.field_1351, route.get(next).field_1351)), position.field_1350);
            NavigationTrace.route(traceStart, previousStep, route, next);
            if (automatic) {
                // Strafing is dropped in the air; only forward and jump are steered until landing.
                if (strafeLeft) minecraft.field_1690.field_1913.method_23481(false);
                if (strafeRight) minecraft.field_1690.field_1849.method_23481(false);
                strafeLeft = strafeRight = false;
                class_243 landing = route.get(next);
                boolean exitingWater = !mover.method_5799()
                        && SwimmingNavigation.waterAt(level, position.method_1031(0.0, -0.35, 0.0));
                // Stop on landing if this is the final waypoint of a route that reaches the
                // destination, or if the following leg turns sharply.
                boolean stopOnLanding = next + 1 == route.size() && endsAtDestination
                        || (next + 1 < route.size() && sharpTurn(previousStep, landing, route.get(next + 1)));
                // Once the mover is at landing height and past the landing point, jump, forward
                // and owned sprint are released to avoid overshooting.
                if (stopOnLanding && position.field_1351 >= landing.field_1351 - 0.05
                        && passedWaypoint(position, landing)) {
                    yawSpeed = 0.0F;
                    jump = false;
                    minecraft.field_1690.field_1903.method_23481(false);
                    forward = false;
                    minecraft.field_1690.field_1894.method_23481(false);
                    if (sprintOwned) NavigationPlatform.routeSprint(minecraft, false);
                    sprintOwned = false;
                } else if (!exitingWater && (forward || !(landing.field_1351 > position.field_1351 - 0.35)
                        || !(WalkingRoute.horizontal(position, landing) > 0.25))) {
                    yawSpeed = 0.0F;
                    jump = false;
                    minecraft.field_1690.field_1903.method_23481(false);
                } else {
                    // Otherwise it turns toward the landing and holds forward only while the
                    // heading error is under 40 degrees.
                    float delta = WalkingRoute.horizontal(position, landing) > 0.05
                            ? steer(heading(position, landing)) : 0.0F;
                    forward = Math.abs(delta) < 40.0F;
                    minecraft.field_1690.field_1894.method_23481(forward);
                    // When leaving water toward a landing more than 0.05 higher while
                    // mover.field_5976 is set, jump is held, except for a player with ability
                    // field_7478.
                    boolean boostVault = exitingWater && landing.field_1351 > position.field_1351 + 0.05
                            && mover.field_5976
                            && (mover != player || !player.method_31549().field_7478);
                    jump = boostVault;
                    minecraft.field_1690.field_1903.method_23481(boostVault);
                }
            }
            return;
        }
        // Footing is refreshed before the standing, flat and traversable checks below read it.
        search.refreshFooting();
        // Skips every waypoint that canAdvance allows in a single tick.
        while (next + 1 < route.size() && canAdvance(position)) {
            advanceStep(position, next + 1);
        }
        // Shortcut: checking from up to 4 waypoints ahead back toward next, the first one within
        // 3.6 blocks whose straight line is flat becomes the target.
        for (int candidate = Math.min(next + 4, route.size() - 1); candidate > next; candidate--) {
            if (WalkingRoute.horizontal(position, route.get(candidate)) > 3.6
                    || !search.flat(position, route.get(candidate))) continue;
            advanceStep(position, candidate);
            break;
        }
        class_243 step = route.get(next);
        boolean last = next + 1 == route.size();
        boolean crossed = passedWaypoint(position, step);
        boolean nearLeg = !offSegment(position, step, 0.7);
        boolean atHeight = Math.abs(position.field_1351 - step.field_1351) < heightTolerance();
        // The final waypoint counts as reached within 0.65 (destination route) or 0.4
        // horizontally, or once it is passed at the right height while the mover is near the leg.
        if (last && (reached(step, endsAtDestination ? 0.65 : ARRIVAL_RADIUS)
                || (crossed && atHeight && nearLeg))) {
            if (endsAtDestination && submergedTarget) enterWater(minecraft, swimming);
            else if (endsAtDestination) finish();
            else {
                // A route ending short of the goal waits here for a continuation. It fails after
                // 100 waiting ticks only when it is not waiting for chunks, no continuation is
                // running and at least two have failed.
                releaseControls(minecraft, waitingForChunks
                        ? "FRONTIER_UNLOADED_CHUNK" : "FRONTIER_WAITING_CONTINUATION");
                if (!waitingForChunks && ++frontierWait > 100
                        && continuation == null && continuationFailures >= 2) {
                    fail();
                }
            }
            return;
        }
        // When the current waypoint lost its footing or was passed, it tries to rejoin one of the
        // next 8 waypoints that is within 6 blocks and traversable; otherwise it asks for a
        // detour.
        if (!search.standing(step)
                || (crossed && (atHeight || !nearLeg || passedBy(position, step, 0.25)))) {
            boolean rejoined = false;
            for (int candidate = next + 1; candidate < route.size() && candidate <= next + 8; candidate++) {
                class_243 point = route.get(candidate);
                if (WalkingRoute.horizontal(position, point) > 6.0
                        || !search.traversable(position, point)) continue;
                advanceStep(position, candidate);
                rejoined = true;
                break;
            }
            if (!rejoined) {
                requestDetour(minecraft, step);
                return;
            }
            // The leg-derived values are recomputed because next and previousStep have changed.
            step = route.get(next);
            last = next + 1 == route.size();
            crossed = passedWaypoint(position, step);
            nearLeg = !offSegment(position, step, 0.7);
            atHeight = Math.abs(position.field_1351 - step.field_1351) < heightTolerance();
        }
        // In manual mode only coherence is checked: the player must stay within 1.25 of the leg
        // with a traversable line, or the plan is rebuilt from scratch.
        if (!automatic) {
            boolean coherent = !offSegment(position, step, 1.25)
                    && search.traversable(position, step);
            if (!coherent) resetPlan(minecraft);
            else NavigationTrace.route(position, previousStep, route, next);
            return;
        }
        double x = step.field_1352 - position.field_1352;
        double z = step.field_1350 - position.field_1350;
        double distanceSquared = x * x + z * z;
        double height = step.field_1351 - position.field_1351;
        if (offSegment(position, step, 0.7) && !search.traversable(position, step)) {
            requestDetour(minecraft, step);
            return;
        }
        // On a level leg more than 0.5 away, it probes a point 1.25 blocks ahead. For example,
        // with distanceSquared 4 the distance is 2, the fraction is 0.625 and the probe lands 1.25
        // along.
        if (Math.abs(height) <= 0.002 && distanceSquared > 0.25 && !search.flat(position,
                position.method_35590(step, Math.min(1.0, 1.25 / Math.sqrt(distanceSquared))))) {
            requestDetour(minecraft, step);
            return;
        }
        NavigationTrace.route(position, previousStep, route, next);
        // Squared 3D distance; 38 ticks without a 0.005 improvement triggers a detour.
        double remaining = distanceSquared + height * height;
        if (remaining < bestDistance - 0.005) {
            bestDistance = remaining;
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > 38) {
            requestDetour(minecraft, step);
            return;
        }
        // lookAhead returns step itself when no corner point applies, and the identity test then
        // selects the along-leg aim.
        class_243 corner = lookAhead(position, step);
        class_243 aim = corner == step ? forwardAim(position, step) : corner;
        float delta = WalkingRoute.horizontal(position, aim) > 0.01
                ? steer(heading(position, aim)) : 0.0F;
        // Velocity projected onto the direction to the waypoint; the 0.001 floor avoids dividing
        // by zero on top of it.
        double approachSpeed = (x * mover.method_18798().field_1352 + z * mover.method_18798().field_1350)
                / Math.max(0.001, Math.sqrt(distanceSquared));
        // Coasting releases forward when current speed would carry the mover inside the arrival
        // radius within a tick; for example, distance 0.6 at speed 0.25 gives 0.6 < 0.65.
        boolean coast = last && endsAtDestination
                && Math.abs(height) < 0.25
                && approachSpeed > 0.0
                && Math.sqrt(distanceSquared) < ARRIVAL_RADIUS + approachSpeed;
        double speed = Math.sqrt(mover.method_18798().method_37268());
        // Brakes before a sharp corner once within 0.32 plus three ticks of travel; for example,
        // speed 0.2 gives 0.92 blocks.
        boolean braking = !last && corner == step && atHeight && speed > 0.1
                && WalkingRoute.horizontal(position, step) < 0.32 + speed * 3.0
                && sharpTurn(previousStep, step, route.get(next + 1));
        forward = Math.abs(delta) < 22.0F && !coast && !braking;
        strafeRight = false;
        strafeLeft = false;
        // For a heading error of 22 to 112.5 degrees it strafes toward the target, diagonally with
        // forward below 67.5 degrees, but only if a probe 0.45 blocks that way is flat.
        if (!swimming && !coast && atHeight
                && Math.abs(delta) >= 22.0F && Math.abs(delta) < 112.5F) {
            boolean moveForward = Math.abs(delta) < 67.5F;
            boolean moveLeft = delta < 0.0F;
            double yaw = Math.toRadians(player.method_36454());
            // World direction of the chosen key combination, derived from the yaw; the probe
            // scales it to 0.45 blocks.
            double dx = (moveForward ? -Math.sin(yaw) : 0.0)
                    + (moveLeft ? Math.cos(yaw) : -Math.cos(yaw));
            double dz = (moveForward ? Math.cos(yaw) : 0.0)
                    + (moveLeft ? Math.sin(yaw) : -Math.sin(yaw));
            double length = Math.hypot(dx, dz);
            class_243 probe = position.method_1031(dx * 0.45 / length, 0.0, dz * 0.45 / length);
            if (search.flat(position, probe)) {
                forward = moveForward;
                strafeLeft = moveLeft;
                strafeRight = !moveLeft;
            }
        }
        boolean climbAhead = mover.field_5976 && search.climbAhead(position, step);
        // In water, jump is always held. On land, jump only while moving forward, aligned within
        // 16 degrees, near the leg or facing a climb, not past the waypoint, and when jumpForStep
        // agrees.
        jump = swimming || (forward && Math.abs(delta) < 16.0F && (nearLeg || climbAhead)
                && !crossed && jumpForStep(position, step, height, climbAhead));
        minecraft.field_1690.field_1894.method_23481(forward);
        minecraft.field_1690.field_1913.method_23481(strafeLeft);
        minecraft.field_1690.field_1849.method_23481(strafeRight);
        // Sprint requires a request, the player as mover and forward held, plus ability field_7478
        // or method_7344().method_7586() above 6, and neither method_6115 nor method_5715 set.
        boolean sprint = sprintRequested && mover == player && forward
                && (player.method_31549().field_7478
                || player.method_7344().method_7586() > 6)
                && !player.method_6115() && !player.method_5715();
        // Sprint is only touched when wanted or when this class set it before, which releases its
        // own sprint without overriding the user's.
        if (sprint || sprintOwned) NavigationPlatform.routeSprint(minecraft, sprint);
        sprintOwned = sprint;
        // With ability field_7478 on land, method_6043 is called directly and the jump key is left
        // up.
        boolean creativeGroundJump = jump && !swimming && mover == player
                && player.method_31549().field_7478;
        minecraft.field_1690.field_1903.method_23481(jump && !creativeGroundJump);
        if (creativeGroundJump) player.method_6043();
    }

    /**
     * Straight-line length from position through route[next] to the last waypoint; for example, 3
     * blocks to the next waypoint plus 4 more to the end gives 7.
     */
    private static double remainingConfirmedDistance(class_243 position) {
        double ahead = 0.0;
        class_243 from = position;
        for (int index = next; index < route.size(); index++) {
            class_243 to = route.get(index);
            ahead += from.method_1022(to);
            from = to;
        }
        return ahead;
    }

    /**
     * Runs only for routes that stop short of the destination. It starts a continuation from the
     * last waypoint when within the horizon, advances it (urgently below 14 blocks left), and on
     * success stitches it on after the remaining waypoints.
     */
    private static void extendRoute() {
        if (endsAtDestination || route.isEmpty()) return;
        class_243 end = route.get(route.size() - 1);
        double ahead = remainingConfirmedDistance(mover.method_19538());
        if (continuation == null) {
            // The delay only counts down while within the horizon, because the decrement is
            // skipped by short-circuit otherwise.
            if (ahead > PLANNING_HORIZON || continuationDelay-- > 0) return;
            continuation = search.continueFrom(end, blockedSteps);
        }
        boolean urgent = ahead < 14.0;
        WalkingRoute.Plan plan = continuation.advance(true, urgent);
        if (plan == null) return;
        // The displayed destination follows the continuation's arrival point, or its own
        // destination; submerged targets keep the goal.
        if (!submergedDestination && (!plan.steps().isEmpty() || plan.arrives())) {
            List<class_243> approach = plan.steps();
            updateDestination(plan.arrives() && !approach.isEmpty()
                    ? approach.get(approach.size() - 1) : continuation.destination());
        }
        continuation = null;
        // An empty result keeps the current route: chunk waits retry after 2 ticks, and other
        // failures after 4 ticks, each counted in continuationFailures.
        if (plan.steps().isEmpty()) {
            endsAtDestination = plan.arrives();
            waitingForChunks = plan.waitingForChunks();
            if (waitingForChunks) {
                continuationDelay = 2;
            } else {
                continuationDelay = 4;
                ++continuationFailures;
            }
            return;
        }
        waitingForChunks = false;
        List<class_243> incoming = plan.steps();
        // The first incoming point is dropped when it coincides with the old end, that is, within
        // 0.01 blocks (squared 0.0001).
        int startIndex = !incoming.isEmpty() && incoming.get(0).method_1025(end) < 0.0001 ? 1 : 0;
        ArrayList<class_243> joined = new ArrayList<>(route.size() - next + incoming.size() - startIndex);
        joined.addAll(route.subList(next, route.size()));
        for (int index = startIndex; index < incoming.size(); index++) joined.add(incoming.get(index));
        // The joined list begins at the old next waypoint, so next resets to 0; previousStep is
        // kept, so the current leg stays the same.
        route = List.copyOf(joined);
        next = 0;
        frontierWait = 0;
        continuationFailures = 0;
        ++continuationStitches;
        endsAtDestination = plan.arrives();
    }

    /**
     * Equal points are ignored, so the trace and HUD are only refreshed on a real change.
     */
    private static void updateDestination(class_243 point) {
        if (point.equals(destination)) return;
        destination = point;
        NavigationTrace.updateDestination(point);
        hudCooldown = 0;
    }

    /**
     * Projects the mover onto the leg from previousStep and aims 1.25 blocks beyond that
     * projection, never behind the leg start. For example, 2 blocks along gives an aim 3.25 along.
     * A leg under 0.01 long returns step.
     */
    private static class_243 forwardAim(class_243 position, class_243 step) {
        double dx = step.field_1352 - previousStep.field_1352;
        double dz = step.field_1350 - previousStep.field_1350;
        double length = Math.hypot(dx, dz);
        if (length < 0.01) return step;
        dx /= length;
        dz /= length;
        double along = (position.field_1352 - previousStep.field_1352) * dx
                + (position.field_1350 - previousStep.field_1350) * dz;
        double look = Math.max(0.0, along) + 1.25;
        return previousStep.method_1031(dx * look, 0.0, dz * look);
    }

    /**
     * Within 1.2 of the waypoint, it aims 0.65 into the following leg (or at its end if shorter)
     * when the line there is flat; otherwise it returns step itself.
     */
    private static class_243 lookAhead(class_243 position, class_243 step) {
        if (next + 1 >= route.size() || WalkingRoute.horizontal(position, step) > 1.2) return step;
        class_243 following = route.get(next + 1);
        double length = WalkingRoute.horizontal(step, following);
        if (length <= 0.01) return step;
        class_243 look = step.method_35590(following, Math.min(1.0, 0.65 / length));
        return search.flat(position, look) ? look : step;
    }

    /**
     * Advances only at the waypoint's height when it is reached or passed within 0.7 of the leg,
     * and the next waypoint is traversable. A level target farther than 1.4 is checked only up to
     * 1.4 blocks; for example, 5 blocks away gives a fraction of 0.28.
     */
    private static boolean canAdvance(class_243 position) {
        class_243 step = route.get(next);
        class_243 following = route.get(next + 1);
        if (Math.abs(position.field_1351 - step.field_1351) >= heightTolerance()) return false;
        double distance = WalkingRoute.horizontal(step, following);
        if (distance > 1.4 && Math.abs(following.field_1351 - step.field_1351) <= 0.002) {
            following = step.method_35590(following, 1.4 / distance);
        }
        return (reached(step, ARRIVAL_RADIUS)
                || (passedWaypoint(position, step) && !offSegment(position, step, 0.7)))
                && search.traversable(position, following);
    }

    /**
     * True when the turn's cosine is below 0.65, meaning more than about 49 degrees; legs of
     * near-zero length never count as sharp.
     */
    private static boolean sharpTurn(class_243 from, class_243 corner, class_243 to) {
        double incomingX = corner.field_1352 - from.field_1352;
        double incomingZ = corner.field_1350 - from.field_1350;
        double outgoingX = to.field_1352 - corner.field_1352;
        double outgoingZ = to.field_1350 - corner.field_1350;
        double scale = Math.hypot(incomingX, incomingZ) * Math.hypot(outgoingX, outgoingZ);
        return scale > 0.001
                && incomingX * outgoingX + incomingZ * outgoingZ < scale * 0.65;
    }

    private static boolean passedWaypoint(class_243 position, class_243 step) {
        return passedBy(position, step, 0.0);
    }

    /**
     * Positive when the mover lies past the plane through step perpendicular to the leg from
     * previousStep, by more than margin blocks horizontally.
     */
    private static boolean passedBy(class_243 position, class_243 step, double margin) {
        class_243 direction = step.method_1020(previousStep);
        return (position.field_1352 - step.field_1352) * direction.field_1352
                + (position.field_1350 - step.field_1350) * direction.field_1350
                > margin * Math.hypot(direction.field_1352, direction.field_1350);
    }

    /**
     * Horizontal distance from the mover to the nearest point of the leg segment, compared with
     * tolerance; a leg shorter than 0.01 never counts as off.
     */
    private static boolean offSegment(class_243 position, class_243 end, double tolerance) {
        class_243 start = previousStep;
        double dx = end.field_1352 - start.field_1352;
        double dz = end.field_1350 - start.field_1350;
        double length = dx * dx + dz * dz;
        if (length < 1.0E-4) return false;
        double t = class_3532.method_15350(((position.field_1352 - start.field_1352) * dx
                + (position.field_1350 - start.field_1350) * dz) / length, 0.0, 1.0);
        return Math.hypot(position.field_1352 - (start.field_1352 + dx * t),
                position.field_1350 - (start.field_1350 + dz * t)) > tolerance;
    }

    /**
     * Yaw in degrees from atan2(-dx, dz); a target toward +z gives 0 and one toward -x gives 90.
     */
    static float heading(class_243 from, class_243 to) {
        return (float) Math.toDegrees(Math.atan2(from.field_1352 - to.field_1352, to.field_1350 - from.field_1350));
    }

    /**
     * Sets and presses forward, jump and sneak together; passing all false releases the three.
     */
    static void fly(class_310 minecraft, boolean advance, boolean ascend, boolean lower) {
        forward = advance;
        jump = ascend;
        descend = lower;
        minecraft.field_1690.field_1894.method_23481(forward);
        minecraft.field_1690.field_1903.method_23481(jump);
        minecraft.field_1690.field_1832.method_23481(descend);
    }

    /**
     * Turns the yaw when more than 0.08 away horizontally and pitches toward the slope, clamped to
     * ±80. Vertical keys use the height minus 1.5 times the vertical velocity; for example, 0.5 up
     * while rising at 0.2 gives 0.2, so no ascend.
     */
    private static void steerSwim(class_310 minecraft, class_243 from, class_243 to) {
        double horizontal = WalkingRoute.horizontal(from, to);
        double height = to.field_1351 - from.field_1351;
        float delta = horizontal > 0.08 ? steer(heading(from, to)) : 0.0F;
        steerPitch((float) class_3532.method_15350(
                -Math.toDegrees(Math.atan2(height, Math.max(0.08, horizontal))), -80.0, 80.0));
        double vertical = height - mover.method_18798().field_1351 * 1.5;
        fly(minecraft, horizontal > 0.2 && Math.abs(delta) < 22.0F,
                vertical > 0.2, vertical < -0.2);
        boolean sprint = forward && sprintRequested && !descend
                && (player.method_31549().field_7478
                || player.method_7344().method_7586() > 6);
        if (sprint || sprintOwned) NavigationPlatform.routeSprint(minecraft, sprint);
        sprintOwned = sprint;
    }

    /**
     * For automatic sessions only, it fails when not in water or after 60 waiting ticks, and
     * otherwise holds descend unless a swim retry is pending.
     */
    private static void enterWater(class_310 minecraft, boolean swimming) {
        if (!automatic) return;
        if (!swimming || swimEnterWait++ >= 60) {
            fail();
            return;
        }
        if (swimRetry == 0) fly(minecraft, false, false, true);
        else releaseControls(minecraft);
    }

    /**
     * Rate-limited turn: the target turn rate is sqrt(8·|error|) capped at 20, with a change of at
     * most 3.8 per tick, and it snaps onto the target when close or about to overshoot. Returns
     * the error left after this tick's turn. For example, error 50 from rest turns 3.8 and returns
     * 46.2.
     */
    static float steer(float targetYaw) {
        float current = player.method_36454();
        float delta = class_3532.method_15393(targetYaw - current);
        float desiredSpeed = Math.copySign(
                Math.min(20.0F, (float) Math.sqrt(8.0F * Math.abs(delta))), delta);
        yawSpeed += class_3532.method_15363(desiredSpeed - yawSpeed, -3.8F, 3.8F);
        if (Math.abs(delta) < 0.25F
                || (Math.signum(delta) == Math.signum(yawSpeed)
                && Math.abs(yawSpeed) > Math.abs(delta))) {
            yawSpeed = delta;
        }
        float yaw = current + yawSpeed;
        player.method_36456(yaw);
        player.method_5847(yaw);
        nextYaw = yaw;
        return delta - yawSpeed;
    }

    /**
     * Moves pitch at most 8 degrees toward the target and records it for camera interpolation.
     */
    static void steerPitch(float targetPitch) {
        float pitch = player.method_36455();
        nextPitch = pitch + class_3532.method_15363(targetPitch - pitch, -8.0F, 8.0F);
        player.method_36457(nextPitch);
    }

    /**
     * Only the navigated player in an automatic session gets the interpolated yaw; the partial
     * tick is clamped to [0, 1].
     */
    public static float cameraYaw(class_1297 entity, float partialTick, float vanillaYaw) {
        return active() && entity == player
                ? class_3532.method_16439(class_3532.method_15363(partialTick, 0.0F, 1.0F), priorYaw, nextYaw)
                : vanillaYaw;
    }

    public static float cameraPitch(class_1297 entity, float partialTick, float vanillaPitch) {
        return active() && entity == player
                ? class_3532.method_16439(class_3532.method_15363(partialTick, 0.0F, 1.0F), priorPitch, nextPitch)
                : vanillaPitch;
    }

    /**
     * Starts a new leg from the current position and resets progress tracking for it.
     */
    private static void advanceStep(class_243 position, int index) {
        previousStep = position;
        next = index;
        frontierWait = 0;
        bestDistance = Double.POSITIVE_INFINITY;
        ticksWithoutProgress = 0;
    }

    /**
     * After more than 8 replans since the last 4-block move, it fails. Otherwise it records a
     * blocked edge from the feet to a point at most 1.25 toward the waypoint, then replans with
     * the trace kept.
     */
    private static void requestDetour(class_310 minecraft, class_243 step) {
        if (++replans > 8) {
            fail();
            return;
        }
        class_243 feet = mover.method_19538();
        if (detourOrigin == null) detourOrigin = feet;
        double distance = feet.method_1022(step);
        class_243 blocked = distance <= 1.25 ? step : feet.method_35590(step, 1.25 / distance);
        blockedSteps.add(new WalkingRoute.Edge(feet, blocked));
        resetPlan(minecraft, false, "DETOUR_REPLAN");
    }

    private static void resetPlan(class_310 minecraft) {
        resetPlan(minecraft, true, "RESET_PLAN");
    }

    /**
     * Clears planning state but keeps the goal, blocked edges, replans, and the swim and flight
     * objects.
     */
    private static void resetPlan(class_310 minecraft, boolean clearTrace, String reason) {
        releaseControls(minecraft, reason);
        continuation = null;
        search = null;
        route = List.of();
        ticksWithoutProgress = 0;
        next = 0;
        initialChunkWait = 0;
        initialSearchDelay = 0;
        frontierWait = 0;
        continuationFailures = 0;
        continuationDelay = 0;
        waitingForChunks = false;
        if (clearTrace) NavigationTrace.clearRoute();
    }

    /**
     * Ends the session as unreachable and shows the player the unreachable message.
     */
    private static void fail() {
        lastEndReason = "UNREACHABLE";
        finishWithReason("UNREACHABLE");
        playerMessage("xaeroearth.navigation.unreachable");
    }

    /**
     * A jump is needed when the rise exceeds the step height by more than 0.002. Takeoff distance
     * is 0.5 plus the box half-extent projected on the direction, plus 0.28 or 0.16, and at least
     * 1.06. For example, a 0.6-wide box moving straight gives 0.96, so 1.06 is used; moving
     * diagonally gives about 1.29.
     */
    private static boolean jumpForStep(class_243 position, class_243 step, double height, boolean climbAhead) {
        boolean needsJump = height > NavigationPlatform.stepHeight(mover) + 0.002;
        double dx = step.field_1352 - position.field_1352;
        double dz = step.field_1350 - position.field_1350;
        double distance = Math.hypot(dx, dz);
        class_238 bounds = mover.method_5829();
        double reachX = 0.5 + (bounds.field_1320 - bounds.field_1323) * 0.5;
        double reachZ = 0.5 + (bounds.field_1324 - bounds.field_1321) * 0.5;
        double contact = (Math.abs(dx) * reachX + Math.abs(dz) * reachZ) / Math.max(0.001, distance);
        double takeoffDistance = Math.max(1.06, contact + (mover.field_5976 ? 0.28 : 0.16));
        boolean atTakeoff = climbAhead || distance <= takeoffDistance;
        // For a mount with method_6153, jump is released and a 12-tick cooldown starts once
        // method_3151 reaches 0.8; otherwise jump stays held while a rise is needed.
        if (mover instanceof class_1316 mount && mount.method_6153()) {
            if (mountJumpCooldown > 0) {
                --mountJumpCooldown;
                return false;
            }
            if (jump && player.method_3151() >= 0.8F) {
                mountJumpCooldown = 12;
                return false;
            }
            return needsJump && (jump || atTakeoff);
        }
        return needsJump && NavigationPlatform.onGround(mover) && atTakeoff;
    }

    /**
     * Horizontal circle test on the mover's position, plus the height tolerance.
     */
    private static boolean reached(class_243 pos, double radius) {
        double x = pos.field_1352 - mover.method_23317();
        double z = pos.field_1350 - mover.method_23321();
        return x * x + z * z < radius * radius
                && Math.abs(mover.method_23318() - pos.field_1351) < heightTolerance();
    }

    /**
     * Water allows a full block of height difference; otherwise 0.35.
     */
    private static double heightTolerance() {
        return mover.method_5799() ? 1.0 : 0.35;
    }

    /**
     * TerrainScan stops even without a session, since finishWithReason returns early when there is
     * no goal.
     */
    public static void cancel() {
        TerrainScan.stop();
        finishWithReason("CANCELLED");
    }

    private static void finish() {
        finishWithReason("ARRIVED");
    }

    /**
     * Does nothing without a session, so the first end reason sticks. Controls are released while
     * the key flags still show what to lift, and then all session state is cleared.
     */
    private static void finishWithReason(String reason) {
        if (goal == null) return;
        lastEndReason = reason;
        class_310 minecraft = class_310.method_1551();
        releaseControls(minecraft);
        NavigationPlatform.clearDistance(minecraft);
        level = null;
        player = null;
        mover = null;
        goal = null;
        route = List.of();
        continuation = null;
        search = null;
        flight = null;
        swim = null;
        swimEnterWait = 0;
        swimRetry = 0;
        blockedSteps.clear();
        destination = null;
        previousStep = null;
        detourOrigin = null;
        NavigationTrace.stop();
        next = 0;
        ticksWithoutProgress = 0;
        mountJumpCooldown = 0;
        replans = 0;
        initialChunkWait = 0;
        initialSearchDelay = 0;
        frontierWait = 0;
        continuationFailures = 0;
        continuationDelay = 0;
        continuationStitches = 0;
        waitingForChunks = false;
        lastControlReleaseReason = reason;
        yawSpeed = 0.0F;
        submergedDestination = false;
        airborne = false;
        sprintRequested = false;
        automatic = false;
        previousAirPosition = null;
        hudCooldown = 0;
        rocketCooldown = 0;
        heldTicks = 0;
        Arrays.fill(heldDirections, false);
        Arrays.fill(lastPress, 0L);
    }

    /**
     * True only for automatic sessions, which gates the camera hooks, manual-input handling and
     * sprint requests.
     */
    public static boolean active() {
        return goal != null && automatic;
    }

    public static boolean requestSprint() {
        if (!active()) return false;
        sprintRequested = true;
        return true;
    }

    /**
     * Returns true whenever a session existed, including manual sessions.
     */
    public static boolean cancelWithEscape() {
        if (goal == null) return false;
        cancel();
        return true;
    }

    /**
     * A second press of the same direction within 0.4 seconds cancels and returns false. Otherwise
     * it records presses and releases for tick's 12-tick hold check and returns true; without an
     * automatic session it returns false.
     */
    public static boolean manualMovement(int direction, int action) {
        if (!active()) return false;
        if (action == GLFW.GLFW_PRESS) {
            long now = System.nanoTime();
            if (lastPress[direction] != 0 && now - lastPress[direction] <= 400_000_000L) {
                cancel();
                return false;
            }
            lastPress[direction] = now;
            heldDirections[direction] = true;
        } else if (action == GLFW.GLFW_RELEASE) {
            heldDirections[direction] = false;
        }
        return true;
    }

    private static void releaseControls(class_310 minecraft) {
        releaseControls(minecraft, "RELEASE");
    }

    /**
     * Lifts only the keys this class marked as held, and records the reason only when something
     * was actually held.
     */
    private static void releaseControls(class_310 minecraft, String reason) {
        if (forward || strafeLeft || strafeRight || jump || descend || sprintOwned) {
            lastControlReleaseReason = reason;
        }
        if (forward) minecraft.field_1690.field_1894.method_23481(false);
        if (strafeLeft) minecraft.field_1690.field_1913.method_23481(false);
        if (strafeRight) minecraft.field_1690.field_1849.method_23481(false);
        if (jump) minecraft.field_1690.field_1903.method_23481(false);
        if (descend) minecraft.field_1690.field_1832.method_23481(false);
        if (sprintOwned) NavigationPlatform.routeSprint(minecraft, false);
        sprintOwned = false;
        strafeRight = false;
        strafeLeft = false;
        descend = false;
        jump = false;
        forward = false;
    }

    /**
     * Sends a message key to the player through the platform layer.
     */
    public static void playerMessage(String key) {
        NavigationPlatform.message(class_310.method_1551(), key);
    }

    private PlayerNavigation() {}
}
