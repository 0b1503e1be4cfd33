/*
 * Groups the game calls the navigation code uses: building translated text, showing overlay
 * messages and distance readouts, checking the world border, setting sprint, reading movement
 * state, and using the item in a hand.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

final class NavigationPlatform {
    static class_2561 text(String key) {
        return class_2561.method_43471(key);
    }

    static String translationKey(class_2561 component) {
        // Only translatable content returns its key. Literal or other text gives "".
        return component.method_10851() instanceof class_2588 translation ? translation.method_11022() : "";
    }

    static void message(class_310 minecraft, String key) {
        minecraft.field_1705.method_1758(text(key), false);
    }

    static boolean withinBorder(class_638 level, class_238 bounds) {
        return level.method_8621().method_11966(bounds);
    }

    static void distance(class_310 minecraft, boolean automatic, int blocks) {
        // blocks is passed as the translation argument of the chosen key.
        String key = automatic ? "xaeroearth.navigation.auto_distance" : "xaeroearth.navigation.guide_distance";
        overlay(minecraft, class_2561.method_43469(key, blocks));
    }

    static void clearDistance(class_310 minecraft) {
        // An empty overlay message replaces any distance readout.
        overlay(minecraft, class_2561.method_43473());
    }

    private static void overlay(class_310 minecraft, class_2561 message) {
        minecraft.field_1705.method_1758(message, false);
    }

    static void routeSprint(class_310 minecraft, boolean sprinting) {
        // Nothing happens when there is no player.
        if (minecraft.field_1724 != null) {
            minecraft.field_1724.method_5728(sprinting);
        }
    }

    static float stepHeight(class_1297 mover) {
        return NavigationMovementPlatform.stepHeight(mover);
    }

    static boolean onGround(class_1297 mover) {
        return NavigationMovementPlatform.onGround(mover);
    }

    static boolean useRocket(class_310 minecraft, class_746 player, class_1268 hand) {
        // Returns true when the item interaction result counts as accepted.
        return minecraft.field_1761.method_2919(player, hand).method_23665();
    }

    private NavigationPlatform() {
    }
}
