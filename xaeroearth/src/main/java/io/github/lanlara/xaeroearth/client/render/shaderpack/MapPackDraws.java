package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The map's draws split for the pack. Complete tiles (closed opaque surfaces) draw with the pack's solid program
 * and canonical terrain (block geometry, with alpha-tested faces) with its cutout program. A draw that shows only
 * part of its tile (chunk mask other than 15) goes through the pack only when the pack's programs can mask it.
 * Everything else remains for the map's own renderer; each list keeps the order the draws came in.
 */
final class MapPackDraws {
    private final List<KuiNativeTerrainRenderer.Draw> solid = new ArrayList<>();
    private final List<KuiNativeTerrainRenderer.Draw> cutout = new ArrayList<>();
    private final List<KuiNativeTerrainRenderer.Draw> terrain = new ArrayList<>();
    private final List<KuiNativeTerrainRenderer.Draw> remaining = new ArrayList<>();

    static MapPackDraws select(
            List<KuiNativeTerrainRenderer.Draw> draws, Set<KuiNativeTerrainRenderer.Draw> complete,
            Set<KuiNativeTerrainRenderer.Draw> canonical, boolean mask) {
        MapPackDraws selected = new MapPackDraws();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            boolean kind = complete.contains(draw) || canonical.contains(draw);
            if (!kind || draw.chunkMask() != 15 && !mask) {
                selected.remaining.add(draw);
                continue;
            }
            selected.terrain.add(draw);
            (complete.contains(draw) ? selected.solid : selected.cutout).add(draw);
        }
        return selected;
    }

    /** This selection's terrain and, once each, the casters that qualify the same way: what casts the pack's shadows. */
    MapPackDraws withShadowCasters(
            List<KuiNativeTerrainRenderer.Draw> casters, Set<KuiNativeTerrainRenderer.Draw> complete,
            Set<KuiNativeTerrainRenderer.Draw> canonical, boolean mask) {
        return select(Stream.concat(terrain.stream(), casters.stream()).distinct().toList(), complete, canonical, mask);
    }

    List<KuiNativeTerrainRenderer.Draw> solid() { return solid; }

    List<KuiNativeTerrainRenderer.Draw> cutout() { return cutout; }

    /** Every draw that goes through the pack, solid and cutout, in order. */
    List<KuiNativeTerrainRenderer.Draw> terrain() { return terrain; }

    List<KuiNativeTerrainRenderer.Draw> remaining() { return remaining; }
}
