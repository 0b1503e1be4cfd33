/*
 * Reads a mover's step height and on-ground state, and NavigationPlatform forwards its own calls
 * of the same names here.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.class_1297;

final class NavigationMovementPlatform {
    static float stepHeight(class_1297 mover) {
        return mover.method_49476();
    }

    static boolean onGround(class_1297 mover) {
        return mover.method_24828();
    }

    private NavigationMovementPlatform() {
    }
}
