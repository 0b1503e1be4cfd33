package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/** Loads contraption-owned block entities from a copy of their tag, without using the level. */
final class ContraptionBlockEntities {
    /**
     * Loading works on a copy, so the contraption's stored tag stays as it was however loading
     * treats it.
     */
    static class_2586 load(class_638 level, class_2338 position, class_2680 state, class_2487 tag) {
        return class_2586.method_11005(position, state, tag.method_10553());
    }

    private ContraptionBlockEntities() {}
}
