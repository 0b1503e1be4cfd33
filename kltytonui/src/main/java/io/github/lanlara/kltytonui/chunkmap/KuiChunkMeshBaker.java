package io.github.lanlara.kltytonui.chunkmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1922;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_6539;
import net.minecraft.class_6880;

/**
 * Bakes the interior columns of a snapshot into block faces. Faces touching a full block are
 * left out. Each face is four 32-byte vertices: position (3 floats), colour (RGBA bytes), face
 * coordinates (2 floats), light (block and sky, 2 shorts), normal (3 bytes) and one spare byte.
 */
public final class KuiChunkMeshBaker {
    public static final int VERTEX_BYTES = 32;
    private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};
    private static final class_6539 GRASS = (biome, x, z) -> biome.method_8711(x, z);
    private static final class_6539 FOLIAGE = (biome, x, z) -> biome.method_8698();
    private static final class_6539 WATER = (biome, x, z) -> biome.method_8687();
    /** Corners of each face, counter-clockwise seen from outside: down, up, north, south, west, east. */
    private static final float[][] FACES = {
            {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
            {1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1}};
    private static final int[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /** Receives the faces of a bake. */
    public interface QuadConsumer {
        /** Origin of the faces that follow: snapshot-local x and z, world y. */
        void offset(float x, float y, float z);

        /** One face: four vertices relative to the offset, and the triangles drawing them. */
        void quad(ByteBuffer vertices, int[] triangles, boolean translucent);
    }

    /** Reads a snapshot the way the game reads a world, at world positions. */
    public static final class SnapshotView implements class_1922 {
        private final ChunkMapSnapshot snapshot;

        SnapshotView(ChunkMapSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public class_2680 method_8320(class_2338 pos) {
            return snapshot.state(pos.method_10263() - snapshot.originX(), pos.method_10264(),
                    pos.method_10260() - snapshot.originZ());
        }

        @Override
        public class_3610 method_8316(class_2338 pos) {
            return method_8320(pos).method_26227();
        }

        /** getBlockEntity: a snapshot copies no block entities. */
        public class_2586 method_8321(class_2338 pos) {
            return null;
        }

        /** The biome tint at a position; white where the snapshot has no biome. */
        public int getBlockTint(class_2338 pos, class_6539 resolver) {
            int x = pos.method_10263() - snapshot.originX();
            int z = pos.method_10260() - snapshot.originZ();
            class_6880<class_1959> biome = snapshot.biome(x, z);
            if (biome == null) return 0xFFFFFF;
            return resolver.method_23751(biome.comp_349(), snapshot.biomePosition(x, z, 0),
                    snapshot.biomePosition(x, z, 1));
        }
    }

    /** Returns the number of faces baked. */
    public int bake(ChunkMapSnapshot snapshot, QuadConsumer out) {
        SnapshotView view = new SnapshotView(snapshot);
        ByteBuffer vertices = ByteBuffer.allocate(4 * VERTEX_BYTES).order(ByteOrder.nativeOrder());
        int faces = 0;
        int halo = snapshot.halo();
        for (int z = halo; z < snapshot.depth() - halo; z++) {
            for (int x = halo; x < snapshot.width() - halo; x++) {
                int worldX = snapshot.originX() + x;
                int worldZ = snapshot.originZ() + z;
                for (int y = snapshot.minY(); y < snapshot.maxY(); y++) {
                    class_2680 state = snapshot.state(x, y, z);
                    if (state.method_26215()) continue;
                    class_2338 pos = new class_2338(worldX, y, worldZ);
                    class_3610 fluid = state.method_26227();
                    if (!fluidBlock(state)) {
                        out.offset(x, y, z);
                        for (int face = 0; face < 6; face++) {
                            if (occludes(snapshot.state(x + NORMALS[face][0], y + NORMALS[face][1],
                                    z + NORMALS[face][2]))) continue;
                            int color = blockColor(view, state, pos, face);
                            write(vertices, face, 1F, color | 0xFF000000, state.method_26213());
                            out.quad(vertices, TRIANGLES, false);
                            faces++;
                        }
                    }
                    if (!fluid.method_15769()) {
                        out.offset(x, y, z);
                        float height = fluid.method_15763(view, pos);
                        int color = fluid.method_15767(class_3486.field_15517) ? view.getBlockTint(pos, WATER)
                                : state.method_26205(view, pos).field_16011;
                        for (int face = 0; face < 6; face++) {
                            class_2680 next = snapshot.state(x + NORMALS[face][0], y + NORMALS[face][1],
                                    z + NORMALS[face][2]);
                            // Faces between two blocks of the same fluid, or against a full block, stay
                            // hidden; the top is drawn below the surface when nothing covers it.
                            if (occludes(next) || next.method_26227().method_15759() == fluid.method_15759()) continue;
                            write(vertices, face, height, color | 0xB0000000, state.method_26213());
                            out.quad(vertices, TRIANGLES, true);
                            faces++;
                        }
                    }
                }
            }
        }
        return faces;
    }

    /** A block that is only its fluid, as water is. */
    private static boolean fluidBlock(class_2680 state) {
        class_3610 fluid = state.method_26227();
        return !fluid.method_15769() && fluid.method_15759() == state;
    }

    private static boolean occludes(class_2680 state) {
        return !state.method_26215() && !fluidBlock(state);
    }

    private static int blockColor(SnapshotView view, class_2680 state, class_2338 pos, int face) {
        if (state.method_27852(class_2246.field_10219) && face == 1) return view.getBlockTint(pos, GRASS);
        if (state.method_26164(class_3481.field_15503)) return view.getBlockTint(pos, FOLIAGE);
        return state.method_26205(view, pos).field_16011;
    }

    private static void write(ByteBuffer vertices, int face, float height, int argb, int blockLight) {
        vertices.clear();
        float[] corners = FACES[face];
        for (int corner = 0; corner < 4; corner++) {
            vertices.putFloat(corners[corner * 3]).putFloat(corners[corner * 3 + 1] * height)
                    .putFloat(corners[corner * 3 + 2]);
            vertices.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            vertices.putFloat(corner == 1 || corner == 2 ? 1F : 0F).putFloat(corner >= 2 ? 1F : 0F);
            vertices.putShort((short) (blockLight * 16)).putShort((short) 240);
            vertices.put((byte) (NORMALS[face][0] * 127)).put((byte) (NORMALS[face][1] * 127))
                    .put((byte) (NORMALS[face][2] * 127)).put((byte) 0);
        }
        vertices.flip();
    }
}
