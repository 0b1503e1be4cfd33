// Stand-in for Minecraft's BlockEntity: the data a block with a block entity carries at its position.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;
    private final class_2680 state;
    private final class_2487 data;
    private boolean removed;

    protected class_2586(class_2338 pos, class_2680 state, class_2487 data) {
        this.pos = pos;
        this.state = state;
        this.data = data;
    }

    /** createFromNbt: null for a block without a block entity. */
    public static class_2586 method_11005(class_2338 pos, class_2680 state, class_2487 nbt) {
        return state.method_31709() ? new class_2586(pos.method_10062(), state, nbt) : null;
    }

    /** getPos. */
    public class_2338 method_11016() { return pos; }
    /** getCachedState. */
    public class_2680 method_11010() { return state; }
    /** isRemoved. */
    public boolean method_11015() { return removed; }
    @Override
    public String toString() { return state.method_26204().name() + "@" + pos + data; }
}
