/*
 * Lets the player draw and keep notes on the world map, and feeds the map's surface and label
 * drawing. Right-click options from addOptions start a Draft held in static state, and click,
 * drag, release and cursor grow it one point at a time. commit turns a finished Draft into a
 * MapMark in the lazily opened MapMarkStore, and cancel or stop clear the Draft. Every handler
 * first checks that the Draft belongs to the same GuiMap and the selected MapScope, so a draft
 * left over from another map or dimension is dropped rather than saved. surfaceMarks and labels
 * read the saved marks, together with waystone marks, for display.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1074;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_437;

import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapAnnotations {
    /**
     * Fixed id for the in-progress outline, so the preview mark never uses a random id.
     */
    private static final UUID PREVIEW_ID = new UUID(0L, 0L);
    /**
     * Opened on first use by store() and closed and nulled by stop(), so the next call opens it
     * again.
     */
    private static MapMarkStore store;
    private static Draft draft;
    /**
     * True only while a freehand stroke is held down, from click until release, a commit or a
     * cancel.
     */
    private static boolean drawing;
    /**
     * Screen coordinates of the last freehand sample, used by drag to skip samples under 2 pixels
     * apart.
     */
    private static double lastX;
    private static double lastY;
    /**
     * World point under the mouse, drawn as a trailing segment from the last fixed point of a line
     * or area draft.
     */
    private static class_243 cursor;
    private static List<MapMark> cachedLocal;
    /**
     * Inputs and result of the last merge in surfaceMarks, compared by identity and not by
     * content.
     */
    private static List<MapMark> cachedWaystones;
    private static List<MapMark> cachedCombined;

    private static MapMarkStore store() {
        if (store == null) {
            store = new MapMarkStore(class_310.method_1551().field_1697.toPath().resolve("xaeroearth")
                    .resolve("annotations").resolve("maps.json"));
        }
        return store;
    }

    public static List<MapMark> saved(final MapScope scope) {
        return scope == null ? List.of() : store().get(scope);
    }

    /**
     * Returns nothing unless a Draft for this map and scope has at least one point; the result is
     * drawn as a single LINE mark.
     */
    public static List<MapMark> preview(final GuiMap map, final MapScope scope) {
        final Draft current = draft;
        if (!matches(map, scope) || current.points().isEmpty()) {
            return List.of();
        }
        final ArrayList<class_243> points = new ArrayList<>(current.points());
        // method_1025 is the squared distance, so the cursor segment is added only when the cursor
        // is more than 0.25 blocks (0.0625 squared) from the last point and the limit has room.
        if (!current.freehand() && cursor != null && points.size() < MapMark.POINT_LIMIT
                && points.get(points.size() - 1).method_1025(cursor) > 0.0625) {
            points.add(cursor);
        }
        // One fixed point with no cursor segment gives nothing to draw, and a LINE mark needs two
        // points.
        if (points.size() < 2) {
            return List.of();
        }
        // Close the ring so the area outline is previewed.
        if (current.kind() == MapMark.Kind.AREA && points.size() >= 3 && points.size() < MapMark.POINT_LIMIT) {
            points.add(points.get(0));
        }
        // The MapMark constructor copies the list, so later edits to the Draft do not change this
        // preview.
        return List.of(new MapMark(PREVIEW_ID, MapMark.Kind.LINE, points, ""));
    }

    /**
     * Ignored unless a Draft is open on this very map, so a hover over another map screen leaves
     * the trailing point alone.
     */
    public static void cursor(final GuiMap map, final class_243 point) {
        if (draft != null && draft.map() == map) {
            cursor = point;
        }
    }

    /**
     * Local marks followed by waystone marks; the combined list is reused
     * while both inputs are unchanged.
     */
    public static List<MapMark> surfaceMarks(final MapScope scope) {
        final List<MapMark> local = saved(scope);
        final List<MapMark> waystones = WaystonesOverlay.forMap(scope);
        if (waystones.isEmpty()) {
            return local;
        }
        if (local.isEmpty()) {
            return waystones;
        }
        // The cache is reused only when both calls return the same list instances as on the last
        // call; a new instance from either side rebuilds the merged copy.
        if (local != cachedLocal || waystones != cachedWaystones) {
            final ArrayList<MapMark> combined = new ArrayList<>(local.size() + waystones.size());
            combined.addAll(local);
            combined.addAll(waystones);
            cachedCombined = List.copyOf(combined);
            cachedLocal = local;
            cachedWaystones = waystones;
        }
        return cachedCombined;
    }

    /**
     * With a Draft open on this map and scope, the menu offers only finish and cancel; otherwise
     * it offers new marks at the clicked block, plus rename and remove for a saved mark near it.
     */
    public static void addOptions(final GuiMap map, final List<RightClickOption> options) {
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) {
            return;
        }
        final MapScope scope = MapScope.selected(map.getMapProcessor());
        if (scope == null || !store().ready()) {
            return;
        }
        final class_243 point = menuPoint(map);
        if (matches(map, scope)) {
            final Draft current = draft;
            // Finish needs at least three points for an area and two for a line; freehand drafts
            // finish on release and never show it here.
            if (!current.freehand() && current.points().size() >= (current.kind() == MapMark.Kind.AREA ? 3 : 2)) {
                add(options, map, "finish", () -> commit(current));
            }
            add(options, map, "cancel", () -> cancel(map));
            return;
        }
        // Without a usable clicked block there is nothing to anchor a mark to, so no creation
        // options appear.
        if (point == null) {
            return;
        }
        // A null first point marks the Draft as freehand in begin.
        add(options, map, "freehand", () -> begin(map, scope, MapMark.Kind.LINE, null));
        add(options, map, "line", () -> begin(map, scope, MapMark.Kind.LINE, point));
        add(options, map, "area", () -> begin(map, scope, MapMark.Kind.AREA, point));
        add(options, map, "note", () -> name(map, scope, point, MapMark.Kind.NOTE, null));
        add(options, map, "waypoint", () -> name(map, scope, point, MapMark.Kind.WAYPOINT, null));
        // nearest looks only at saved local marks, so waystone marks can never be renamed or
        // removed from here.
        final MapMark nearby = nearest(scope, point);
        if (nearby != null) {
            if (nearby.kind() == MapMark.Kind.NOTE || nearby.kind() == MapMark.Kind.WAYPOINT) {
                add(options, map, "rename", () -> name(map, scope, point, nearby.kind(), nearby));
            }
            add(options, map, "remove", () -> store().remove(scope, nearby.id()));
        }
    }

    // Clicks on widgets or an open right-click menu are left to the map screen.
    public static boolean click(final GuiMap map, final double mouseX, final double mouseY) {
        if (draft == null || !EarthClient.themed(map) || GuiMap.hiddenUI) {
            return false;
        }
        final MapScope scope = MapScope.selected(map.getMapProcessor());
        // A map whose selected scope no longer matches the Draft loses it here, and the click goes
        // on to the map as usual.
        if (!matches(map, scope)) {
            cancel(map);
            return false;
        }
        if (map.method_19355(mouseX, mouseY).isPresent()) {
            return false;
        }
        final GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) {
            return false;
        }
        final class_243 point = EarthMapProjection.pick(map, mouseX, mouseY);
        // A click that hits no world point is still consumed, so it does not reach the map while
        // drawing, but it adds nothing.
        if (point == null) {
            return true;
        }
        // For freehand, the press starts the stroke and stores its screen position as the origin
        // for drag.
        if (draft.freehand()) {
            drawing = true;
            lastX = mouseX;
            lastY = mouseY;
        }
        append(draft, point);
        return true;
    }

    /**
     * Adds a freehand point only after the mouse has moved at least 2 pixels since the last
     * sample; for example, a move of (1, 1) is about 1.41 pixels and is skipped.
     */
    public static void drag(final GuiMap map, final double mouseX, final double mouseY) {
        final Draft current = draft;
        if (current == null || current.map() != map || !current.freehand() || !drawing
                || Math.hypot(mouseX - lastX, mouseY - lastY) < 2.0) {
            return;
        }
        lastX = mouseX;
        lastY = mouseY;
        final class_243 point = EarthMapProjection.pick(map, mouseX, mouseY);
        // Dragging off the projected world ends the stroke, and commit saves it only if it already
        // has enough points.
        if (point == null) {
            commit(current);
            return;
        }
        append(current, point);
    }

    /**
     * Returns true when it ended a freehand stroke on this map, so the release does not reach the
     * map.
     */
    public static boolean release(final GuiMap map, final double mouseX, final double mouseY) {
        final Draft current = draft;
        if (current == null || current.map() != map || !current.freehand() || !drawing) {
            return false;
        }
        final class_243 point = EarthMapProjection.pick(map, mouseX, mouseY);
        if (point != null) {
            append(current, point);
        }
        drawing = false;
        // A stroke that ends with fewer than two points is cleared, but the freehand Draft stays
        // open so the player can try again.
        if (current.points().size() >= 2) {
            commit(current);
        } else {
            current.points().clear();
        }
        return true;
    }

    /**
     * Drops the point once POINT_LIMIT is reached, or when it lies within 0.25 blocks of the
     * previous point, so repeated samples at one spot do not fill the list.
     */
    private static void append(final Draft current, final class_243 point) {
        final List<class_243> points = current.points();
        if (points.size() >= MapMark.POINT_LIMIT
                || !points.isEmpty() && points.get(points.size() - 1).method_1025(point) <= 0.0625) {
            return;
        }
        points.add(point);
    }

    /**
     * Does nothing for a Draft that has been replaced, or when the map's selected scope has
     * changed since it began, so a mark is never written to another scope.
     */
    private static void commit(final Draft current) {
        if (draft != current || !current.scope().equals(
                MapScope.selected(current.map().getMapProcessor()))) {
            return;
        }
        if (current.points().size() >= (current.kind() == MapMark.Kind.AREA ? 3 : 2)) {
            // The new mark starts with empty text, so labels shows no text for drawn lines and
            // areas.
            store().add(current.scope(), new MapMark(UUID.randomUUID(), current.kind(), current.points(), ""));
        }
        // Runs even when too few points were placed, so finishing a short draft simply throws it
        // away.
        cancel(current.map());
    }

    /**
     * Returns whether a Draft on this map was cleared; a Draft on another map is left alone.
     */
    public static boolean cancel(final GuiMap map) {
        if (draft == null || draft.map() != map) {
            return false;
        }
        draft = null;
        cursor = null;
        drawing = false;
        return true;
    }

    /**
     * Clears drawing state and closes the store; the store is opened again on the next use.
     */
    public static void stop() {
        draft = null;
        cursor = null;
        drawing = false;
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /**
     * Returns false on any null argument, or otherwise whatever store().add reports; a point
     * outside the bounds MapMark accepts makes the constructor throw.
     */
    public static boolean saveMeasurement(final MapScope scope, final class_243 from, final class_243 to) {
        return scope != null && from != null && to != null
                && store().add(scope, new MapMark(UUID.randomUUID(), MapMark.Kind.MEASURE, List.of(from, to), ""));
    }

    /**
     * Builds one JSON object per visible label, with an id, a position divided by documentScale
     * and the text to show.
     */
    public static JsonArray labels(final GuiMap map, final double documentScale) {
        final JsonArray labels = new JsonArray();
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) {
            return labels;
        }
        for (final MapMark mark : surfaceMarks(MapScope.selected(map.getMapProcessor()))) {
            final boolean measurement = mark.kind() == MapMark.Kind.MEASURE;
            // Marks with blank text get no label, except measurements, which show a distance
            // instead.
            if (mark.text().isBlank() && !measurement) {
                continue;
            }
            class_243 pos = mark.points().get(0);
            if (measurement) {
                // A measurement's label sits halfway between its two ends, since method_35590 with
                // 0.5 gives the midpoint.
                pos = pos.method_35590(mark.points().get(1), 0.5);
            }
            final EarthMapProjection.Point projected = EarthMapProjection.worldMap(
                    map, pos.field_1352, pos.field_1351 + 0.65, pos.field_1350);
            // Points that fail to project, or that fall outside the map's width and height, get no
            // label.
            if (projected == null || projected.x() < 0 || projected.y() < 0
                    || projected.x() >= map.field_22789 || projected.y() >= map.field_22790) {
                continue;
            }
            final JsonObject label = new JsonObject();
            label.addProperty("id", mark.id().toString());
            label.addProperty("x", projected.x() / documentScale);
            label.addProperty("y", projected.y() / documentScale);
            if (measurement) {
                final class_243 start = mark.points().get(0);
                final class_243 end = mark.points().get(1);
                // The first number is the horizontal distance over X and Z and the second is the
                // full distance; from (0,64,0) to (3,68,4) that gives 5 and 6 (the square root of
                // 41 rounded).
                label.addProperty("text", class_1074.method_4662("xaeroearth.ruler.distance",
                        Math.round(Math.hypot(start.field_1352 - end.field_1352, start.field_1350 - end.field_1350)),
                        Math.round(start.method_1022(end))));
            } else {
                label.addProperty("text", mark.text());
            }
            labels.add(label);
        }
        return labels;
    }

    /**
     * Replaces any earlier Draft without saving it; the only other place a freehand flag can be
     * set is here, from a null first point.
     */
    private static void begin(final GuiMap map, final MapScope scope, final MapMark.Kind kind, final class_243 first) {
        final ArrayList<class_243> points = new ArrayList<>();
        if (first != null) {
            points.add(first);
        }
        draft = new Draft(map, scope, kind, first == null, points);
        cursor = null;
        drawing = false;
    }

    /**
     * False when there is no Draft, so callers may read draft only after this returns true.
     */
    private static boolean matches(final GuiMap map, final MapScope scope) {
        return draft != null && draft.map() == map && draft.scope().equals(scope);
    }

    /**
     * Builds the block-centre point of the right-clicked spot, one block above its recorded Y.
     */
    private static class_243 menuPoint(final GuiMap map) {
        final GuiMapAccess menu = (GuiMapAccess) map;
        final int y = menu.earth$rightClickY();
        // A recorded Y of Short.MAX_VALUE, Integer.MAX_VALUE or Integer.MIN_VALUE gives no point,
        // so the menu offers no creation options.
        if (y == Short.MAX_VALUE || y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) {
            return null;
        }
        return new class_243(menu.earth$rightClickX() + 0.5, y + 1.0, menu.earth$rightClickZ() + 0.5);
    }

    private static MapMark nearest(final MapScope scope, final class_243 point) {
        MapMark nearest = null;
        // Only marks with a vertex within squared distance 9.0 of the point count; with <= a later
        // mark at an equal distance replaces an earlier one.
        double best = 9.0;
        for (final MapMark mark : saved(scope)) {
            for (final class_243 vertex : mark.points()) {
                final double distance = point.method_1025(vertex);
                if (distance <= best) {
                    best = distance;
                    nearest = mark;
                }
            }
        }
        return nearest;
    }

    /**
     * A null previous mark creates a new one at the point; a given one keeps its id and points and
     * gets only new text.
     */
    private static void name(final GuiMap map, final MapScope scope, final class_243 point, final MapMark.Kind kind,
                             final MapMark previous) {
        final class_310 minecraft = class_310.method_1551();
        final WorldMapSession session = WorldMapSession.getCurrentSession();
        ClientScreen.open(minecraft, new MapMarkEditor(map,
                ClientScreen.viewLabel(kind == MapMark.Kind.WAYPOINT
                        ? "xaeroearth.marks.waypoint" : "xaeroearth.marks.note"),
                previous == null ? "" : previous.text(),
                text -> {
                    // The text is dropped if the map session ended or changed, or another scope
                    // became selected, while the editor was open.
                    if (session == null || session != WorldMapSession.getCurrentSession()
                            || !scope.equals(MapScope.selected(session.getMapProcessor()))) {
                        return;
                    }
                    store().add(scope, new MapMark(previous == null ? UUID.randomUUID() : previous.id(), kind,
                            previous == null ? List.of(point) : previous.points(), text));
                }));
    }

    private static void add(final List<RightClickOption> options, final GuiMap map, final String key,
                            final Runnable action) {
        // Each option takes the current list size as its index, so options appear in the order
        // they are added.
        options.add(new RightClickOption("xaeroearth.marks." + key, options.size(), map) {
            @Override
            public void onAction(final class_437 screen) {
                // The action is checked again when clicked, because the map may no longer be
                // themed by then.
                if (EarthClient.themed(map)) {
                    action.run();
                }
            }
        });
    }

    /**
     * The points list is mutable and filled in place by append, while map and scope tie the Draft
     * to the screen that started it.
     */
    private record Draft(GuiMap map, MapScope scope, MapMark.Kind kind,
                         boolean freehand, List<class_243> points) {
    }

    private MapAnnotations() {
    }
}
