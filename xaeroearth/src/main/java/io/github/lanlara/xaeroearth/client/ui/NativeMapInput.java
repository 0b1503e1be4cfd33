package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.xaeroearth.client.EarthPreferences;

/**
 * The view the Earth map's cameras take: the view mode from the preferences, the turn (0 faces
 * north) and the tilt from straight down, in radians. Each view mode has its own tilt.
 */
public final class NativeMapInput {
    private static EarthPreferences.View applied;
    private static double yaw;
    private static double angle;

    /** Takes up a changed view mode: the tilt becomes that mode's. */
    public static void flushOrientation() {
        EarthPreferences.View view = EarthPreferences.VIEW.get();
        if (view == applied) return;
        applied = view;
        angle = switch (view) {
            case TOP -> 0.0;
            case PERSPECTIVE -> Math.toRadians(45.0);
            case STREET -> Math.toRadians(78.0);
        };
    }

    public static EarthPreferences.View hudView() {
        return EarthPreferences.VIEW.get();
    }

    public static double hudYaw() {
        return yaw;
    }

    public static double hudAngle() {
        return angle;
    }

    private NativeMapInput() {
    }
}
