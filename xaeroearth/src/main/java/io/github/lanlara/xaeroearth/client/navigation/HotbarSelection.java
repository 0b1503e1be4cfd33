/*
 * Wraps hotbar selection and inventory moves for autonomous flight, which selects or swaps a
 * rocket in and then restores the previous state.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_310;
import net.minecraft.class_746;

/// Small seam for selected-slot and inventory-move side effects exercised by autonomous flight.
final class HotbarSelection {
    static int selected(class_1661 inventory) {
        return inventory.field_7545;
    }

    static void select(class_1661 inventory, int hotbarSlot) {
        inventory.field_7545 = hotbarSlot;
    }

    /**
     * Sends one swap click on the player's inventory container. FlightNavigation calls it twice
     * with the same slots, once to bring a rocket in and once to put it back, and checks
     * client.field_1761 for null first.
     */
    static void swapWithInventory(class_310 client, class_746 player,
                                  int inventorySlot, int hotbarSlot) {
        client.field_1761.method_2906(player.field_7498.field_7763, inventorySlot,
                hotbarSlot, class_1713.field_7791, player);
    }

    private HotbarSelection() {
    }
}
