// Stand-in for Minecraft's Blocks: the few blocks the stand-in world is built of, and the ones the mod names.
package net.minecraft;

import java.util.Set;

public final class class_2246 {
    private static final class_3611 WATER = new class_3611(class_3486.field_15517);
    /** AIR, STONE, GRASS_BLOCK, DIRT, SAND, WATER, OAK_LOG, OAK_LEAVES. */
    public static final class_2248 field_10124 = block("air", 0x000000, false, 0);
    public static final class_2248 field_10340 = block("stone", 0x707070, true, 0);
    public static final class_2248 field_10219 = block("grass_block", 0x7FB238, true, 0);
    public static final class_2248 field_10566 = block("dirt", 0x976D4D, true, 0);
    public static final class_2248 field_10102 = block("sand", 0xF7E9A3, true, 0);
    public static final class_2248 field_10382 = new class_2248("water", 0x4040FF, false, 0, WATER, Set.of());
    public static final class_2248 field_10431 = new class_2248("oak_log", 0x8F7748, true, 0, null, Set.of(class_3481.field_15475));
    public static final class_2248 field_10503 = new class_2248("oak_leaves", 0x007C00, true, 0, null, Set.of(class_3481.field_15503));
    /** SNOW (layer), FIRE, SOUL_FIRE, POWDER_SNOW, MAGMA_BLOCK, CAMPFIRE, SOUL_CAMPFIRE, CACTUS, SWEET_BERRY_BUSH. */
    public static final class_2248 field_10477 = block("snow", 0xFFFFFF, false, 0);
    public static final class_2248 field_10036 = block("fire", 0xFF0000, false, 15);
    public static final class_2248 field_22089 = block("soul_fire", 0x66B2FF, false, 10);
    public static final class_2248 field_27879 = block("powder_snow", 0xFFFFFF, false, 0);
    public static final class_2248 field_10092 = block("magma_block", 0x700200, true, 3);
    /**
     * Campfires are solid full cubes here, though Minecraft's campfire is seven sixteenths of a
     * block tall.
     */
    public static final class_2248 field_17350 = block("campfire", 0x815631, true, 15);
    public static final class_2248 field_23860 = block("soul_campfire", 0x815631, true, 10);
    /**
     * Cactus collides as a full cube here, while Minecraft insets its box by a sixteenth per side.
     */
    public static final class_2248 field_10029 = block("cactus", 0x007C00, true, 0);
    public static final class_2248 field_16999 = block("sweet_berry_bush", 0x007C00, false, 0);
    /** CHEST: a block with a block entity. */
    public static final class_2248 field_10034 = block("chest", 0x8F7748, true, 0);

    static {
        field_10034.blockEntity = true;
    }

    private class_2246() {}

    private static class_2248 block(String name, int color, boolean solid, int luminance) {
        return new class_2248(name, color, solid, luminance, null, Set.of());
    }
}
