// Stand-in for Minecraft's RaycastContext: a segment to cast and what it collides with.
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    /** ShapeType: COLLIDER (block collision boxes). */
    public enum class_3960 { field_17558 }

    /** FluidHandling: NONE (fluids are passed through). */
    public enum class_242 { field_1347 }
}
