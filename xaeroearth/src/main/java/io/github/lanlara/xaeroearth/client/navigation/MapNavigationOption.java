/*
 * Adds two right-click entries to the world map, one to guide the player and one to start
 * automatic navigation, both aimed at the block above the clicked map spot. add puts them right
 * after a teleport entry if it finds one, or else at the end, and only when the map is themed and
 * shows the player's current, usable, writable and unlocked world in the same dimension. onAction
 * runs those checks again before it asks PlayerNavigation to start, then closes the map or sends
 * an unreachable message.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_437;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapNavigationOption extends RightClickOption {
    private final GuiMap map;
    private final class_2338 destination;
    private final boolean automatic;

    private MapNavigationOption(GuiMap map, int index, class_2338 destination, boolean automatic) {
        // The mode picks the translation key, and index is the entry's position in the menu list.
        super(automatic ? "xaeroearth.navigation.start" : "xaeroearth.navigation.guide", index, map);
        this.map = map;
        this.destination = destination;
        this.automatic = automatic;
    }

    public static void add(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || !currentWorld(map)) {
            return;
        }
        GuiMapAccess coordinates = (GuiMapAccess) map;
        int x = coordinates.earth$rightClickX();
        int z = coordinates.earth$rightClickZ();
        int height = coordinates.earth$rightClickY();
        // Heights equal to Short.MAX_VALUE or to either int limit are rejected, so those clicks
        // add no entries.
        if (height == Short.MAX_VALUE || height == Integer.MAX_VALUE || height == Integer.MIN_VALUE) {
            return;
        }
        // With no teleport entry the pair is appended. If a teleport entry sits at index 2, guide
        // goes to 3 and start to 4.
        int index = options.size();
        for (int i = 0; i < options.size(); i++) {
            // Names that are not translatable map to "", so they never match a teleport key.
            String key = NavigationPlatform.translationKey(options.get(i).getDisplayName());
            if (key.equals("gui.xaero_right_click_map_teleport")
                    || key.equals("gui.xaero_wm_right_click_map_teleport_not_allowed")
                    || key.equals("gui.xaero_right_click_map_cant_teleport")) {
                index = i + 1;
                break;
            }
        }
        // The target is one block above the clicked height.
        class_2338 destination = new class_2338(x, height + 1, z);
        options.add(index, new MapNavigationOption(map, index, destination, false));
        options.add(index + 1, new MapNavigationOption(map, index + 1, destination, true));
    }

    private static boolean currentWorld(GuiMap map) {
        class_310 mc = class_310.method_1551();
        GuiMapAccess access = (GuiMapAccess) map;
        MapProcessor processor = map.getMapProcessor();
        return mc.field_1687 != null
                && processor.getWorld() == mc.field_1687
                && processor.isMapWorldUsable()
                && processor.isCurrentMultiworldWritable()
                && !processor.isCurrentMapLocked()
                && mc.field_1687.method_27983().equals(access.earth$rightClickDimension())
                && mc.field_1687.method_27983().equals(processor.getMapWorld().getCurrentDimensionId());
    }

    @Override
    public void onAction(class_437 screen) {
        // The checks run again at click time, because the world or map state may have changed
        // since the menu was built.
        if (EarthClient.themed(map) && currentWorld(map) && PlayerNavigation.start(destination, automatic)) {
            map.method_25419();
        } else {
            PlayerNavigation.playerMessage("xaeroearth.navigation.unreachable");
        }
    }
}
