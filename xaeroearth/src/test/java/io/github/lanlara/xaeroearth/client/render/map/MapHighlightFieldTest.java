/*
 * Checks how MapHighlightField.build turns chunk areas into a wrapped texel field: each colour
 * lands on its chunk's column and row, swapped from ARGB to ABGR, and the width grows with the
 * span of chunks.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapHighlightFieldTest {
    @Test
    void areasLandOnTheirWrappedTexelAsAbgrAndTheFieldGrowsWithTheirSpan() {
        MapHighlightField small = MapHighlightField.build(List.of(new MapHighlightField.Area(-1, 2, 0x80FF2010)));
        assertEquals(16, small.width());
        assertEquals(15F, small.mask());
        // Chunk -1 wraps to column 15; the colour turns from ARGB to NativeImage's ABGR.
        assertEquals(0x801020FF, small.pixels()[2 * 16 + 15]);
        MapHighlightField wide = MapHighlightField.build(List.of(new MapHighlightField.Area(-20, 0, 0xFF00FF00),
                new MapHighlightField.Area(20, 0, 0xFF0000FF)));
        assertEquals(64, wide.width());
        // Chunk -20 wraps to column 64 - 20 = 44, while chunk 20 stays at column 20.
        assertEquals(0xFF00FF00, wide.pixels()[44]);
        assertEquals(0xFFFF0000, wide.pixels()[20]);
    }
}
