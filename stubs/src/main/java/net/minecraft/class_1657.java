// Stand-in for Minecraft's PlayerEntity: abilities, hunger, inventory (the hands read it), the open screen
// handler, spectator mode, gliding with an elytra worn, and creative flight in the travel step.
package net.minecraft;

public class class_1657 extends class_1309 {
    private final class_1656 abilities = new class_1656();
    private final class_1702 hunger = new class_1702();
    private final class_1661 inventory = new class_1661();
    /** playerScreenHandler, currentScreenHandler. */
    public final class_1723 field_7498 = new class_1723();
    public class_1703 field_7512 = field_7498;
    /** Host side: spectator mode. */
    public boolean spectator;

    public class_1657(class_1937 world) {
        super(world, 0.6, 1.8, 1.62);
    }

    /** isSpectator, getAbilities, getHungerManager, getInventory. */
    public boolean method_7325() { return spectator; }
    public class_1656 method_31549() { return abilities; }
    public class_1702 method_7344() { return hunger; }
    public class_1661 method_31548() { return inventory; }

    @Override
    public class_1799 method_6047() { return inventory.method_7391(); }

    @Override
    protected class_1799 offHand() { return inventory.field_7544[0]; }

    /** checkFallFlying: starts gliding in the air when an elytra is worn. */
    public boolean method_23668() {
        if (onGround || fallFlying || touchingWater || abilities.field_7479
                || !inventory.field_7548[2].method_31574(class_1802.field_8833)) return false;
        fallFlying = true;
        return true;
    }

    @Override
    protected boolean flying() { return abilities.field_7479; }

    @Override
    protected float airSpeed() {
        if (abilities.field_7479) return abilities.method_7252() * (method_5624() ? 2 : 1);
        return method_5624() ? 0.026F : 0.02F;
    }

    @Override
    protected void travel(double sideways, double forward, boolean jumping) {
        double vy = method_18798().field_1351;
        super.travel(sideways, forward, jumping);
        if (abilities.field_7479) {
            class_243 v = method_18798();
            method_18800(v.field_1352, vy * 0.6, v.field_1350);
        }
    }
}
