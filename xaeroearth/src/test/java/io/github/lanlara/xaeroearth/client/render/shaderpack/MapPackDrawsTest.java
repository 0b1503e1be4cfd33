/*
 * Checks how MapPackDraws.select splits a frame's terrain draws into solid, cutout and remaining
 * lists, keeping their input order, and how the masked flag moves partly covered canonical draws
 * into cutout. It also checks that withShadowCasters adds further canonical draws to the terrain
 * list while leaving the solid list alone.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer.Draw;

import java.util.List;
import java.util.Set;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class MapPackDrawsTest {
    private static Draw draw(int at, int chunkMask) {
        // Draws differ only in their x translation, so each one is a distinct value.
        return new Draw(null, new Matrix4f().translation(at, 0, 0), chunkMask, 1F);
    }

    @Test
    void completeTilesDrawSolidTerrainCutoutAndTheRestRemains() {
        Draw surface = draw(1, 15);
        Draw blocks = draw(2, 15);
        Draw mark = draw(3, 15);
        // Mask 5 sets two of the four low bits, unlike the full mask 15.
        Draw partial = draw(4, 5);
        List<Draw> draws = List.of(mark, surface, partial, blocks);
        Set<Draw> complete = Set.of(surface);
        Set<Draw> canonical = Set.of(blocks, partial);

        MapPackDraws unmasked = MapPackDraws.select(draws, complete, canonical, false);
        assertEquals(List.of(surface), unmasked.solid());
        assertEquals(List.of(blocks), unmasked.cutout());
        assertEquals(List.of(surface, blocks), unmasked.terrain());
        // Without masking, the partial draw is left over even though it is canonical.
        assertEquals(List.of(mark, partial), unmasked.remaining());

        MapPackDraws masked = MapPackDraws.select(draws, complete, canonical, true);
        // With masking on, the partial canonical draw joins cutout, ahead of blocks as in the
        // input order.
        assertEquals(List.of(partial, blocks), masked.cutout());
        assertEquals(List.of(mark), masked.remaining());

        Draw beyond = draw(5, 15);
        MapPackDraws casters = masked.withShadowCasters(List.of(blocks, beyond, mark), complete,
                Set.of(blocks, partial, beyond), true);
        // The canonical caster beyond is added after the existing terrain, and mark, which is not
        // canonical, stays out.
        assertEquals(List.of(surface, partial, blocks, beyond), casters.terrain());
        assertEquals(List.of(surface), casters.solid());
    }
}
