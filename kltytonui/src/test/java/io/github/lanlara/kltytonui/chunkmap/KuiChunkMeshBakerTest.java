package io.github.lanlara.kltytonui.chunkmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_6880;

import org.junit.jupiter.api.Test;

class KuiChunkMeshBakerTest {
    @Test
    void touchingFacesAreLeftOutWaterIsTranslucentAndAModelDecodesToTriangles() throws IOException {
        // Two stone blocks side by side with one water block on top of the first, inside a one-block halo.
        ChunkMapSnapshot.Builder builder = ChunkMapSnapshot.builder(-1, -1, 4, 3, 1, 60, 70);
        builder.addRun(1, 1, 64, 65, class_2246.field_10340.method_9564());
        builder.addRun(2, 1, 64, 65, class_2246.field_10340.method_9564());
        builder.addRun(1, 1, 65, 66, class_2246.field_10382.method_9564());
        class_6880<class_1959> river = class_6880.method_40223(new class_1959("river", 0x8EB971, 0x71A74D, 0x3F76E4));
        for (int x = 0; x < 4; x++) for (int z = 0; z < 3; z++) builder.setBiome(x, z, river, x - 1, z - 1);
        KuiNativeMesh.Writer writer = new KuiNativeMesh.Writer();
        // Stone: 2 x 6 faces less the shared pair (the top under the water shows through it); water: all but its
        // bottom, which lies on stone.
        assertEquals(10 + 5, new KuiChunkMeshBaker().bake(builder.build(), writer));
        try (KuiNativeMesh mesh = KuiNativeMesh.decode(writer.model())) {
            assertEquals(10 * 6, mesh.opaqueCount());
            assertEquals(5 * 6, mesh.translucentCount());
            // The water top sits at 8/9 of its block, offset to the snapshot's local column 1.
            float top = Float.NEGATIVE_INFINITY;
            for (int i = mesh.opaqueCount(); i < mesh.opaqueCount() + mesh.translucentCount(); i++) {
                top = Math.max(top, mesh.vertices().getFloat(i * KuiChunkMeshBaker.VERTEX_BYTES + 4));
            }
            assertEquals(65 + 8F / 9F, top, 1e-5);
        }
        assertThrows(IOException.class, () -> KuiNativeMesh.decode(new byte[] {1, 2, 3}));
    }
}
