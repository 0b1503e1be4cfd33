/*
 * A validated, immutable map annotation: a kind, an id, world points, text and a tint. The compact
 * constructor copies the points and rejects any mark whose point count does not fit its kind,
 * whose text is too long, or whose coordinates are not finite or are out of bounds, so every mark
 * built elsewhere can be trusted to meet these rules.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;

public record MapMark(UUID id, Kind kind, List<class_243> points, String text, int tint) {
    public static final int POINT_LIMIT = 128;
    public static final int TEXT_LIMIT = 96;

    public enum Kind {
        LINE, AREA, NOTE, WAYPOINT, MEASURE,
        WAYSTONE, CLAIM, ADDON_SURFACE
    }

    /**
     * Builds a mark with tint 0.
     */
    public MapMark(final UUID id, final Kind kind, final List<class_243> points, final String text) {
        this(id, kind, points, text, 0);
    }

    public MapMark {
        // The copy means later changes to the caller's list do not change the mark.
        points = List.copyOf(points);
        // Each kind has a fixed point count or a minimum; for example, a MEASURE with three points
        // or an AREA with two fails.
        final boolean countValid = switch (kind) {
            case LINE -> points.size() >= 2;
            case AREA -> points.size() >= 3;
            case NOTE, WAYPOINT, WAYSTONE -> points.size() == 1;
            case MEASURE -> points.size() == 2;
            case CLAIM -> points.size() == 4;
            case ADDON_SURFACE -> points.size() == 3;
        };
        // Text may be empty but not null, and at most TEXT_LIMIT characters long.
        if (id == null || text == null || text.length() > TEXT_LIMIT || !countValid
                || points.size() > POINT_LIMIT) {
            throw new IllegalArgumentException("Invalid map mark");
        }
        for (final class_243 point : points) {
            // Reject non-finite coordinates and ones outside the world's bounds.
            if (!Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351)
                    || !Double.isFinite(point.field_1350)
                    || Math.abs(point.field_1352) > 30_000_002.0 || Math.abs(point.field_1350) > 30_000_002.0
                    || Math.abs(point.field_1351) > 65_536.0) {
                throw new IllegalArgumentException("Invalid map mark coordinate");
            }
        }
    }
}
