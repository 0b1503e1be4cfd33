package io.github.lanlara.xaeroearth.client;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

/** The mod's options, kept in {@code config/xaeroearth.properties} under the game folder. */
public final class EarthPreferences {
    private static final List<Option<?>> OPTIONS = new ArrayList<>();
    public static final Option<Boolean> ENABLED = bool("enabled", true);
    public static final Option<Boolean> MINIMAP_3D = bool("minimap_3d", true);
    public static final Option<Boolean> FAST_TERRAIN = bool("fast_terrain", false);
    public static final Option<Boolean> BACKGROUND_WORLD_SAVE = bool("background_world_save", false);
    public static final Option<Boolean> SHADER_PACK = bool("shader_pack", false);
    public static final Option<Double> MINIMAP_ZOOM = new Option<>("minimap_zoom", 1.0d, Double::valueOf);
    public static final Option<View> VIEW = new Option<>("view", View.PERSPECTIVE,
            value -> View.valueOf(value.toUpperCase(Locale.ROOT)));

    public enum View { TOP, PERSPECTIVE, STREET }

    private EarthPreferences() {}

    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("xaeroearth.properties");
    }

    /** Reads the saved options; a missing file keeps the defaults. */
    public static void load() {
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file())) {
            saved.load(reader);
        } catch (NoSuchFileException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Option<?> option : OPTIONS) option.read(saved.getProperty(option.key));
    }

    public static void save() {
        Properties saved = new Properties();
        for (Option<?> option : OPTIONS) saved.setProperty(option.key, option.write());
        try {
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file())) {
                saved.store(writer, "Earth map options");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String describe() {
        StringBuilder text = new StringBuilder();
        for (Option<?> option : OPTIONS) text.append(option.key).append('=').append(option.write()).append('\n');
        return text.toString();
    }

    private static Option<Boolean> bool(String key, boolean fallback) {
        return new Option<>(key, fallback, Boolean::valueOf);
    }

    public static final class Option<T> {
        private final String key;
        private final T fallback;
        private final Function<String, T> parser;
        private volatile T value;

        private Option(String key, T fallback, Function<String, T> parser) {
            this.key = key;
            this.fallback = fallback;
            this.parser = parser;
            this.value = fallback;
            OPTIONS.add(this);
        }

        public T get() { return value; }

        public void set(T value) { this.value = value; }

        private void read(String text) {
            try {
                value = text == null ? fallback : parser.apply(text.trim());
            } catch (IllegalArgumentException e) {
                value = fallback;
            }
        }

        private String write() {
            return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
        }
    }
}
