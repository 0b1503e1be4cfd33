/*
 * Runs the navigation cases one after another with one player in one world. Each case starts the
 * autopilot toward a goal and then calls method_1574 repeatedly until the run ends or a pass limit
 * is reached. The helpers share the client through a static field set by run. key sends raw GLFW
 * key events to the keyboard handler, so Escape and Space arrive as they would from a real key
 * press. Most cases first move the player with method_5814, because the previous run leaves the
 * player wherever it stopped.
 */
package io.github.lanlara.xaeroearth.example;

import host.Mount;
import host.SmallWorld;

import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/** The "navigate" scenario: guide, autopilot over a hill and back on a mount, a swim, an elytra flight, Escape, an unreachable goal. */
final class Navigate {
    private static class_310 client;

    static void run(class_310 host) throws Exception {
        client = host;
        class_638 world = SmallWorld.create();
        class_746 player = client.join(world, 0.5, 65, 0.5);

        System.out.println("== guide to (30, 65, 12)");
        // The guide run passes false as the second argument; every other run uses the one-argument
        // start.
        System.out.println("started: " + PlayerNavigation.start(new class_2338(30, 65, 12), false));
        ticks(12);
        System.out.println("minimap label: " + NavigationTrace.distanceLabel(world) + "; action bar: " + client.field_1705.field_2018);
        // The world as the game draws it, seen from behind the player: the mod adds the route trace after it.
        Terrain.frame(client, world, player.method_19538().method_1031(-7, 7, -3), 35, -70, "navigate.png");
        key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);
        System.out.println("Escape -> " + PlayerNavigation.lastEndReason());

        System.out.println("== start: 40 blocks east, across the hill (top near x 20)");
        // Each run in this scenario is given at most 900 passes, except the closed-room case,
        // which gets 600.
        drive(new class_2338(40, 65, 0), 900);

        System.out.println("== start: riding a mount, back across the hill to (10, 68, 0)");
        Mount mount = world.spawn(new Mount(world));
        // The mount is moved to the player's position before method_5804, and one pass runs before
        // the autopilot starts.
        mount.method_5814(player.method_23317(), player.method_23318(), player.method_23321());
        player.method_5804(mount);
        ticks(1);
        drive(new class_2338(10, 68, 0), 900);
        System.out.println("mount at " + mount.method_19538());
        player.method_5848();

        System.out.println("== start: swim to the lake floor at (-24, 59, -20)");
        player.method_5814(-4.5, 65, -19.5);
        drive(new class_2338(SmallWorld.LAKE_X, 59, SmallWorld.LAKE_Z), 900);

        System.out.println("== start: glide with an elytra and rockets to (50, 65, -50)");
        // Index 2 of field_7548 and slots 4 and 20 are filled before the flight. The counts in
        // slots 4 and 20 are printed after the flight to show which rockets were used.
        player.method_31548().field_7548[2] = new class_1799(class_1802.field_8833, 1);
        player.method_31548().method_5447(4, new class_1799(class_1802.field_8639, 2));
        player.method_31548().method_5447(20, new class_1799(class_1802.field_8639, 16));
        // Starts 92 high with yaw -135. Space is pressed for one pass and then released, so the
        // game sees a full press and release.
        player.method_5814(-50.5, 92, 50.5);
        player.method_36456(-135);
        ticks(3);
        key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS);
        ticks(1);
        key(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_RELEASE);
        System.out.println("gliding: " + player.method_6128());
        drive(new class_2338(50, 65, -50), 900);
        System.out.println("rockets left: hotbar " + player.method_31548().method_5438(4)
                + ", inventory " + player.method_31548().method_5438(20));
        // 200 further passes run after the autopilot ends, before the landing position and gliding
        // state are printed.
        ticks(200);
        System.out.println("after landing at " + player.method_19538() + ", gliding " + player.method_6128());

        System.out.println("== start, then Escape after 30 ticks");
        player.method_5814(0.5, 65, 20.5);
        PlayerNavigation.start(new class_2338(-30, 65, 40));
        for (int tick = 1; tick <= 30; tick++) {
            ticks(1);
            // What the camera hook hands the camera half-way between ticks while the autopilot turns the player.
            if (tick <= 4) System.out.printf("tick %d: camera yaw at half a tick %.1f (yaw %.1f -> %.1f)%n", tick,
                    player.method_5705(0.5F), player.field_5982, player.method_36454());
        }
        System.out.println("at " + player.method_19538() + ", autopilot " + PlayerNavigation.active());
        key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);
        System.out.println("Escape -> " + PlayerNavigation.lastEndReason() + ", forward key held " + client.field_1690.field_1894.method_1434());

        System.out.println("== start: from inside a closed stone room at (-40, 65, 40) to (-20, 65, 30)");
        // Builds a stone shell over x -42 to -38, z 38 to 42 and y 65 to 69. Walls go where x or z
        // is 2 away from the centre (-40, 40), and the roof is at y 69. The player starts inside,
        // at (-39.5, 40.5).
        for (int x = -42; x <= -38; x++)
            for (int z = 38; z <= 42; z++)
                for (int y = 65; y <= 69; y++)
                    if (Math.abs(x + 40) == 2 || Math.abs(z - 40) == 2 || y == 69) world.set(x, y, z, class_2246.field_10340.method_9564());
        player.method_5814(-39.5, 65, 40.5);
        drive(new class_2338(-20, 65, 30), 600);
        System.out.println("action bar: " + client.field_1705.field_2018);
    }

    /** Starts the autopilot and prints the position every 20 ticks until the run ends. */
    private static void drive(class_2338 goal, int limit) {
        class_746 player = client.field_1724;
        System.out.println("from " + player.method_19538() + ": started " + PlayerNavigation.start(goal));
        int tick = 0;
        // Loops while the end reason is ACTIVE and fewer than limit passes have run. The reason is
        // checked before each pass, so a run that start has already ended gets no passes at all.
        while (!PlayerNavigation.lastEndReason().equals("ACTIVE") ? false : tick < limit) {
            client.method_1574();
            // tick counts passes, and the status line prints on passes 20, 40 and so on; the final
            // line reports the full count.
            if (++tick % 20 == 0) {
                System.out.printf("  tick %3d %s%s%s  %s%n", tick, player.method_19538(), player.method_5799() ? " swimming" : "",
                        player.method_6128() ? " gliding" : "", client.field_1705.field_2018);
            }
        }
        System.out.println("end after " + tick + " ticks: " + PlayerNavigation.lastEndReason() + " at " + player.method_19538()
                + ", " + String.format("%.2f", player.method_19538().method_1022(net.minecraft.class_243.method_24955(goal))) + " from the goal");
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) client.method_1574();
    }

    /** A key event as the game delivers it to the keyboard handler. */
    static void key(int key, int action) {
        // Window handle 0, scancode 0 and no modifiers; only the key and the action vary between
        // calls.
        client.field_1774.method_1466(0L, key, 0, action, 0);
    }
}
