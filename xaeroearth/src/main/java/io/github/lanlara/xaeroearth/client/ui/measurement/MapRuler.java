/*
 * Keeps one shared, static ruler measurement for the world map. The right-click menu offers start,
 * finish or clear entries. Starting records the clicked point and the owning map, preview moves
 * the loose end until a finish, and presentation projects start and end-or-cursor into JSON screen
 * coordinates with a localized label. Finishing passes both points to
 * MapAnnotations.saveMeasurement, and everything is reset when that returns true.
 */
package io.github.lanlara.xaeroearth.client.ui.measurement;

import com.google.gson.JsonObject;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_243;
import net.minecraft.class_437;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** Two-point distance ruler driven from the world map's right-click menu. */
public final class MapRuler {
    /**
     * Only this map gets previews or a presentation; for any other map, presentation returns null.
     */
    private static GuiMap owner;
    private static class_243 start;
    private static class_243 end;
    private static class_243 cursor;

    public static void addOptions(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || !NativeMapTerrain.active()) return;
        GuiMapAccess access = (GuiMapAccess) map;
        int y = access.earth$rightClickY();
        // For these extreme heights no start or finish entry is offered, though clear can still be
        // added below.
        if (y != Short.MAX_VALUE && y != Integer.MAX_VALUE && y != Integer.MIN_VALUE) {
            // Centres the point on the clicked block and places it one above the clicked y.
            class_243 point = new class_243(access.earth$rightClickX() + .5, y + 1, access.earth$rightClickZ() + .5);
            // Finish is chosen only when this map holds a start without an end.
            options.add(new RulerOption(map, options.size(), point, owner == map && start != null && end == null));
        }
        if (owner == map && start != null) options.add(new RulerOption(map, options.size(), null, false));
    }

    public static void preview(GuiMap map, class_243 point) {
        if (owner == map && end == null) cursor = point;
    }

    public static JsonObject presentation(GuiMap map, double scale) {
        if (owner != map || start == null || !NativeMapTerrain.active() || GuiMap.hiddenUI) return null;
        // A fixed end wins over the cursor; with neither, only the origin label is produced.
        class_243 measured = end != null ? end : cursor;
        // The .08 raises the projected point slightly above the stored height.
        EarthMapProjection.Point startPoint = EarthMapProjection.worldMap(map, start.field_1352, start.field_1351 + .08, start.field_1350);
        if (startPoint == null) return null;
        EarthMapProjection.Point endPoint = measured == null ? null : EarthMapProjection.worldMap(map, measured.field_1352, measured.field_1351 + .08, measured.field_1350);
        JsonObject value = new JsonObject();
        value.addProperty("x", startPoint.x() / scale);
        value.addProperty("y", startPoint.y() / scale);
        if (endPoint != null) {
            value.addProperty("endX", endPoint.x() / scale);
            value.addProperty("endY", endPoint.y() / scale);
            // For a start at (0,64,0) and an end at (3,68,4), horizontal is 5 and the direct 3D
            // distance is about 6.4; both are rounded into the label.
            double horizontal = Math.hypot(measured.field_1352 - start.field_1352, measured.field_1350 - start.field_1350);
            double direct = measured.method_1022(start);
            value.addProperty("label", class_1074.method_4662("xaeroearth.ruler.distance", Math.round(horizontal), Math.round(direct)));
        } else value.addProperty("label", class_1074.method_4662("xaeroearth.ruler.origin"));
        return value;
    }

    public static void clear() { start = end = cursor = null; owner = null; }

    private MapRuler() {}

    private static final class RulerOption extends RightClickOption {
        private final GuiMap map;
        private final class_243 point;
        private final boolean finish;
        private RulerOption(GuiMap map, int index, class_243 point, boolean finish) {
            super(point == null ? "xaeroearth.ruler.clear" : finish ? "xaeroearth.ruler.finish" : "xaeroearth.ruler.start", index, map);
            this.map = map; this.point = point; this.finish = finish;
        }
        @Override public void onAction(class_437 unused) {
            if (!EarthClient.themed(map) || !NativeMapTerrain.active()) return;
            if (point == null) clear();
            else if (finish && owner == map && start != null) {
                end = point; cursor = null;
                // If the save is refused, the finished end stays set, so the line remains shown.
                if (MapAnnotations.saveMeasurement(MapScope.selected(map.getMapProcessor()), start, end)) clear();
            } else { owner = map; start = point; cursor = end = null; }
        }
    }
}
