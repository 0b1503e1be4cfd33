/*
 * Checks that MapShadowStages runs its two stages by calling copyPreTranslucentDepth and renderAll
 * on the objects it is given. It also checks that it reports itself disabled when either object is
 * null or lacks the method.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapShadowStagesTest {
    /**
     * Each of these classes records its calls, so the test can see which stage reached which
     * object.
     */
    public static final class Targets {
        final List<String> calls = new ArrayList<>();

        public void copyPreTranslucentDepth() { calls.add("copy"); }
    }

    public static final class Composite {
        final List<String> calls = new ArrayList<>();

        public void renderAll() { calls.add("composite"); }
    }

    @Test
    void stagesRunByNameAndAreDisabledWithoutEither() {
        Targets targets = new Targets();
        Composite composite = new Composite();
        MapShadowStages stages = new MapShadowStages(targets, composite);
        assertTrue(stages.enabled());
        stages.copyOpaqueDepth();
        stages.composite();
        assertEquals(List.of("copy"), targets.calls);
        assertEquals(List.of("composite"), composite.calls);
        // A plain Object has no renderAll, so the stages are off.
        assertFalse(new MapShadowStages(targets, new Object()).enabled());
        assertFalse(new MapShadowStages(null, composite).enabled());
    }
}
