package io.github.lanlara.xaeroearth.client.render.map;

import java.util.List;

/**
 * Chunk highlight colours in a square texture that wraps around: chunk x, z sits at texel
 * (x & mask, z & mask). The square is the smallest power of two (16 to 512) that holds the
 * areas' span, so no two areas share a texel unless the span is wider than 512 chunks.
 */
public record MapHighlightField(int width, int height, int[] pixels, float mask, float probes) {
    private static final int MIN = 16;
    private static final int MAX = 512;

    /** A highlighted chunk and its colour, 0xAARRGGBB. */
    public record Area(int chunkX, int chunkZ, int argb) {
    }

    /** The field of these areas; later areas win a shared texel. Texels hold NativeImage's ABGR. */
    public static MapHighlightField build(List<Area> areas) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Area area : areas) {
            minX = Math.min(minX, area.chunkX());
            minZ = Math.min(minZ, area.chunkZ());
            maxX = Math.max(maxX, area.chunkX());
            maxZ = Math.max(maxZ, area.chunkZ());
        }
        long span = areas.isEmpty() ? 1 : Math.max((long) maxX - minX, (long) maxZ - minZ) + 1;
        int size = MIN;
        while (size < span && size < MAX) size *= 2;
        int[] pixels = new int[size * size];
        for (Area area : areas) {
            int argb = area.argb();
            pixels[(area.chunkZ() & size - 1) * size + (area.chunkX() & size - 1)] =
                    argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
        }
        return new MapHighlightField(size, size, pixels, size - 1, 1F);
    }
}
