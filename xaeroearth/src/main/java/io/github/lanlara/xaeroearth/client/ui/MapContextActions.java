/*
 * Adds extra entries to Xaero's map right-click menu, but only when the map is themed and its UI
 * is not hidden. Navigation, ruler and annotation options come first, then two preference toggles.
 * The second toggle appears only when class_310.method_1551().method_1576() is non-null. Each
 * toggle reads its preference once, when the menu is built, and inverts that captured value when
 * chosen.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.navigation.MapNavigationOption;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_437;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/// Adds right-click options to the map.
public final class MapContextActions {
    /// Adds one or more map actions if the themed map is visible.
    ///
    /// @param map     active map screen
    /// @param options Xaero's right-click option list
    public static void add(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) return;
        MapNavigationOption.add(map, options);
        MapRuler.addOptions(map, options);
        MapAnnotations.addOptions(map, options);
        // The label key follows the current value, so a true FAST_TERRAIN yields
        // "xaeroearth.map.quality.on".
        toggle(map, options, "quality", EarthPreferences.FAST_TERRAIN.get(), value ->
                EarthPreferences.FAST_TERRAIN.set(value));
        if (class_310.method_1551().method_1576() != null) {
            toggle(map, options, "prefetch", EarthPreferences.BACKGROUND_WORLD_SAVE.get(), value ->
                    EarthPreferences.BACKGROUND_WORLD_SAVE.set(value));
        }
    }

    private static void toggle(GuiMap map, List<RightClickOption> options, String key, boolean current,
                               Consumer<Boolean> set) {
        // options.size() is read before the add, so the new option's index equals its position in
        // the list.
        options.add(new RightClickOption("xaeroearth.map." + key + (current ? ".on" : ".off"), options.size(),
                map) {
            @Override public void onAction(class_437 screen) {
                // The map may have stopped being themed between building the menu and choosing the
                // entry. The flip uses the captured value, so choosing a stale entry again sets
                // the same value rather than toggling back.
                if (!EarthClient.themed(map)) return;
                set.accept(!current);
                EarthPreferences.save();
            }
        });
    }

    private MapContextActions() {}
}
