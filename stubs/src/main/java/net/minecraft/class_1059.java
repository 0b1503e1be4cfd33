// Stand-in for Minecraft's SpriteAtlasTexture: the id of the block atlas.
package net.minecraft;

public class class_1059 {
    /** BLOCK_ATLAS_TEXTURE. */
    public static final class_2960 field_5275 = new class_2960("minecraft", "textures/atlas/blocks.png");

    private class_1059() {}
}
