package io.github.lanlara.xaeroearth.client.bridge;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_5321;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.region.MapBlock;

/**
 * Reads what Xaero's World Map knows for the Earth view: the top block of every explored column,
 * sampled into a height and colour grid around the camera, and the meshed full-block tiles in
 * view.
 */
public final class XaeroMapBridge implements AutoCloseable {
    /** Cells along each side of the surface grid, at most. */
    private static final int MAX_CELLS = 256;
    /** A surface is sampled anew after this long even when the view stays. */
    private static final long REFRESH_NANOS = 500_000_000L;
    /** Height used where the map knows no column. */
    private static final int SEA_LEVEL = 63;
    private MapProcessor processor;
    private long sceneKey = -1;
    private NativeTerrainScene.Surface surface;
    private List<NativeTileSession.Model> visible = List.of();
    private long revision;
    private long captured;
    private int[] box;
    private List<FtbClaimsOverlay.Claim> claimSource;
    private List<MapMark> claimMarks = List.of();

    /** False when the map cannot be read; a changed map, dimension or cave layer changes the scene key. */
    public boolean prepareFrame(MapProcessor processor, NativeTileSession models) {
        if (processor == null || models == null || processor.getWorld() == null || processor.getMapWorld() == null) {
            return false;
        }
        long key = (System.identityHashCode(processor) * 31L
                + processor.getMapWorld().getCurrentDimensionId().hashCode()) * 31L + processor.getCurrentCaveLayer();
        if (key != sceneKey || processor != this.processor) {
            sceneKey = key;
            surface = null;
            visible = List.of();
            box = null;
        }
        this.processor = processor;
        return true;
    }

    public long sceneKey() {
        return sceneKey;
    }

    /**
     * Samples the surface over what the camera sees and collects the meshed tiles inside it.
     * False when the map knows no column there; the previous surface is then kept.
     */
    public boolean capture(MapProcessor processor, NativeTileSession models, MapCamera camera) {
        double[] area = footprint(camera);
        double extent = Math.max(area[2] - area[0], area[3] - area[1]);
        // Cells no smaller than a pixel, and no more than MAX_CELLS of them along a side.
        int step = 1;
        while (step < extent / MAX_CELLS || step < 1.0 / camera.zoom()) step *= 2;
        int x0 = Math.floorDiv((int) Math.floor(area[0]), step) * step;
        int z0 = Math.floorDiv((int) Math.floor(area[1]), step) * step;
        int width = (int) Math.ceil((area[2] - x0) / step);
        int depth = (int) Math.ceil((area[3] - z0) / step);
        int[] wanted = {x0, z0, step, width, depth};
        visible = tiles(models.ready(), wanted);
        long now = System.nanoTime();
        if (surface != null && Arrays.equals(wanted, box) && now - captured < REFRESH_NANOS) return true;
        byte[] rgba = new byte[width * depth * 4];
        float[] heights = new float[width * depth];
        boolean known = false;
        for (int cz = 0; cz < depth; cz++) {
            for (int cx = 0; cx < width; cx++) {
                // Each cell shows the column at its centre.
                int x = x0 + cx * step + step / 2;
                int z = z0 + cz * step + step / 2;
                MapBlock block = processor.getMapBlock(x, z);
                if (block == null) continue;
                int color = color(block, x, z);
                int index = cz * width + cx;
                rgba[index * 4] = (byte) (color >> 16);
                rgba[index * 4 + 1] = (byte) (color >> 8);
                rgba[index * 4 + 2] = (byte) color;
                rgba[index * 4 + 3] = (byte) 255;
                heights[index] = block.getHeight() + 1F;
                known = true;
            }
        }
        if (!known) return false;
        box = wanted;
        captured = now;
        if (surface == null || !Arrays.equals(wanted, new int[] {surface.x(), surface.z(), surface.step(),
                surface.width(), surface.depth()}) || !Arrays.equals(rgba, surface.rgba())
                || !Arrays.equals(heights, surface.heights())) {
            surface = new NativeTerrainScene.Surface(++revision, x0, z0, step, width, depth, rgba, heights);
        }
        return true;
    }

