// Stand-in for Minecraft's MatrixStack (PoseStack): one entry holding a pose matrix.
package net.minecraft;

import org.joml.Matrix4f;

public class class_4587 {
    private final class_4665 entry = new class_4665();

    /** peek. */
    public class_4665 method_23760() { return entry; }

    /** MatrixStack.Entry (PoseStack.Pose). */
    public static final class class_4665 {
        private final Matrix4f pose = new Matrix4f();

        /** getPositionMatrix (pose). */
        public Matrix4f method_23761() { return pose; }
    }
}
