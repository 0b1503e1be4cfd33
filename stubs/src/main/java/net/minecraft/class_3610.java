// Stand-in for Minecraft's FluidState: the fluid in a block, full height for a source.
package net.minecraft;

public final class class_3610 {
    static final class_3610 EMPTY = new class_3610(null, null);
    private final class_3611 fluid;
    private final class_2680 block;

    class_3610(class_3611 fluid, class_2680 block) {
        this.fluid = fluid;
        this.block = block;
    }

    /** isEmpty. */
    public boolean method_15769() { return fluid == null; }
    /** isIn(tag). */
    public boolean method_15767(class_6862<class_3611> tag) { return fluid != null && fluid.tag.equals(tag); }
    /** getHeight(world, pos): a source fills 8/9 of its block, as in the game. */
    public float method_15763(class_1922 world, class_2338 pos) {
        if (fluid == null) return 0.0F;
        class_3610 above = world.method_8316(pos.method_10084());
        return above.fluid == fluid ? 1.0F : 8.0F / 9.0F;
    }
    /** getBlockState. */
    public class_2680 method_15759() { return block == null ? class_2246.field_10124.method_9564() : block; }
}
