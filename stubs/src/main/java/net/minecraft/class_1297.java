// Stand-in for Minecraft's Entity: position, velocity, rotation (with the previous tick's for the camera), a
// bounding box, riding, and the plain move that the host's tick runs: block collisions on each axis, stepping up
// to the step height, ground and wall contact, and whether the body touches water or the eyes are under it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    protected final class_1937 world;
    private final double width;
    private final double height;
    private final double eyeHeight;
    private double x, y, z;
    private class_243 velocity = new class_243(0, 0, 0);
    private float yaw, pitch;
    /** prevYaw, prevPitch: the rotation at the start of the tick. */
    public float field_5982, field_6004;
    /** horizontalCollision. */
    public boolean field_5976;
    protected boolean onGround, sprinting, sneaking, touchingWater, submergedInWater, removed;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    /** prevX, prevY, prevZ: the position at the start of the tick. */
    public double field_6014, field_6036, field_5969;

    public class_1297(class_1937 world, double width, double height, double eyeHeight) {
        this.world = world;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** getPos, getX, getY, getZ. */
    public class_243 method_19538() { return new class_243(x, y, z); }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    /** setPosition. */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getVelocity, setVelocity. */
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { this.velocity = new class_243(x, y, z); }

    /** getBoundingBox. */
    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** getYaw, getPitch, setYaw, setPitch, setHeadYaw. */
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public void method_5847(float headYaw) {}

    /** getYaw(tickDelta), getPitch(tickDelta): the camera's view rotation between the last two ticks. */
    public float method_5705(float tickDelta) { return tickDelta == 1.0F ? yaw : class_3532.method_16439(tickDelta, field_5982, yaw); }
    public float method_5695(float tickDelta) { return tickDelta == 1.0F ? pitch : class_3532.method_16439(tickDelta, field_6004, pitch); }

    /** getRotationVector: the unit look vector. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** isAlive; discard (host side). */
    public boolean method_5805() { return !removed; }

    /** getVehicle, getControllingPassenger (the first rider), hasVehicle, startRiding, stopRiding. */
    public class_1297 method_5854() { return vehicle; }
    public class_1297 method_5642() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean method_5765() { return vehicle != null; }
    public boolean method_5804(class_1297 mount) {
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }
    public void method_5848() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** isSprinting, setSprinting, isSneaking. */
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5715() { return sneaking; }

    /** isTouchingWater, isSubmergedIn(tag), isOnGround, getStepHeight. */
    public boolean method_5799() { return touchingWater; }
    public boolean method_5777(class_6862<class_3611> tag) { return submergedInWater && tag.equals(class_3486.field_15517); }
    public boolean method_24828() { return onGround; }
    public float method_49476() { return 0.6F; }

    /** getId, getUuid, getBlockPos, isRemoved, getHeight. */
    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public boolean method_31481() { return removed; }
    public float method_17682() { return (float) height; }

    /** getRootVehicle: the lowest entity of the stack it rides. */
    public class_1297 method_5668() { return vehicle == null ? this : vehicle.method_5668(); }

    /** getLerpedPos: between the tick's start and its end. */
    public class_243 method_30950(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, x), class_3532.method_16436(tickDelta, field_6036, y),
                class_3532.method_16436(tickDelta, field_5969, z));
    }

    /** getPickBlockStack: none for a plain entity. */
    public class_1799 method_31480() { return null; }

    /** tick: remembers the rotation and looks at the water around the body. */
    public void method_5773() {
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        field_5982 = yaw;
        field_6004 = pitch;
        updateWater();
    }

    /** Height of the water surface above the feet (0 when dry); also sets touchingWater and submergedInWater. */
    protected double updateWater() {
        class_238 box = method_5829();
        double depth = 0;
        touchingWater = false;
        for (int bx = (int) Math.floor(box.field_1323 + 0.001); bx <= (int) Math.floor(box.field_1320 - 0.001); bx++)
            for (int bz = (int) Math.floor(box.field_1321 + 0.001); bz <= (int) Math.floor(box.field_1324 - 0.001); bz++)
                for (int by = (int) Math.floor(box.field_1322 + 0.001); by <= (int) Math.floor(box.field_1325 - 0.001); by++) {
                    class_2338 pos = new class_2338(bx, by, bz);
                    class_3610 fluid = world.method_8316(pos);
                    if (!fluid.method_15767(class_3486.field_15517)) continue;
                    double top = by + fluid.method_15763(world, pos);
                    if (top < box.field_1322 + 0.001) continue;
                    touchingWater = true;
                    depth = Math.max(depth, top - box.field_1322);
                }
        double eye = y + eyeHeight - 0.11111111;
        class_2338 eyePos = new class_2338((int) Math.floor(x), (int) Math.floor(eye), (int) Math.floor(z));
        class_3610 eyeFluid = world.method_8316(eyePos);
        submergedInWater = eyeFluid.method_15767(class_3486.field_15517)
                && eye < eyePos.method_10264() + eyeFluid.method_15763(world, eyePos);
        return depth;
    }

    /** Moves by the given offset as far as blocks allow, stepping up ledges up to the step height. */
    public void move(class_243 movement) {
        class_238 box = method_5829();
        class_243 moved = collide(box, movement);
        boolean blockedX = movement.field_1352 != moved.field_1352, blockedZ = movement.field_1350 != moved.field_1350;
        double step = method_49476();
        if ((onGround || movement.field_1351 != moved.field_1351 && movement.field_1351 < 0) && (blockedX || blockedZ)) {
            class_243 stepped = collide(box, new class_243(movement.field_1352, step, movement.field_1350));
            class_243 lift = collide(stretch(box, movement.field_1352, 0, movement.field_1350), new class_243(0, step, 0));
            if (lift.field_1351 < step) {
                class_243 across = collide(box.method_997(lift), new class_243(movement.field_1352, 0, movement.field_1350));
                across = across.method_1019(lift);
                if (across.method_37268() > stepped.method_37268()) stepped = across;
            }
            if (stepped.method_37268() > moved.method_37268()) {
                moved = stepped.method_1019(collide(box.method_997(stepped),
                        new class_243(0, -stepped.field_1351 + movement.field_1351, 0)));
            }
        }
        x += moved.field_1352;
        y += moved.field_1351;
        z += moved.field_1350;
        blockedX = Math.abs(movement.field_1352 - moved.field_1352) > 1.0E-5;
        blockedZ = Math.abs(movement.field_1350 - moved.field_1350) > 1.0E-5;
        boolean blockedY = movement.field_1351 != moved.field_1351;
        field_5976 = blockedX || blockedZ;
        onGround = blockedY && movement.field_1351 < 0;
        velocity = new class_243(blockedX ? 0 : velocity.field_1352, blockedY ? 0 : velocity.field_1351,
                blockedZ ? 0 : velocity.field_1350);
    }

    /** True when the box moved by the offset hits no block. */
    protected boolean fits(double dx, double dy, double dz) {
        class_238 box = method_5829().method_989(dx, dy, dz);
        for (class_265 shape : world.method_20812(this, box)) if (!shape.method_1090().isEmpty()) return false;
        return true;
    }

    /** The offset clipped against the blocks: vertical first, then the larger horizontal axis. */
    private class_243 collide(class_238 box, class_243 movement) {
        List<class_238> blocks = new ArrayList<>();
        for (class_265 shape : world.method_20812(this, stretch(box, movement.field_1352, movement.field_1351, movement.field_1350)))
            blocks.addAll(shape.method_1090());
        double[] offset = {movement.field_1352, movement.field_1351, movement.field_1350};
        int[] order = Math.abs(offset[0]) < Math.abs(offset[2]) ? new int[] {1, 2, 0} : new int[] {1, 0, 2};
        for (int axis : order) {
            offset[axis] = clip(blocks, box, axis, offset[axis]);
            box = box.method_989(axis == 0 ? offset[0] : 0, axis == 1 ? offset[1] : 0, axis == 2 ? offset[2] : 0);
        }
        return new class_243(offset[0], offset[1], offset[2]);
    }

    private static double clip(List<class_238> blocks, class_238 box, int axis, double delta) {
        if (Math.abs(delta) < 1.0E-7) return 0;
        double[] min = bounds(box, true), max = bounds(box, false);
        for (class_238 block : blocks) {
            double[] low = bounds(block, true), high = bounds(block, false);
            boolean overlaps = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (high[other] <= min[other] + 1.0E-7 || low[other] >= max[other] - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (delta > 0 && low[axis] >= max[axis] - 1.0E-7) delta = Math.min(delta, low[axis] - max[axis]);
            else if (delta < 0 && high[axis] <= min[axis] + 1.0E-7) delta = Math.max(delta, high[axis] - min[axis]);
        }
        return delta;
    }

    private static double[] bounds(class_238 box, boolean min) {
        return min ? new double[] {box.field_1323, box.field_1322, box.field_1321}
                : new double[] {box.field_1320, box.field_1325, box.field_1324};
    }

    private static class_238 stretch(class_238 box, double dx, double dy, double dz) {
        return new class_238(box.field_1323 + Math.min(0, dx), box.field_1322 + Math.min(0, dy), box.field_1321 + Math.min(0, dz),
                box.field_1320 + Math.max(0, dx), box.field_1325 + Math.max(0, dy), box.field_1324 + Math.max(0, dz));
    }
}
