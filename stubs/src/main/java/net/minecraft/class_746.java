// Stand-in for Minecraft's ClientPlayerEntity: each tick reads the held movement keys of the options (forward,
// back, strafing, jump, sneak, sprint) as vanilla's keyboard input does, starts and stops sprinting, opens the
// elytra on a jump in the air, rises and sinks in creative flight and water, then moves; riding, it keeps the keys as
// the speeds its mount moves by and charges a mount's jump.
package net.minecraft;

public class class_746 extends class_1657 {
    private final class_310 client;
    private boolean wasJumping;
    private int mountJumpTicks;
    private float mountJumpStrength;

    public class_746(class_310 client, class_638 world) {
        super(world);
        this.client = client;
    }

    /** getMountJumpStrength. */
    public float method_3151() { return mountJumpStrength; }

    @Override
    public void method_5773() {
        super.method_5773();
        class_315 keys = client.field_1690;
        boolean jumping = keys.field_1903.method_1434(), lower = keys.field_1832.method_1434();
        double forward = (keys.field_1894.method_1434() ? 1 : 0) - (keys.field_1881.method_1434() ? 1 : 0);
        double sideways = (keys.field_1913.method_1434() ? 1 : 0) - (keys.field_1849.method_1434() ? 1 : 0);
        class_1656 abilities = method_31549();
        sneaking = lower && !abilities.field_7479 && !touchingWater;
        if (sneaking) {
            forward *= 0.3;
            sideways *= 0.3;
        }
        boolean fed = method_7344().method_7586() > 6 || abilities.field_7478;
        if (!sprinting && forward >= 0.8 && fed && keys.field_1867.method_1434()) sprinting = true;
        if (sprinting && (forward < 0.8 || !fed || field_5976 || sneaking)) sprinting = false;
        field_6212 = (float) sideways;
        field_6250 = (float) forward;
        if (method_5765()) {
            tickRiding(jumping);
            return;
        }
        if (abilities.field_7479) {
            int vertical = (jumping ? 1 : 0) - (lower ? 1 : 0);
            if (vertical != 0) method_18799(method_18798().method_1031(0, vertical * abilities.method_7252() * 3, 0));
        } else if (touchingWater && lower) {
            method_18799(method_18798().method_1031(0, -0.04, 0));
        }
        if (jumping && !wasJumping && method_18798().field_1351 < 0) method_23668();
        wasJumping = jumping;
        tickMovement(sideways, forward, jumping);
    }

    /** Charges a jumping mount's jump while jump is held and hands it over when jump is let go (the mount moves itself). */
    private void tickRiding(boolean jumping) {
        wasJumping = false;
        class_1316 mount = method_5854() instanceof class_1316 jumper && jumper.method_6153() ? jumper : null;
        if (mount != null && !jumping && mountJumpTicks > 0) mount.method_6154((int) (mountJumpStrength * 100));
        boolean charging = mount != null && jumping;
        mountJumpTicks = charging ? mountJumpTicks + 1 : 0;
        mountJumpStrength = !charging ? 0 : mountJumpTicks < 10 ? mountJumpTicks * 0.1F : 0.8F + 2.0F / (mountJumpTicks - 9) * 0.1F;
    }
}
