// Stand-in for Minecraft's client (MinecraftClient): the game folder, the open screen, the client tick that fires
// Fabric's tick event, the game renderer and texture manager, and on request a hidden GLFW window whose real OpenGL
// context the mod's GL code draws in, with the main framebuffer.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class class_310 {
    /** Runs on macOS. */
    public static final boolean field_1703 = false;
    private static class_310 instance;

    /** textRenderer, the font. */
    public final class_327 field_1772 = new class_327();
    private final Thread thread = Thread.currentThread();

    /** The game folder. */
    public final File field_1697;
    /** The open screen, null in game. */
    public class_437 field_1755;
    /** The client world, null outside a world. */
    public class_638 field_1687;
    /** The player, null outside a world. */
    public class_746 field_1724;
    /** options, inGameHud, interactionManager (null outside a world), keyboard. */
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public class_636 field_1761;
    public final class_309 field_1774 = new class_309(this);
    /** The game renderer. */
    public final class_757 field_1773 = new class_757();
    private final class_1060 textureManager = new class_1060();
    /** One hidden window and GL context per process, as the game has; every started client draws in it. */
    private static long window;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final class_3300 resourceManager = new class_3300();
    private class_276 framebuffer;

    protected class_310(Path gameDir) {
        this.field_1697 = gameDir.toFile();
    }

    public static class_310 method_1551() { return instance; }

    /** getTextureManager. */
    public class_1060 method_1531() { return textureManager; }

    /** Host side: the single-player server, null on a remote server. */
    public class_1132 integratedServer;

    /** getServer: the integrated server, null unless in single player. */
    public class_1132 method_1576() { return integratedServer; }

    /** isOnThread: the caller is the client (render) thread. */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    /** Host side: starts the client on a game folder (the loader then starts the mods). */
    public static class_310 start(Path gameDir) {
        instance = new class_310(gameDir.toAbsolutePath());
        FabricLoader.getInstance().setGameDir(instance.field_1697.toPath());
        return instance;
    }

    /** setScreen. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, windowWidth, windowHeight);
    }

    private int windowWidth = 854;
    private int windowHeight = 480;

    /** One client tick: the game's step, then Fabric's end-of-tick event. */
    public void method_1574() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1724 != null) field_1724.method_5773();
        if (field_1687 != null) field_1687.method_18112().forEach(class_1297::method_5773);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** execute (Executor): runs the task on the client thread at the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: joins the world with a new player standing at the given feet position. */
    public class_746 join(class_638 world, double x, double y, double z) {
        field_1687 = world;
        field_1724 = new class_746(this, world);
        field_1724.method_5814(x, y, z);
        field_1761 = new class_636();
        return field_1724;
    }

    /** Host side: leaves the world, as on a disconnect: Fabric's DISCONNECT fires, then the world and player go. */
    public void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), this);
        method_1507(null);
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
    }

    /** Host side: opens a hidden window with a GL 3.3 core context and makes it current on this thread. */
    public void openWindow(int width, int height) {
        if (framebuffer != null) return;
        if (window == 0) {
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display? run under xvfb-run)");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
            if (window == 0) throw new IllegalStateException("no GL 3.3 core context");
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
        }
        windowWidth = width;
        windowHeight = height;
        framebuffer = new class_6367(width, height, true, field_1703);
    }

    /** getFramebuffer: the main render target the world is drawn into (made with the window). */
    public class_276 method_1522() { return framebuffer; }

    /** getResourceManager. */
    public class_3300 method_1478() { return resourceManager; }

    /** Host side: the client stops, as when the game closes (Fabric's CLIENT_STOPPING fires). */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }
}
