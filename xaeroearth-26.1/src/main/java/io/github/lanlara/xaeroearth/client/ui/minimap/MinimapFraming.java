/*
 * Keeps a minimap zoom in memory while a slider moves and writes it to preferences only after half
 * a second without changes. set clamps the value and sets a deadline, value prefers the unsaved
 * zoom over the stored one, and flush must be called repeatedly to save. A save failure whose root
 * cause is an IOException is logged and kept pending for a retry.
 */
package io.github.lanlara.xaeroearth.client.ui.minimap;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Minimap-only framing preference, saved after a short delay. */
public final class MinimapFraming {
    public static final String TOOLTIP = "xaeroearth.minimap.framing.tooltip";
    public static final int SLIDER_STEPS = 1000;
    /**
     * True while zoom holds a value not yet written to preferences.
     */
    private static boolean pending;
    private static double zoom;
    private static long saveAfter;
    private MinimapFraming() {}
    public static double value() { return pending ? zoom : EarthPreferences.MINIMAP_ZOOM.get().doubleValue(); }
    /** Lower half of the slider spans 0.063..1 logarithmically, upper half 1..50. */
    public static double sliderValue(int index) {
        int step = Math.max(0, Math.min(SLIDER_STEPS, index));
        // Worked example: step 250 gives 0.063 × 15.87^0.5 ≈ 0.251, step 500 gives exactly 1, and
        // step 1000 gives 50.
        double value = step <= 500 ? 0.063D * Math.pow(1.0D / 0.063D, step / 500.0D) : Math.pow(50.0D, (step - 500) / 500.0D);
        return Math.round(value * 1000.0D) / 1000.0D;
    }
    public static double sliderCurrent() {
        double current = value();
        // Inverts sliderValue to find the nearest step, so the result snaps to a value the slider
        // can produce.
        double position = current <= 1.0D ? 500.0D * Math.log(current / 0.063D) / Math.log(1.0D / 0.063D) : 500.0D + 500.0D * Math.log(current) / Math.log(50.0D);
        return sliderValue((int) Math.round(position));
    }
    public static Component label(double value) { return ClientScreen.literal(String.format(Locale.ROOT, "%.3fx", value)); }
    public static boolean enabled() { return EarthPreferences.ENABLED.get() && EarthPreferences.MINIMAP_3D.get(); }
    public static void set(double value) {
        if (!Double.isFinite(value)) return;
        zoom = Math.max(0.063D, Math.min(50.0D, value));
        pending = true;
        // Each call moves the 500 ms deadline forward, so continuous dragging delays the save.
        saveAfter = System.nanoTime() + 500_000_000L;
    }
    public static void flush() { flush(false); }
    public static void flush(boolean immediate) {
        // An immediate flush skips the deadline but still does nothing when no change is pending.
        if (!pending || !immediate && System.nanoTime() < saveAfter) return;
        // Moving the deadline before the attempt means a failed save is retried no sooner than 500
        // ms later.
        saveAfter = System.nanoTime() + 500_000_000L;
        try { EarthPreferences.MINIMAP_ZOOM.set(zoom); EarthPreferences.save(); pending = false; }
        catch (RuntimeException failure) { Throwable cause = failure; while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause(); if (cause instanceof IOException) LogUtils.getLogger().warn("Could not save minimap zoom; will retry", failure); else throw failure; }
    }
}
