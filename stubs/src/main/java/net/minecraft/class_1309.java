// Stand-in for Minecraft's LivingEntity: hands, jumping, elytra gliding (with rocket boosts) and the plain travel
// step: ground friction and acceleration, air control and gravity, water drag and buoyancy, swimming up on jump
// and climbing out of water onto a ledge.
package net.minecraft;

public class class_1309 extends class_1297 {
    private static final double GRAVITY = 0.08;
    protected boolean fallFlying;
    /** Ticks left of a firework rocket's push (host side). */
    public int rocketBoost;
    /** sidewaysSpeed, forwardSpeed: the steering input of the tick (a ridden mount moves by its rider's). */
    public float field_6212, field_6250;
    private int jumpingCooldown;
    private class_1799 mainHand = class_1799.field_8037, offHand = class_1799.field_8037;

    public class_1309(class_1937 world, double width, double height, double eyeHeight) {
        super(world, width, height, eyeHeight);
    }

    /** isFallFlying, isUsingItem. */
    public boolean method_6128() { return fallFlying; }
    public boolean method_6115() { return false; }

    /** getStackInHand, getMainHandStack. */
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : offHand(); }
    public class_1799 method_6047() { return mainHand; }
    protected class_1799 offHand() { return offHand; }

    /** jump: 0.42 up, and a push ahead when sprinting. */
    public void method_6043() {
        class_243 v = method_18798();
        method_18800(v.field_1352, 0.42, v.field_1350);
        if (method_5624()) {
            double yaw = Math.toRadians(method_36454());
            method_18799(method_18798().method_1031(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
    }

    /** Air acceleration; players override it for creative flight and sprinting. */
    protected float airSpeed() { return 0.02F; }
    protected boolean flying() { return false; }

    /** tickMovement: jump or swim up while jump is held, then travel with the steering input. */
    protected void tickMovement(double sideways, double forward, boolean jumping) {
        double waterDepth = updateWater();
        if (fallFlying && (onGround || touchingWater || method_5765())) fallFlying = false;
        if (jumpingCooldown > 0) jumpingCooldown--;
        if (jumping && !flying()) {
            if (touchingWater && (!onGround || waterDepth > 0.4)) method_18799(method_18798().method_1031(0, 0.04, 0));
            else if (onGround && jumpingCooldown == 0) {
                method_6043();
                jumpingCooldown = 10;
            }
        } else {
            jumpingCooldown = 0;
        }
        if (rocketBoost > 0 && fallFlying) {
            rocketBoost--;
            class_243 look = method_5720(), v = method_18798();
            method_18799(v.method_1031(look.field_1352 * 0.1 + (look.field_1352 * 1.5 - v.field_1352) * 0.5,
                    look.field_1351 * 0.1 + (look.field_1351 * 1.5 - v.field_1351) * 0.5,
                    look.field_1350 * 0.1 + (look.field_1350 * 1.5 - v.field_1350) * 0.5));
        }
        travel(sideways * 0.98, forward * 0.98, jumping);
    }

    /** travel: one tick of motion for the steering input (sideways to the left, forward). */
    protected void travel(double sideways, double forward, boolean jumping) {
        if (touchingWater && !flying()) {
            double startY = method_23318();
            float drag = method_5624() ? 0.9F : 0.8F;
            accelerate(0.02F, sideways, forward);
            if (method_5624() && submergedInWater) {
                // Swimming follows the look: the vertical speed eases toward the look's height.
                double look = method_5720().field_1351;
                if (look <= 0 || jumping) method_18799(method_18798().method_1031(0, (look - method_18798().field_1351) * (look < -0.2 ? 0.085 : 0.06), 0));
            }
            move(method_18798());
            class_243 v = method_18798();
            double vy = method_5624() ? v.field_1351 * 0.8 : v.field_1351 * 0.8 - GRAVITY / 16;
            method_18800(v.field_1352 * drag, vy, v.field_1350 * drag);
            if (field_5976 && fits(v.field_1352, v.field_1351 + 0.6 - method_23318() + startY, v.field_1350)) {
                method_18800(v.field_1352, 0.3, v.field_1350);
            }
        } else if (fallFlying) {
            glide();
        } else {
            double friction = onGround ? 0.6 * 0.91 : 0.91;
            float speed = onGround ? (method_5624() ? 0.13F : 0.1F) * (0.21600002F / (0.6F * 0.6F * 0.6F)) : airSpeed();
            accelerate(speed, sideways, forward);
            move(method_18798());
            class_243 v = method_18798();
            method_18800(v.field_1352 * friction, (v.field_1351 - GRAVITY) * 0.98, v.field_1350 * friction);
        }
    }

    /** Elytra flight: lift from the pitch, diving speeds up, climbing slows down. */
    private void glide() {
        class_243 v = method_18798(), look = method_5720();
        double pitch = Math.toRadians(method_36455());
        double horizontalLook = Math.sqrt(look.field_1352 * look.field_1352 + look.field_1350 * look.field_1350);
        double speed = Math.sqrt(v.method_37268());
        double lift = Math.cos(pitch);
        lift = lift * lift * Math.min(1.0, look.method_1033() / 0.4);
        v = v.method_1031(0, GRAVITY * (-1.0 + lift * 0.75), 0);
        if (v.field_1351 < 0 && horizontalLook > 0) {
            double m = v.field_1351 * -0.1 * lift;
            v = v.method_1031(look.field_1352 * m / horizontalLook, m, look.field_1350 * m / horizontalLook);
        }
        if (pitch < 0 && horizontalLook > 0) {
            double m = speed * -Math.sin(pitch) * 0.04;
            v = v.method_1031(-look.field_1352 * m / horizontalLook, m * 3.2, -look.field_1350 * m / horizontalLook);
        }
        if (horizontalLook > 0) {
            v = v.method_1031((look.field_1352 / horizontalLook * speed - v.field_1352) * 0.1, 0,
                    (look.field_1350 / horizontalLook * speed - v.field_1350) * 0.1);
        }
        method_18800(v.field_1352 * 0.99, v.field_1351 * 0.98, v.field_1350 * 0.99);
        move(method_18798());
    }

    /** Adds the input turned by the yaw, scaled to the given speed. */
    private void accelerate(float speed, double sideways, double forward) {
        double length = sideways * sideways + forward * forward;
        if (length < 1.0E-7) return;
        double scale = speed / Math.max(1.0, Math.sqrt(length));
        double yaw = Math.toRadians(method_36454());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double sx = sideways * scale, fz = forward * scale;
        method_18799(method_18798().method_1031(sx * cos - fz * sin, 0, fz * cos + sx * sin));
    }
}
