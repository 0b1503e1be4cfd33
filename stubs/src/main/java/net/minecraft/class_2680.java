// Stand-in for Minecraft's BlockState: one state per block (no properties are used on the built paths).
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    private final class_3610 fluidState;

    class_2680(class_2248 block) {
        this.block = block;
        this.fluidState = block.fluid == null ? class_3610.EMPTY : new class_3610(block.fluid, this);
    }

    /** getBlock. */
    public class_2248 method_26204() { return block; }
    /** isAir. */
    public boolean method_26215() { return block == class_2246.field_10124; }
    /** isOf(block). */
    public boolean method_27852(class_2248 other) { return block == other; }
    /** isIn(tag). */
    public boolean method_26164(class_6862<class_2248> tag) { return block.tags.contains(tag); }
    /** getFluidState. */
    public class_3610 method_26227() { return fluidState; }
    /** hasBlockEntity. */
    public boolean method_31709() { return block.blockEntity; }
    /** getLuminance. */
    public int method_26213() { return block.luminance; }

    /** get(property): the value of the block's one state. */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { return property.value; }

    /** getMapColor(world, pos). */
    public class_3620 method_26205(class_1922 world, class_2338 pos) { return block.mapColor; }

    /** Host side: whether the block has a full collision box. */
    public boolean solid() { return block.solid; }

    @Override
    public String toString() { return block.toString(); }
}
