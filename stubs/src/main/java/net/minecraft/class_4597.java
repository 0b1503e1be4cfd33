// Stand-in for Minecraft's VertexConsumerProvider and its Immediate batch (MultiBufferSource.BufferSource):
// types only, as the minimap element renderer passes them on.
package net.minecraft;

public interface class_4597 {
    /** Immediate: draws its batch when asked. */
    class class_4598 implements class_4597 {
        /** draw. */
        public void method_22993() {}
    }
}
