// Stand-in for Minecraft's ClientPlayerInteractionManager: slot clicks (the hotbar swap of the player's own
// inventory screen) and item use (a firework rocket boosts a gliding player and is used up unless creative).
package net.minecraft;

public class class_636 {
    /** clickSlot(syncId, slotId, button, actionType, player). */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        if (actionType != class_1713.field_7791 || syncId != player.field_7512.field_7763) return;
        class_1799[] main = player.method_31548().field_7547;
        int index = slotId >= 36 ? slotId - 36 : slotId;
        class_1799 held = main[button];
        main[button] = main[index];
        main[index] = held;
    }

    /** interactItem(player, hand). */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (!stack.method_31574(class_1802.field_8639) || !player.method_6128()) return class_1269.field_5811;
        if (!player.method_31549().field_7478) stack.method_7934(1);
        player.rocketBoost = 26;
        return class_1269.field_5812;
    }
}
