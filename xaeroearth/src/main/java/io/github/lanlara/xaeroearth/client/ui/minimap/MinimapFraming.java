package io.github.lanlara.xaeroearth.client.ui.minimap;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.class_2561;

/** Binds the mixed-scale slider to one saved zoom and writes only after it settles. */
public final class MinimapFraming {
    public static final String TOOLTIP = "xaeroearth.minimap.framing.tooltip";
    public static final int SLIDER_STEPS = 1000;
    private static boolean pending;
    private static double zoom;
    /** Earliest time (System.nanoTime) at which a pending zoom is written. */
    private static long saveAfter;
    private MinimapFraming() {}

    public static double value() {
        // While a save is pending, the unsaved zoom takes priority over the stored one.
        return pending ? zoom : EarthPreferences.MINIMAP_ZOOM.get();
    }

    /** Half the slider is exact 0.063-1x; the other half represents 1-50x. */
    public static double sliderValue(int position) {
        int clamped = Math.max(0, Math.min(SLIDER_STEPS, position));
        // Position 500 gives about 1x and position 1000 gives 50x; position 250 gives about
        // 0.251x.
        double exact = clamped <= 500
                ? 0.063d * Math.pow(1 / .063d, clamped / 500d)
                : Math.pow(50d, (clamped - 500) / 500d);
        // Rounded to three decimals to match the label.
        return Math.round(exact * 1000d) / 1000d;
    }

    /** Snaps the current zoom to the nearest slider position. */
    public static double sliderCurrent() {
        double current = value();
        // This inverts sliderValue. Zooms below .063 give negative positions, which sliderValue
        // clamps to 0.
        double position = current <= 1d
                ? 500d * Math.log(current / .063d) / Math.log(1 / .063d)
                : 500d + 500d * Math.log(current) / Math.log(50d);
        return sliderValue((int)Math.round(position));
    }

    public static class_2561 label(double value) {
        return ClientScreen.literal(String.format(Locale.ROOT, "%.3fx", value));
    }

    public static boolean enabled() {
        return EarthPreferences.ENABLED.get() && EarthPreferences.MINIMAP_3D.get();
    }

    public static void set(double value) {
        if (!Double.isFinite(value)) return;
        zoom = Math.max(.063d, Math.min(50d, value));
        pending = true;
        // Each change pushes the deadline back 0.5 s, so a drag writes once after it stops.
        saveAfter = System.nanoTime() + 500_000_000L;
    }

    /** Persists framing only after the save deadline has passed. */
    public static void flush() { flush(false); }

    /**
     * Writes a pending zoom immediately when forced; otherwise only once the
     * save deadline has passed. I/O failures are logged and retried later.
     */
    public static void flush(boolean force) {
        if (!pending || !force && System.nanoTime() < saveAfter) return;
        // Set before writing so that a failed save is retried no sooner than 0.5 s later.
        saveAfter = System.nanoTime() + 500_000_000L;
        try {
            EarthPreferences.MINIMAP_ZOOM.set(zoom);
            EarthPreferences.save();
            pending = false;
        } catch (RuntimeException failure) {
            Throwable root = failure;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            if (root instanceof IOException) LogUtils.getLogger().warn("Could not save minimap zoom; will retry", failure);
            else throw failure;
        }
    }
}
