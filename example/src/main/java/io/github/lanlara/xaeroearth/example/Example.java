/*
 * Entry point for the example runs. main starts the client with its game directory under OUT,
 * starts the Fabric client side, prints the loaded mods, and then runs the one scenario named by
 * the first argument, or "start" when there is none. Two scenarios are defined here. start prints
 * the preferences, toggles fast terrain and saves it. framing drives the minimap framing slider
 * and uses savedZoom to read minimap_zoom from disk after each step, which shows when a change
 * actually reaches the options file.
 */
package io.github.lanlara.xaeroearth.example;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import xaero.common.gui.GuiMinimapViewSettings;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.lib.client.gui.CustomSettingEntry;
import xaero.lib.client.gui.ISettingEntry;
import xaero.lib.client.gui.config.ConfigScreenContext;
import xaero.lib.common.gui.widget.TooltipInfo;

/** Does Minecraft's and Fabric's part: starts the stand-in client, loads the mod, plays one scenario. */
public final class Example {
    /**
     * Output root, read once when the class loads: the example.out system property, or example/out
     * relative to the working directory, made absolute. Each scenario resolves its PNG file and
     * the game directory against this path, so runs that share an OUT also share one game
     * directory.
     */
    static final Path OUT = Path.of(System.getProperty("example.out", "example/out")).toAbsolutePath();

    public static void main(String[] args) throws Exception {
        String scenario = args.length == 0 ? "start" : args[0];
        // The client is started before the Fabric client side, so the mod loads into a client that
        // already exists and already has OUT/game as its directory.
        class_310 client = class_310.start(OUT.resolve("game"));
        FabricLoader.getInstance().startClient();
        System.out.println("started: mods " + FabricLoader.getInstance().mods());
        switch (scenario) {
            case "start" -> start(client);
            case "navigate" -> Navigate.run(client);
            case "minimap" -> Minimap.run(client);
            case "worldmap" -> Worldmap.run(client);
            case "marks" -> Marks.run(client);
            case "integrations" -> Integrations.run(client);
            case "framing" -> framing(client);
            case "shaderpack" -> ShaderPacks.run(client);
            // An unknown scenario name throws only after the client and the mod have both been
            // started.
            default -> throw new IllegalArgumentException("unknown scenario: " + scenario);
        }
    }

    /** Prints the options the mod read, then flips one and saves it, so the next start reads the change. */
    static void start(class_310 client) {
        System.out.println("options read from " + EarthPreferences.file() + ":");
        System.out.print(EarthPreferences.describe());
        // The value is inverted rather than set, so each run of start flips fast_terrain: false
        // becomes true, and the next run turns it back to false.
        EarthPreferences.FAST_TERRAIN.set(!EarthPreferences.FAST_TERRAIN.get());
        EarthPreferences.save();
        System.out.println("saved fast_terrain=" + EarthPreferences.FAST_TERRAIN.get() + " (the next start reads it)");
        client.method_1574();
    }

    /**
     * Opens Xaero's minimap view settings, moves the framing slider to two positions, ticks past the save delay,
     * then moves it once more and closes the screen at once.
     */
    static void framing(class_310 client) throws Exception {
        // A one-element array lets the lambdas below both read and write the chunk-grid state,
        // which they could not do by assigning a captured local variable.
        boolean[] grid = {false};
        // The screen is built with a single custom chunk-grid entry. The loop below prints every
        // entry the screen ends up holding, and the framing slider is taken from the end of that
        // list.
        var settings = new GuiMinimapViewSettings(null, null, ConfigScreenContext.CLIENT,
                new CustomSettingEntry(() -> false, class_2561.method_43470("Chunk grid"), new TooltipInfo("chunk grid"),
                        false, () -> grid[0], 0, 1, index -> index == 1,
                        on -> class_2561.method_43470(on ? "On" : "Off"), (previous, on) -> grid[0] = on, () -> true));
        client.method_1507(settings);
        System.out.println("minimap view settings (saved minimap_zoom=" + savedZoom() + "):");
        for (ISettingEntry entry : settings.getEntries()) {
            CustomSettingEntry custom = (CustomSettingEntry) entry;
            System.out.println("  " + entry.getMessage() + (custom.isSlider()
                    ? "  [slider " + custom.getIndex() + "/" + custom.getMaxIndex() + "]" : "  [button]")
                    + "  tooltip: " + custom.getTooltip().getText());
        }
        // This assumes the framing slider is the last entry on the screen; the cast throws
        // ClassCastException if that entry is not a CustomSettingEntry.
        var framing = (CustomSettingEntry) settings.getEntries()[settings.getEntries().length - 1];
        // The slider is moved twice, and the saved value is printed right after each move, to show
        // whether select writes minimap_zoom immediately or leaves it for later.
        for (int position : new int[] {250, 800}) {
            framing.select(position);
            System.out.println("slider moved to " + position + ": value " + MinimapFraming.value() + ", shows \""
                    + framing.getMessage() + "\", saved minimap_zoom=" + savedZoom());
        }
        long moved = System.nanoTime();
        int ticks = 0;
        // Polls until the file's minimap_zoom matches the current framing value as text. Each pass
        // sleeps 50 ms and calls method_1574 once, up to 40 passes, so the wait is about two
        // seconds at most. If the file is missing, savedZoom returns "(no file)", which never
        // matches, so the loop runs all 40 passes.
        while (!savedZoom().equals(String.valueOf(MinimapFraming.value())) && ticks < 40) {
            Thread.sleep(50);
            client.method_1574();
            ticks++;
        }
        System.out.printf("after %d ticks (%.2f s): saved minimap_zoom=%s%n", ticks, (System.nanoTime() - moved) / 1e9,
                savedZoom());
        // The slider is moved and the screen closed with no pass in between, so the printed value
        // shows what closing the screen does to a save that is still pending.
        framing.select(400);
        client.method_1507(null);
        System.out.println("slider moved to 400 and the screen closed at once: saved minimap_zoom=" + savedZoom());
        var minimap = new MinimapFBORenderer();
        // The renderer is given Xaero's zoom of 2.0, and getZoom reports the zoom after framing is
        // applied. The same value is then printed with MINIMAP_3D off, and MINIMAP_3D is
        // afterwards set to true, not to whatever it was before.
        minimap.setZoom(2d);
        System.out.println("minimap zoom in use: Xaero's 2.0 framed by " + MinimapFraming.value() + " -> " + minimap.getZoom());
        EarthPreferences.MINIMAP_3D.set(false);
        System.out.println("with the 3D minimap off: " + minimap.getZoom());
        EarthPreferences.MINIMAP_3D.set(true);
    }

    /** The minimap zoom as written in the options file. */
    static String savedZoom() throws IOException {
        // The file is read fresh on every call, so the result reflects what is on disk now rather
        // than the in-memory preferences. Only a missing file is caught; any other I/O error is
        // thrown to the caller.
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(EarthPreferences.file())) {
            saved.load(reader);
        } catch (NoSuchFileException e) {
            return "(no file)";
        }
        // Returns null when the file exists but has no minimap_zoom key.
        return saved.getProperty("minimap_zoom");
    }
}
