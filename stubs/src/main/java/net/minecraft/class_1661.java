// Stand-in for Minecraft's PlayerInventory: 36 main slots (0..8 the hotbar), 4 armour slots, the off hand and the
// selected hotbar slot.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    /** main, armor (2 is the chest), offHand. */
    public final class_1799[] field_7547 = new class_1799[36];
    public final class_1799[] field_7548 = new class_1799[4];
    public final class_1799[] field_7544 = new class_1799[1];
    /** selectedSlot. */
    public int field_7545;

    public class_1661() {
        Arrays.fill(field_7547, class_1799.field_8037);
        Arrays.fill(field_7548, class_1799.field_8037);
        Arrays.fill(field_7544, class_1799.field_8037);
    }

    /** getStack(slot): main slots first. */
    public class_1799 method_5438(int slot) { return slot < 36 ? field_7547[slot] : class_1799.field_8037; }

    /** setStack(slot, stack). */
    public void method_5447(int slot, class_1799 stack) { field_7547[slot] = stack; }

    /** getMainHandStack. */
    public class_1799 method_7391() { return field_7547[field_7545]; }
}
