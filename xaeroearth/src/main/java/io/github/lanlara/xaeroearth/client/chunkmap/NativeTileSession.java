package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import xaero.map.MapProcessor;
import xaero.map.region.MapBlock;

/**
 * The full-block tiles of one map: it copies the explored columns of the tiles around a point
 * from the world, meshes them on a worker thread and keeps the results while they stay wanted.
 * Tiles are checked again every second and meshed anew when the map's columns changed.
 */
public final class NativeTileSession implements AutoCloseable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth map tiles");
        thread.setDaemon(true);
        return thread;
    });
    private static final long RECHECK_NANOS = 1_000_000_000L;
    /** At most this many tiles start meshing per request. */
    private static final int STARTS = 4;
    /** A column is copied at most this far below its top. */
    private static final int DEPTH = 64;
    private final MapProcessor processor;
    private final ActiveMapResources resources = new ActiveMapResources(WORKER);
    private final Map<ChunkTiles.Tile, Entry> entries = new HashMap<>();
    private long revision;

    /** A meshed tile. */
    public record Model(ChunkTiles.Tile tile, ChunkTiles.NativeTile data) {
    }

    private record Snapshot(ChunkMapSnapshot snapshot, int[] heights, long signature) {
    }

    private static final class Entry {
        private long signature;
        /** When the tile was last checked; Long.MIN_VALUE for never. */
        private long checked = Long.MIN_VALUE;
        private CompletableFuture<ChunkTiles.NativeTile> pending;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private Model ready;
    }

    public NativeTileSession(MapProcessor processor) {
        this.processor = processor;
    }

    public MapProcessor processor() {
        return processor;
    }

    public ActiveMapResources resources() {
        return resources;
    }

    /** Changes whenever a tile is meshed or dropped. */
    public long revision() {
        return revision;
    }

    /**
     * Bit x + 2 z is set for each 16 x 16 quadrant of a tile whose columns all have a height, so 15
     * means the whole tile is known.
     */
    public static int availableMask(int[] heights) {
        int mask = 15;
        for (int z = 0; z < ChunkTiles.SIZE; z++) {
            for (int x = 0; x < ChunkTiles.SIZE; x++) {
                if (heights[z * ChunkTiles.SIZE + x] == Integer.MIN_VALUE) mask &= ~(1 << (x / 16 + 2 * (z / 16)));
            }
        }
        return mask;
    }

    /** Keeps the tiles within radius blocks of x, z meshed and drops the others. Client thread only. */
    public void request(double x, double z, double radius) {
        HashSet<ChunkTiles.Tile> wanted = new HashSet<>();
        int size = ChunkTiles.SIZE;
        for (int tz = (int) Math.floor((z - radius) / size); tz <= Math.floor((z + radius) / size); tz++) {
            for (int tx = (int) Math.floor((x - radius) / size); tx <= Math.floor((x + radius) / size); tx++) {
                // The tile's nearest point to the centre decides.
                double dx = Math.max(0, Math.max(tx * size - x, x - (tx * size + size)));
                double dz = Math.max(0, Math.max(tz * size - z, z - (tz * size + size)));
                if (radius > 0 && dx * dx + dz * dz <= radius * radius) wanted.add(new ChunkTiles.Tile(tx, tz));
            }
        }
        entries.entrySet().removeIf(entry -> {
            if (wanted.contains(entry.getKey())) return false;
            entry.getValue().cancelled.set(true);
            if (entry.getValue().ready != null) revision++;
            return true;
        });
        long now = System.nanoTime();
        int started = 0;
        List<ChunkTiles.Tile> order = new ArrayList<>(wanted);
        order.sort(Comparator.comparingDouble(tile -> Math.hypot(tile.x() * size + size / 2.0 - x,
                tile.z() * size + size / 2.0 - z)));
        ChunkTiles renderer = resources.renderer().join();
        for (ChunkTiles.Tile tile : order) {
            Entry entry = entries.computeIfAbsent(tile, ignored -> new Entry());
            poll(tile, entry);
            if (entry.pending != null || started >= STARTS
                    || entry.checked != Long.MIN_VALUE && now - entry.checked < RECHECK_NANOS) continue;
            entry.checked = now;
            Snapshot snapshot = snapshot(tile);
            if (snapshot == null) {
                if (entry.ready != null) revision++;
                entry.ready = null;
                continue;
            }
            if (entry.ready != null && entry.signature == snapshot.signature) continue;
            entry.signature = snapshot.signature;
            entry.pending = renderer.render(snapshot.snapshot, snapshot.heights, entry.cancelled::get);
            started++;
        }
    }

    /** The meshed tiles of the last request, with any that finished since. */
    public List<Model> ready() {
        ArrayList<Model> ready = new ArrayList<>();
        for (Map.Entry<ChunkTiles.Tile, Entry> entry : entries.entrySet()) {
            poll(entry.getKey(), entry.getValue());
            if (entry.getValue().ready != null) ready.add(entry.getValue().ready);
        }
        return ready;
    }

    private void poll(ChunkTiles.Tile tile, Entry entry) {
        if (entry.pending == null || !entry.pending.isDone()) return;
        CompletableFuture<ChunkTiles.NativeTile> done = entry.pending;
        entry.pending = null;
        // A failed or cancelled bake keeps the previous mesh; the next check tries again.
        if (done.isCompletedExceptionally()) {
            entry.checked = Long.MIN_VALUE;
            return;
        }
        entry.ready = new Model(tile, done.join());
        revision++;
    }

    /** Copies a tile and a halo as wide as the biome blend; null when the map knows none of the tile. */
    private Snapshot snapshot(ChunkTiles.Tile tile) {
        class_638 world = processor.getWorld();
        int halo = Math.max(1, BiomeBlendOptions.radius());
        int span = ChunkTiles.SIZE + 2 * halo;
        int originX = tile.x() * ChunkTiles.SIZE - halo;
        int originZ = tile.z() * ChunkTiles.SIZE - halo;
        int[] tops = new int[span * span];
        Arrays.fill(tops, Integer.MIN_VALUE);
        int[] heights = new int[ChunkTiles.SIZE * ChunkTiles.SIZE];
        long signature = 1;
        boolean known = false;
        for (int z = 0; z < span; z++) {
            for (int x = 0; x < span; x++) {
                MapBlock block = processor.getMapBlock(originX + x, originZ + z);
                if (block != null) {
                    tops[z * span + x] = block.getHeight();
                    signature = signature * 31 + block.getHeight() * 4099L + class_2248.method_9507(block.getState());
                }
                if (x >= halo && z >= halo && x < span - halo && z < span - halo) {
                    heights[(z - halo) * ChunkTiles.SIZE + x - halo] = tops[z * span + x];
                    known |= block != null;
                }
            }
        }
        if (!known) return null;
        ChunkMapSnapshot.Builder builder = ChunkMapSnapshot.builder(originX, originZ, span, span, halo,
                class_1937.BOTTOM_Y, class_1937.TOP_Y);
        ArrayList<class_2680> column = new ArrayList<>();
        for (int z = 0; z < span; z++) {
            for (int x = 0; x < span; x++) {
                int worldX = originX + x;
                int worldZ = originZ + z;
                builder.setBiome(x, z, world.method_23753(new class_2338(worldX, 0, worldZ)), worldX, worldZ);
                int top = tops[z * span + x];
                if (top == Integer.MIN_VALUE) continue;
                // Down to the lowest neighbour's top, so cliff sides are complete, and on to the
                // first full block below it.
                int bottom = top;
                for (int[] side : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                    int sx = x + side[0];
                    int sz = z + side[1];
                    if (sx >= 0 && sz >= 0 && sx < span && sz < span && tops[sz * span + sx] != Integer.MIN_VALUE) {
                        bottom = Math.min(bottom, tops[sz * span + sx]);
                    }
                }
                column.clear();
                for (int y = top; y >= class_1937.BOTTOM_Y && top - y <= DEPTH; y--) {
                    class_2680 state = world.method_8320(new class_2338(worldX, y, worldZ));
                    column.add(state);
                    if (y < bottom && !state.method_26215() && state.method_26227().method_15769()) break;
                }
                int from = top - column.size() + 1;
                for (int i = column.size() - 1; i >= 0; i--) {
                    builder.addRun(x, z, from, from + 1, column.get(i));
                    from++;
                }
            }
        }
        return new Snapshot(builder.build(), heights, signature);
    }

    @Override
    public void close() {
        for (Entry entry : entries.values()) entry.cancelled.set(true);
        entries.clear();
        resources.close();
    }
}
