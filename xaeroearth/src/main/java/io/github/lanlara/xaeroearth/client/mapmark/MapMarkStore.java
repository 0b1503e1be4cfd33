/*
 * Keeps marks in memory keyed by scope and mirrors them to a JSON file shaped as {"maps": {key:
 * [mark, ...]}}. The file is read lazily on first use, and close resets the store so the next call
 * reads it again. A change swaps in a new immutable list and writes the whole file; if the write
 * fails, the old list is put back, so memory and disk stay in step.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_243;

/**
 * The saved marks of every map, one list per scope, in one JSON file. Each change is written at
 * once. A list keeps its identity until it changes. A file that cannot be read is left alone and
 * the store is not ready.
 */
final class MapMarkStore implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private final Map<String, List<MapMark>> marks = new LinkedHashMap<>();
    /**
     * loaded records that a read was attempted, and ready that it succeeded or found no file.
     * After a failed read, loaded is true and ready false until close.
     */
    private boolean loaded;
    private boolean ready;

    MapMarkStore(Path file) {
        this.file = file;
    }

    boolean ready() {
        load();
        return ready;
    }

    List<MapMark> get(MapScope scope) {
        load();
        // Returns the stored immutable list itself, or an empty list for a scope without marks or
        // after a failed read.
        return marks.getOrDefault(key(scope), List.of());
    }

    /** Stores a mark, in place of a stored mark with the same id. False when it could not be saved. */
    boolean add(MapScope scope, MapMark mark) {
        if (!ready()) return false;
        ArrayList<MapMark> next = new ArrayList<>(get(scope));
        // Swaps in the new mark wherever a stored mark has its id. After a replacement the list
        // already holds the mark, so the contains check appends it only for a new id.
        next.replaceAll(old -> old.id().equals(mark.id()) ? mark : old);
        if (!next.contains(mark)) next.add(mark);
        return replace(scope, next);
    }

    boolean remove(MapScope scope, UUID id) {
        if (!ready()) return false;
        ArrayList<MapMark> next = new ArrayList<>(get(scope));
        // When no mark has the id, removeIf returns false and the short-circuit skips the save.
        return next.removeIf(old -> old.id().equals(id)) && replace(scope, next);
    }

    private boolean replace(MapScope scope, List<MapMark> next) {
        String key = key(scope);
        // The copy goes in before saving because save writes the whole map. previous is kept to
        // undo the change if the write fails.
        List<MapMark> previous = marks.put(key, List.copyOf(next));
        try {
            save();
            return true;
        } catch (IOException failure) {
            LogUtils.getLogger().warn("Cannot save the map marks to {}", file, failure);
            if (previous == null) marks.remove(key);
            else marks.put(key, previous);
            return false;
        }
    }

    /** The world, dimension and cave layer of a scope, one per line. */
    private static String key(MapScope scope) {
        // A surface map gives the world id, the dimension's method_29177 value and 2147483647 on
        // three lines. The same string is the key in the JSON file.
        return scope.world() + "\n" + scope.dimension().method_29177() + "\n" + scope.layer();
    }

    private void load() {
        if (loaded) return;
        loaded = true;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> scope : root.getAsJsonObject("maps").entrySet()) {
                ArrayList<MapMark> list = new ArrayList<>();
                // A missing field, wrong JSON type, bad UUID or unknown kind throws a
                // RuntimeException, which rejects the whole file rather than single marks.
                for (JsonElement element : scope.getValue().getAsJsonArray()) list.add(mark(element.getAsJsonObject()));
                marks.put(scope.getKey(), List.copyOf(list));
            }
            ready = true;
        } catch (NoSuchFileException absent) {
            ready = true;
        } catch (IOException | RuntimeException failure) {
            // Drops marks read before the failure. ready stays false, so add and remove refuse and
            // the unreadable file is never overwritten.
            marks.clear();
            LogUtils.getLogger().warn("Cannot read the map marks in {}; they are left as they are", file, failure);
        }
    }

    private static MapMark mark(JsonObject json) {
        ArrayList<class_243> points = new ArrayList<>();
        for (JsonElement point : json.getAsJsonArray("points")) {
            JsonArray xyz = point.getAsJsonArray();
            points.add(new class_243(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble()));
        }
        if (!json.has("kind")) throw new JsonParseException("mark without kind");
        // A missing tint reads as 0, matching save, which writes tint only when it is non-zero.
        return new MapMark(UUID.fromString(json.get("id").getAsString()),
                MapMark.Kind.valueOf(json.get("kind").getAsString()), points, json.get("text").getAsString(),
                json.has("tint") ? json.get("tint").getAsInt() : 0);
    }

    /** Written beside the file first, then moved over it, so a failed write keeps the old file. */
    private void save() throws IOException {
        JsonObject maps = new JsonObject();
        for (Map.Entry<String, List<MapMark>> scope : marks.entrySet()) {
            JsonArray list = new JsonArray();
            for (MapMark mark : scope.getValue()) {
                JsonObject json = new JsonObject();
                json.addProperty("id", mark.id().toString());
                json.addProperty("kind", mark.kind().name());
                json.addProperty("text", mark.text());
                if (mark.tint() != 0) json.addProperty("tint", mark.tint());
                JsonArray points = new JsonArray();
                for (class_243 point : mark.points()) {
                    JsonArray xyz = new JsonArray();
                    xyz.add(point.field_1352);
                    xyz.add(point.field_1351);
                    xyz.add(point.field_1350);
                    points.add(xyz);
                }
                json.add("points", points);
                list.add(json);
            }
            maps.add(scope.getKey(), list);
        }
        JsonObject root = new JsonObject();
        root.add("maps", maps);
        Files.createDirectories(file.getParent());
        // The temporary file sits beside the target, and REPLACE_EXISTING lets the move overwrite
        // the previous save.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() {
        marks.clear();
        loaded = false;
        ready = false;
    }
}
