package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3499;

/** Reads the state and data components of Create's structure block info records. */
final class ContraptionBlockState {
    /**
     * Throws ClassCastException when info is not a structure block info record.
     */
    static class_2680 state(Object info) {
        return ((class_3499.class_3501)info).comp_1342();
    }

    static class_2487 data(Object info) {
        return ((class_3499.class_3501)info).comp_1343();
    }

    private ContraptionBlockState() {}
}