    /** The ground the camera looks at, as minX, minZ, maxX, maxZ in blocks. */
    private static double[] footprint(MapCamera camera) {
        double reach = Math.hypot(camera.viewportWidth(), camera.viewportHeight()) / (2.0 * camera.zoom());
        double[] area = {camera.x() - reach, camera.z() - reach, camera.x() + reach, camera.z() + reach};
        if (camera.mode().equals("top")) return area;
        // Rays through the viewport's corners and edge middles meet the focus height, or stop
        // four view radii out when they pass over the horizon.
        double far = reach * 4.0;
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j <= 2; j++) {
                double mouseX = (camera.viewportX() + camera.viewportWidth() * i / 2.0) / camera.scale();
                double mouseY = (camera.viewportY() + camera.viewportHeight() * j / 2.0) / camera.scale();
                Vector3f[] ray = camera.ray(mouseX, mouseY);
                double distance = ray[1].y < -1e-3 ? -ray[0].y / ray[1].y : Double.POSITIVE_INFINITY;
                double x = ray[0].x + ray[1].x * distance;
                double z = ray[0].z + ray[1].z * distance;
                double horizontal = Math.hypot(x, z);
                if (!(horizontal <= far)) {
                    double length = Math.hypot(ray[1].x, ray[1].z);
                    x = length < 1e-6 ? 0 : ray[1].x / length * far;
                    z = length < 1e-6 ? 0 : ray[1].z / length * far;
                }
                area[0] = Math.min(area[0], camera.x() + x);
                area[1] = Math.min(area[1], camera.z() + z);
                area[2] = Math.max(area[2], camera.x() + x);
                area[3] = Math.max(area[3], camera.z() + z);
            }
        }
        return area;
    }

    private static List<NativeTileSession.Model> tiles(List<NativeTileSession.Model> ready, int[] box) {
        ArrayList<NativeTileSession.Model> inside = new ArrayList<>();
        for (NativeTileSession.Model model : ready) {
            int x = model.tile().x() * ChunkTiles.SIZE;
            int z = model.tile().z() * ChunkTiles.SIZE;
            if (x + ChunkTiles.SIZE > box[0] && z + ChunkTiles.SIZE > box[1]
                    && x < box[0] + box[2] * box[3] && z < box[1] + box[2] * box[4]) inside.add(model);
        }
        return inside;
    }

    /** The map colour of the top block; grass, leaves and water take their biome's colour. */
    private int color(MapBlock block, int x, int z) {
        class_2680 state = block.getState();
        class_1959 biome = block.getBiome().comp_349();
        if (state.method_27852(class_2246.field_10219)) return biome.method_8711(x, z);
        if (state.method_26164(class_3481.field_15503)) return biome.method_8698();
        if (state.method_26227().method_15767(class_3486.field_15517)) return biome.method_8687();
        return state.method_26205(processor.getWorld(), new class_2338(x, block.getHeight(), z)).field_16011;
    }

    public NativeTerrainScene.Surface surface() {
        return surface;
    }

    public List<NativeTileSession.Model> visibleModelsView() {
        return visible;
    }

    /** The top block's height, or fallback where the map knows nothing. */
    public int heightAt(double x, double z, int fallback) {
        if (processor == null) return fallback;
        MapBlock block = processor.getMapBlock((int) Math.floor(x), (int) Math.floor(z));
        return block == null ? fallback : block.getHeight();
    }

    /** Ground for marks drawn over full blocks: the column's top, or what is drawn there when unknown. */
    public double drawingGroundY(int x, int z, double renderedTop) {
        int top = heightAt(x, z, Integer.MIN_VALUE);
        return top == Integer.MIN_VALUE ? renderedTop : top + 1.0;
    }

    /** The dimension the map shows, whose add-on drawings are drawn over it; null before a frame. */
    public class_5321<class_1937> addonDimension() {
        return processor == null ? null : processor.getMapWorld().getCurrentDimensionId();
    }

    /** Pick rays are clipped to the surface's heights, or the world's when there is no surface. */
    public double minPickHeight() {
        return pickRange()[0];
    }

    public double maxPickHeight() {
        return pickRange()[1];
    }

    private double[] pickRange() {
        if (surface == null) return new double[] {class_1937.BOTTOM_Y, class_1937.TOP_Y};
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < surface.heights().length; i++) {
            if (surface.rgba()[i * 4 + 3] == 0) continue;
            low = Math.min(low, surface.topHeight(i));
            high = Math.max(high, surface.topHeight(i));
        }
        // Full blocks such as trees rise above the sampled surface.
        return new double[] {low - 1, high + 16};
    }

    /**
     * FTB Chunks claims of this map as claim marks over their chunks: corners north-west,
     * north-east, south-east, south-west at the ground, and bits 24 to 27 of the tint set on the
     * edges (north, east, south, west) where the owner changes. The same list is returned while the
     * claims stay the same.
     */
    public List<MapMark> claims(MapScope scope) {
        List<FtbClaimsOverlay.Claim> current = FtbClaimsOverlay.forMap(scope);
        if (current == claimSource) return claimMarks;
        HashMap<Long, UUID> owners = new HashMap<>();
        for (FtbClaimsOverlay.Claim claim : current) owners.put(chunk(claim.x(), claim.z()), claim.owner());
        ArrayList<MapMark> marks = new ArrayList<>(current.size());
        int[][] sides = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (FtbClaimsOverlay.Claim claim : current) {
            int edges = 0;
            for (int i = 0; i < 4; i++) {
                if (!claim.owner().equals(owners.get(chunk(claim.x() + sides[i][0], claim.z() + sides[i][1])))) {
                    edges |= 1 << (24 + i);
                }
            }
            int x = claim.x() * 16;
            int z = claim.z() * 16;
            marks.add(new MapMark(UUID.nameUUIDFromBytes(("claim " + claim.x() + " " + claim.z())
                    .getBytes(StandardCharsets.UTF_8)), MapMark.Kind.CLAIM,
                    List.of(ground(x, z), ground(x + 16, z), ground(x + 16, z + 16), ground(x, z + 16)), "",
                    claim.rgb() & 0xFFFFFF | edges));
        }
        claimSource = current;
        claimMarks = List.copyOf(marks);
        return claimMarks;
    }

    private class_243 ground(int x, int z) {
        return new class_243(x, heightAt(x, z, SEA_LEVEL) + 1.0, z);
    }

    private static long chunk(int x, int z) {
        return (long) x << 32 ^ z & 0xFFFFFFFFL;
    }

    @Override
    public void close() {
        processor = null;
        surface = null;
        visible = List.of();
        box = null;
        sceneKey = -1;
    }
}
