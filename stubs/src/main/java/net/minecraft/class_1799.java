// Stand-in for Minecraft's ItemStack: an item kind and a count; a count of 0 is the empty stack.
package net.minecraft;

public class class_1799 {
    /** EMPTY. */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** One of the item. */
    public class_1799(class_1935 item) { this(item.method_8389(), 1); }

    /** isOf(item). */
    public boolean method_31574(class_1792 item) { return !method_7960() && this.item == item; }

    /** isEmpty. */
    public boolean method_7960() { return count <= 0 || item == class_1802.field_8162; }

    /** getCount. */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** decrement(amount). */
    public void method_7934(int amount) { count -= amount; }

    @Override
    public String toString() { return method_7947() + " " + item; }
}
