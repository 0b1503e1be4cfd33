package io.github.lanlara.xaeroearth.client.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Mount;
import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.mixin.NavigationKeyboardMixin;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class PlayerNavigationTest {
    private class_310 client;
    private class_638 world;
    private class_746 player;

    @BeforeEach
    void join(@TempDir Path game) {
        PlayerNavigation.cancel();
        client = class_310.start(game);
        world = SmallWorld.create();
        player = client.join(world, 0.5, 65, 0.5);
    }

    /** The host's tick: the player moves on the held keys, the world's entities tick, then the mod's navigation step. */
    private int run(int limit) {
        int tick = 0;
        while (PlayerNavigation.lastEndReason().equals("ACTIVE") && tick++ < limit) {
            player.method_5773();
            world.method_18112().forEach(class_1297::method_5773);
            PlayerNavigation.tick(false);
        }
        return tick;
    }

    @Test
    void autopilotWalksToAGoalOnTheGroundAndStops() {
        assertTrue(PlayerNavigation.start(new class_2338(-10, 65, 12)));
        run(400);
        assertEquals("ARRIVED", PlayerNavigation.lastEndReason());
        assertTrue(player.method_19538().method_1022(new class_243(-9.5, 65, 12.5)) < 0.8, player.method_19538().toString());
        assertFalse(client.field_1690.field_1894.method_1434(), "forward is let go on arrival");
    }

    @Test
    void autopilotRidesAMountAcrossTheHill() {
        Mount mount = world.spawn(new Mount(world));
        mount.method_5814(40.5, 65, 0.5);
        player.method_5804(mount);
        mount.method_5773();
        assertTrue(PlayerNavigation.start(new class_2338(10, 68, 0)));
        run(900);
        assertEquals("ARRIVED", PlayerNavigation.lastEndReason());
        assertTrue(Math.hypot(mount.method_23317() - 10.5, mount.method_23321() - 0.5) < 1.0, mount.method_19538().toString());
        assertEquals(mount, player.method_5854());
    }

    @Test
    void aGoalOutsideTheWalledRoomIsUnreachable() {
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                for (int y = 65; y <= 68; y++)
                    if (Math.abs(x) == 2 || Math.abs(z) == 2 || y == 68) world.set(x, y, z, class_2246.field_10340.method_9564());
        assertTrue(PlayerNavigation.start(new class_2338(-12, 65, 10)));
        run(400);
        assertEquals("UNREACHABLE", PlayerNavigation.lastEndReason());
        assertEquals("xaeroearth.navigation.unreachable", ((class_2588) client.field_1705.field_2018.method_10851()).method_11022());
    }

    @Test
    void autopilotWalksIntoTheLakeAndSwimsDownToASubmergedGoal() {
        player.method_5814(-4.5, 65, -19.5);
        assertTrue(PlayerNavigation.start(new class_2338(SmallWorld.LAKE_X, 59, SmallWorld.LAKE_Z)));
        run(600);
        assertEquals("ARRIVED", PlayerNavigation.lastEndReason());
        assertTrue(player.method_5799() && player.method_23318() < 60, player.method_19538().toString());
    }

    @Test
    void aFlightPlanGoesAroundAWallWithEveryLegClear() {
        for (int z = -10; z <= 10; z++)
            for (int y = 65; y <= 85; y++) world.set(-20, y, z, class_2246.field_10340.method_9564());
        player.method_5814(-5.5, 75, 0.5);
        class_243 goal = new class_243(-35.5, 75, 0.5);
        FlyingRoute route = new FlyingRoute(world, player, player.method_19538(), goal);
        FlyingRoute.Plan plan = null;
        for (int call = 0; plan == null && call < 500; call++) plan = route.advance();
        assertTrue(plan != null && plan.arrives(), String.valueOf(plan));
        List<class_243> steps = plan.steps();
        assertEquals(goal, steps.get(steps.size() - 1));
        assertFalse(route.clear(player.method_19538(), goal));
        class_243 from = player.method_19538();
        for (class_243 step : steps) {
            assertTrue(route.clear(from, step), from + " -> " + step);
            from = step;
        }
    }

    @Test
    void heldKeyTakesOverAfter12TicksDoubleTapAndEscapeCancel() throws Exception {
        NavigationKeyboardMixin keyboard = new NavigationKeyboardMixin() {};
        class_2338 goal = new class_2338(-20, 65, 30);
        PlayerNavigation.start(goal);
        assertTrue(key(keyboard, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_PRESS), "the sprint key asks the autopilot to sprint");
        assertTrue(key(keyboard, GLFW.GLFW_KEY_A, GLFW.GLFW_PRESS), "a movement key is taken while the autopilot drives");
        run(11);
        assertTrue(PlayerNavigation.active());
        run(1);
        assertEquals("CANCELLED", PlayerNavigation.lastEndReason());
        assertTrue(client.field_1690.field_1913.method_1434(), "the held key is pressed again for the player");
        client.field_1690.field_1913.method_23481(false);

        PlayerNavigation.start(goal);
        assertTrue(key(keyboard, GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS));
        assertTrue(key(keyboard, GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE));
        assertFalse(key(keyboard, GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS), "the second tap goes to the game");
        assertEquals("CANCELLED", PlayerNavigation.lastEndReason());

        PlayerNavigation.start(goal, false);
        assertFalse(key(keyboard, GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS), "guidance leaves the keys alone");
        assertTrue(key(keyboard, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS));
        assertEquals("CANCELLED", PlayerNavigation.lastEndReason());
        assertFalse(key(keyboard, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS), "Escape with nothing running goes to the game");
    }

    @Test
    void theTraceStandsAsAWallAlongALevelLeg() {
        assertTrue(PlayerNavigation.start(new class_2338(-10, 65, 12)));
        for (int tick = 0; tick < 10 && NavigationTrace.diagnostics().tailVertices() == 0; tick++) run(1);
        ByteBuffer bytes = ByteBuffer.allocate(NavigationTrace.vertices(world) * NavigationTrace.STRIDE);
        NavigationTrace.write(bytes, player.method_19538(), 1.0);
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (int vertex = 0; vertex < bytes.limit() / NavigationTrace.STRIDE; vertex++) {
            if (bytes.getFloat(vertex * NavigationTrace.STRIDE + 12) < 0) continue;
            float y = bytes.getFloat(vertex * NavigationTrace.STRIDE + 4);
            low = Math.min(low, y);
            high = Math.max(high, y);
        }
        assertEquals(0.24, high - low, 0.01);
    }

    /** A key event through the mod's keyboard hook; true when the hook consumed it. */
    private boolean key(NavigationKeyboardMixin keyboard, int key, int action) throws Exception {
        Method handler = NavigationKeyboardMixin.class.getDeclaredMethod("earth$navigationInput",
                long.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo callback = new CallbackInfo("method_1466", true);
        handler.invoke(keyboard, 0L, key, 0, action, 0, callback);
        return callback.isCancelled();
    }
}
