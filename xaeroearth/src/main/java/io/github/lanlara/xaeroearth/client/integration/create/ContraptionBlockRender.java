/*
 * Maps a block entity from a contraption's local block grid into world space and back. worldCenter
 * rotates the block's centre and adds the origin, and localEye undoes that for a world eye
 * position. packedLight samples world light at the rotated centre, so all three use the same
 * rotation and origin.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_3532;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Transforms a contraption-local block entity into the same world-origin frame as vanilla terrain. */
public record ContraptionBlockRender(
        class_2586 entity,
        class_243 origin,
        Quaternionf rotation,
        float tick
) {
    /**
     * Example: local position (1, 0, 2), identity rotation and origin (10, 64, 10) give (11.5,
     * 64.5, 12.5).
     */
    public class_243 worldCenter() {
        class_2338 pos = this.entity.method_11016();
        Vector3f local = this.rotation.transform(new Vector3f(
                pos.method_10263() + 0.5F,
                pos.method_10264() + 0.5F,
                pos.method_10260() + 0.5F));
        return this.origin.method_1031(local.x(), local.y(), local.z());
    }

    /**
     * Inverts worldCenter without its half-block offset, so the result is in the contraption's
     * local block coordinates.
     */
    public class_243 localEye(class_243 worldEye) {
        class_243 offset = worldEye.method_1020(this.origin);
        Vector3f local = this.rotation.transformInverse(new Vector3f(
                (float)offset.field_1352,
                (float)offset.field_1351,
                (float)offset.field_1350));
        return new class_243(local.x(), local.y(), local.z());
    }

    public int packedLight(class_1937 world) {
        class_243 point = this.worldCenter();
        class_2338 pos = new class_2338(
                class_3532.method_15357(point.field_1352),
                class_3532.method_15357(point.field_1351),
                class_3532.method_15357(point.field_1350));
        // Takes the larger of the world's block light at that cell and the entity state's own
        // value, so the block never reads darker than that value.
        int block = Math.max(
                world.method_8314(class_1944.field_9282, pos),
                this.entity.method_11010().method_26213());
        int sky = world.method_8314(class_1944.field_9284, pos);
        // Puts block light from bit 4 and sky light from bit 20; block 15 and sky 7 give 240 |
        // 7340032 = 7340272.
        return block << 4 | sky << 20;
    }
}
