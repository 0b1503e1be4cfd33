// Stand-in for Fabric Loader: game and config folders, the loaded mod ids, and the client entrypoints
// named in fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new LinkedHashSet<>(Set.of("minecraft", "java", "fabricloader"));
    private Path gameDir = Path.of("run").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
    public boolean isModLoaded(String id) { return mods.contains(id); }

    /** Host side: where the game runs. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }
    public Set<String> mods() { return Collections.unmodifiableSet(mods); }

    /** Host side: reads every fabric.mod.json on the class path and runs its client entrypoints. */
    public void startClient() {
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                mods.add(mod.get("id").getAsString());
                if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("client")) continue;
                // Each mod's client entrypoints run as soon as its file is read, so isModLoaded
                // stays false during them for mods read later, unlike Fabric Loader, which loads
                // every mod first; only plain class-name strings are accepted as entries.
                for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    Class<?> type = Class.forName(entry.getAsString());
                    ((ClientModInitializer)type.getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("could not start the client entrypoints", e);
        }
    }
}
