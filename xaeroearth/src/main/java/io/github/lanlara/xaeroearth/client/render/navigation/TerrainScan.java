/*
 * Runs one timed terrain scan pulse and turns it into per-frame parameters for the scan renderer.
 * start captures the level, origin, a forward direction from the yaw and the current profile; tick
 * advances the age once per game tick and ends the pulse after its total duration or when the
 * level changes. frame blends the tick age with the time since the last tick to get a smooth
 * radius and intensity. The pulse keeps its own profile, so setProfile only affects pulses started
 * later.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_638;

public final class TerrainScan {
    /**
     * Volatile so a profile set from another thread is seen by the next start; defaults give
     * 4+24+10 ticks growing to radius 36.
     */
    private static volatile Profile profile = new Profile(4, 24, 10, 5, 28, 36, 1.45F, 360);
    private static Pulse pulse;
    private static int age;
    private static long tickTime;

    public static void setProfile(int burstTicks, int travelTicks, int fadeTicks,
                                  float burstRadius, float travelRadius, float endRadius,
                                  float lineSpacing, float sectorDegrees) {
        profile = new Profile(burstTicks, travelTicks, fadeTicks, burstRadius, travelRadius,
                endRadius, lineSpacing, sectorDegrees);
    }

    public static void start(class_638 level, class_243 origin, float yaw) {
        double angle = Math.toRadians(yaw);
        // Yaw 0 gives forward (0, 1) and yaw 90 gives (-1, 0).
        pulse = new Pulse(level, origin, (float) -Math.sin(angle), (float) Math.cos(angle), profile);
        age = 0;
        tickTime = System.nanoTime();
    }

    public static void tick(class_638 level) {
        if (pulse == null) return;
        if (pulse.level != level) {
            stop();
            return;
        }
        age++;
        tickTime = System.nanoTime();
        Profile p = pulse.profile;
        // Summed in long so large tick counts cannot overflow; with the default profile the pulse
        // stops at age 38.
        if (age >= (long) p.burstTicks + p.travelTicks + p.fadeTicks) stop();
    }

    public static Frame frame(class_638 level, class_243 camera) {
        if (pulse == null || pulse.level != level) return null;
        Profile p = pulse.profile;
        // Adds the fraction of a 50 ms tick elapsed since the last tick, clamped to 1 so a late
        // tick never runs ahead.
        float elapsed = age + class_3532.method_15363((System.nanoTime() - tickTime) / 50_000_000f, 0, 1);
        float burst = class_3532.method_15363(elapsed / p.burstTicks, 0, 1);
        float travel = class_3532.method_15363((elapsed - p.burstTicks) / p.travelTicks, 0, 1);
        float fade = class_3532.method_15363((elapsed - p.burstTicks - p.travelTicks) / p.fadeTicks, 0, 1);
        // Three phases add up: burst eases out to burstRadius, travel grows linearly to
        // travelRadius, fade eases out to endRadius. With defaults and elapsed 2, burst is 0.5,
        // eased to 0.75, giving radius 3.75.
        float radius = p.burstRadius * easeOut(burst)
                + (p.travelRadius - p.burstRadius) * travel
                + (p.endRadius - p.travelRadius) * easeOut(fade);
        return new Frame(pulse.origin.method_1020(camera), pulse.forwardX, pulse.forwardZ,
                p.sectorDegrees == 360 ? -2 : (float) Math.cos(Math.toRadians(p.sectorDegrees * 0.5D)),
                radius, Math.min(1, burst * 2) * (1 - fade * fade * (3 - 2 * fade)), p.lineSpacing);
    }

    private static float easeOut(float progress) {
        return progress * (2 - progress);
    }

    public static void stop() {
        pulse = null;
    }

    private TerrainScan() {
    }

    public record Frame(class_243 origin, float forwardX, float forwardZ,
                        float sectorCos, float radius, float intensity, float spacing) {
    }

    private record Pulse(class_638 level, class_243 origin, float forwardX, float forwardZ, Profile profile) {
    }

    public record Profile(int burstTicks, int travelTicks, int fadeTicks, float burstRadius,
                          float travelRadius, float endRadius, float lineSpacing, float sectorDegrees) {
        /**
         * Rejects zero tick counts, which would divide by zero in frame, and radii that are not
         * increasing through the phases.
         */
        public Profile {
            if (!(burstTicks >= 1 && travelTicks >= 1 && fadeTicks >= 1 &&
                    Float.isFinite(endRadius) && burstRadius > 0 && burstRadius < travelRadius &&
                    travelRadius <= endRadius && lineSpacing > 0 && lineSpacing <= endRadius &&
                    sectorDegrees > 0 && sectorDegrees <= 360)) {
                throw new IllegalArgumentException("Invalid terrain scan profile");
            }
        }
    }
}
