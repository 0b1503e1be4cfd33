// Host side (part of the stand-in host, not Minecraft, and not Minecraft's horse): a plain rideable mount. Its rider is
// its controlling passenger and charges its jump; each tick it turns to the rider's yaw, moves by the rider's held keys
// (forward, strafe, sprint) with the living entity's own travel, jumps with the charged strength once jump is let go,
// and carries the rider on its back.
package host;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1316;
import net.minecraft.class_1937;
import net.minecraft.class_243;

public class Mount extends class_1309 implements class_1316 {
    /** Upward speed of a full-strength jump. */
    private static final double JUMP = 0.7;
    /** Height of the rider's feet above the mount's. */
    private static final double SEAT = 0.85;
    private float jumpStrength;

    public Mount(class_1937 world) {
        super(world, 1.4, 1.6, 1.52);
    }

    /** canJump: always. */
    @Override
    public boolean method_6153() { return true; }

    /** setJumpStrength: the rider's charged jump in hundredths, used on the ground. */
    @Override
    public void method_6154(int strength) { jumpStrength = Math.min(strength, 100) / 100.0F; }

    /** tick: turns and moves by the rider's input, jumps if a charged jump waits, then seats the rider. */
    @Override
    public void method_5773() {
        super.method_5773();
        class_1297 rider = method_5642();
        float sideways = 0, forward = 0;
        if (rider instanceof class_1309 driver) {
            method_36456(driver.method_36454());
            method_5728(driver.method_5624());
            sideways = driver.field_6212;
            forward = driver.field_6250;
        }
        if (onGround) {
            class_243 v = method_18798();
            if (jumpStrength > 0) method_18800(v.field_1352, JUMP * jumpStrength, v.field_1350);
            jumpStrength = 0;
        }
        tickMovement(sideways, forward, false);
        if (rider != null) rider.method_5814(method_23317(), method_23318() + SEAT, method_23321());
    }
}
