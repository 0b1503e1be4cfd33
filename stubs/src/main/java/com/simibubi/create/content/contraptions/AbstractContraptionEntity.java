// Stand-in for Create's contraption entity: a Contraption anchored at the entity's position and turned about the
// vertical axis through the anchor by an angle that the host advances each tick.
package com.simibubi.create.content.contraptions;

import net.minecraft.class_1937;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public class AbstractContraptionEntity extends class_1297 {
    private final Contraption contraption;
    /** Host side: the turn in degrees (counter-clockwise seen from above), and at the start of the tick. */
    public float angle, prevAngle;

    public AbstractContraptionEntity(class_1937 world, Contraption contraption) {
        super(world, 1, 1, 0.5);
        this.contraption = contraption;
    }

    public Contraption getContraption() { return contraption; }

    /** A point of the contraption (relative to the anchor) in the world, between the last two ticks. */
    public class_243 toGlobalVector(class_243 local, float partialTicks) {
        double turn = Math.toRadians(class_3532.method_16439(partialTicks, prevAngle, angle));
        double cos = Math.cos(turn), sin = Math.sin(turn);
        return method_30950(partialTicks).method_1031(local.field_1352 * cos + local.field_1350 * sin, local.field_1351,
                -local.field_1352 * sin + local.field_1350 * cos);
    }

    /** getBoundingBox: around the anchor, wide enough for every turn of the blocks. */
    @Override
    public class_238 method_5829() {
        double reach = 1, low = 0, high = 1;
        for (class_2338 pos : contraption.getBlocks().keySet()) {
            reach = Math.max(reach, Math.hypot(Math.abs(pos.method_10263()) + 1, Math.abs(pos.method_10260()) + 1));
            low = Math.min(low, pos.method_10264());
            high = Math.max(high, pos.method_10264() + 1);
        }
        return new class_238(method_23317() - reach, method_23318() + low, method_23321() - reach,
                method_23317() + reach, method_23318() + high, method_23321() + reach);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        prevAngle = angle;
    }
}
