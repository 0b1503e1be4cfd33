// Stand-in for Minecraft's BlockTags.
package net.minecraft;

public final class class_3481 {
    /** LEAVES, LOGS. */
    public static final class_6862<class_2248> field_15503 = new class_6862<>("leaves");
    public static final class_6862<class_2248> field_15475 = new class_6862<>("logs");

    private class_3481() {}
}
