package io.github.lanlara.xaeroearth.client.mapmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapMarksTest {
    private static final MapScope SCOPE = new MapScope("test", class_1937.field_25179, Integer.MAX_VALUE);

    private static MapMark mark(MapMark.Kind kind, int tint, double... xz) {
        class_243[] points = new class_243[xz.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new class_243(xz[i * 2], 64, xz[i * 2 + 1]);
        return new MapMark(UUID.randomUUID(), kind, List.of(points), "", tint);
    }

    @Test
    void eachKindBuildsItsTrianglesAndMarksOutOfViewAreCulled() {
        // From above, 2 pixels per block over a 200 x 200 target.
        MapCamera camera = new MapCamera(0, 64, 0, 2, 0, 0, "top", 200, 200, 1, 75, 200, 200, 0, 0, 0, false, false);
        MapMarkMesh mesh = new MapMarkMesh();
        int[] expected = {18, 39, 6, 30, 18};
        List<MapMark> marks = List.of(mark(MapMark.Kind.LINE, 0, 0, 0, 10, 0),
                mark(MapMark.Kind.AREA, 0, 0, 0, 10, 0, 0, 10), mark(MapMark.Kind.NOTE, 0, 5, 5),
                mark(MapMark.Kind.MEASURE, 0, -10, 0, -10, 10),
                // A claim with its north and east edges bordered.
                mark(MapMark.Kind.CLAIM, 0x3FF0000, 16, 16, 32, 16, 32, 32, 16, 32));
        for (int i = 0; i < marks.size(); i++) {
            mesh.update(List.of(marks.get(i)), camera);
            assertEquals(expected[i], mesh.count(), marks.get(i).kind().name());
        }
        mesh.update(List.of(mark(MapMark.Kind.NOTE, 0, 500, 500)), camera);
        assertEquals(0, mesh.count());
        mesh.update(List.of(marks.get(2)), camera);
        ByteBuffer out = ByteBuffer.allocate(mesh.count() * 20).order(ByteOrder.nativeOrder());
        mesh.write(out, camera);
        // Camera-relative positions, then the NOTE style code.
        assertEquals(20 * 6, out.remaining());
        assertTrue(Math.abs(out.getFloat(0) - 5) < 3 && out.getFloat(4) > 0 && out.getFloat(12) == -13F);
    }

    @Test
    void theStoreReplacesByIdKeepsTheListWhileUnchangedAndLeavesAnUnreadableFileAlone(@TempDir Path game)
            throws Exception {
        Path file = game.resolve("maps.json");
        MapMarkStore store = new MapMarkStore(file);
        MapMark note = new MapMark(UUID.randomUUID(), MapMark.Kind.NOTE, List.of(new class_243(1, 65, 2)), "Camp");
        assertTrue(store.add(SCOPE, note));
        List<MapMark> saved = store.get(SCOPE);
        assertTrue(saved == store.get(SCOPE));
        assertTrue(store.add(SCOPE, new MapMark(note.id(), note.kind(), note.points(), "Base camp")));
        MapMarkStore reopened = new MapMarkStore(file);
        assertEquals(List.of("Base camp"), reopened.get(SCOPE).stream().map(MapMark::text).toList());
        assertTrue(reopened.get(new MapScope("test", class_1937.field_25180, Integer.MAX_VALUE)).isEmpty());

        Files.writeString(file, "{\"maps\": {");
        MapMarkStore broken = new MapMarkStore(file);
        assertFalse(broken.ready());
        assertFalse(broken.add(SCOPE, note));
        assertEquals("{\"maps\": {", Files.readString(file));
    }
}
