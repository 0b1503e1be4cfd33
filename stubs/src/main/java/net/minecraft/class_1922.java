// Stand-in for Minecraft's BlockView: reads block and fluid states by position.
package net.minecraft;

public interface class_1922 {
    /** getBlockState. */
    class_2680 method_8320(class_2338 pos);
    /** getFluidState. */
    class_3610 method_8316(class_2338 pos);
}
