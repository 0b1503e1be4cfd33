package io.github.lanlara.xaeroearth.example;

import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** Does Minecraft's and Fabric's part: starts the stand-in client, loads the mod, plays one scenario. */
public final class Example {
    static final Path OUT = Path.of(System.getProperty("example.out", "example/out")).toAbsolutePath();

    public static void main(String[] args) throws Exception {
        String scenario = args.length == 0 ? "start" : args[0];
        class_310 client = class_310.start(OUT.resolve("game"));
        FabricLoader.getInstance().startClient();
        System.out.println("started: mods " + FabricLoader.getInstance().mods());
        switch (scenario) {
            case "start" -> start(client);
            case "navigate" -> Navigate.run(client);
            default -> throw new IllegalArgumentException("unknown scenario: " + scenario);
        }
    }

    /** Prints the options the mod read, then flips one and saves it, so the next start reads the change. */
    static void start(class_310 client) {
        System.out.println("options read from " + EarthPreferences.file() + ":");
        System.out.print(EarthPreferences.describe());
        EarthPreferences.FAST_TERRAIN.set(!EarthPreferences.FAST_TERRAIN.get());
        EarthPreferences.save();
        System.out.println("saved fast_terrain=" + EarthPreferences.FAST_TERRAIN.get() + " (the next start reads it)");
        client.method_1574();
    }
}
