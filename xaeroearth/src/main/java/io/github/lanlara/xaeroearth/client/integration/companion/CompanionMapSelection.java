/*
 * Tracks which companions appear as portraits on the world-map screen and which of them are
 * selected, and turns mouse gestures into click selection, box selection or move orders. frame is
 * called on each render to rebuild the portrait list, press starts a gesture, drag grows the box
 * and release applies it. All state is static and tied to one map screen, and a different screen
 * resets it through clear. The API connection is made lazily in the Provider holder and may be
 * null, which available checks first.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

public final class CompanionMapSelection {
    /**
     * connect runs on the first access to INSTANCE rather than when this class loads; INSTANCE
     * stays null if the API cannot be bound.
     */
    private static final class Provider {
        private static final CompanionMapAccess INSTANCE = CompanionCallMapAccess.connect();
    }

    /**
     * Half the side length, in pixels, of a portrait square and of its hit area.
     */
    public static final int PORTRAIT_RADIUS = 10;
    /**
     * Cap on selected companions, enforced only in release.
     */
    private static final int MAX_SELECTION = 32;

    public record Portrait(class_1297 entity, int x, int y, boolean selected) {
    }

    public record Box(int left, int top, int right, int bottom) {
    }

    /**
     * Insertion-ordered UUIDs; pruned each frame to the companions that were present.
     */
    private static final Set<UUID> selected = new LinkedHashSet<>();
    private static GuiMap screen;
    private static List<Portrait> portraits = List.of();
    private static Box box;
    /**
     * pressed stays true from an accepted press until release; extend records shift, and
     * startX/startY the press point.
     */
    private static boolean pressed;
    private static boolean extend;
    private static int startX;
    private static int startY;

    public static List<Portrait> frame(GuiMap map, float partialTicks) {
        // A new map screen instance discards the previous screen's selection and gesture.
        if (screen != map) {
            clear();
            screen = map;
        }
        // The selection is dropped too, so it cannot carry over into a later available frame.
        if (!available(map)) {
            portraits = List.of();
            selected.clear();
            pressed = false;
            box = null;
            return List.of();
        }
        class_310 mc = class_310.method_1551();
        MapCamera camera = NativeMapTerrain.camera();
        ArrayList<Portrait> next = new ArrayList<>();
        LinkedHashSet<UUID> present = new LinkedHashSet<>();
        class_1297 vehicle = mc.field_1724.method_5765()
                ? mc.field_1724.method_5668()
                : null;
        // Skipped companions are never added to present, so retainAll below also removes them from
        // the selection.
        for (class_1297 companion : Provider.INSTANCE.visibleCompanions(mc.field_1687)) {
            if (vehicle != null && companion.method_5668() == vehicle
                    || companion.method_31481()
                    || mc.field_1687.method_8469(companion.method_5628())
                    != companion) {
                continue;
            }
            // Recorded before the on-screen test, so companions that are merely off-screen keep
            // their selection.
            present.add(companion.method_5667());
            class_243 position = companion.method_30950(partialTicks);
            // Projects the entity's interpolated position, offset upward by method_17682, into
            // screen coordinates.
            Vector3f point = camera.project(
                    position.field_1352,
                    position.field_1351 + companion.method_17682(),
                    position.field_1350);
            // Rejects non-finite results, depth outside -1 to 1, and points outside the screen;
            // for example x = -0.5 is rejected even though it would round to 0.
            if (!Float.isFinite(point.x)
                    || !Float.isFinite(point.y)
                    || Math.abs(point.z) > 1.0F
                    || point.x < 0.0F
                    || point.y < 0.0F
                    || point.x >= map.field_22789
                    || point.y >= map.field_22790) {
                continue;
            }
            next.add(new Portrait(
                    companion,
                    Math.round(point.x),
                    Math.round(point.y),
                    selected.contains(companion.method_5667())));
        }
        selected.retainAll(present);
        // Unselected portraits come first (false sorts before true), then by y, then by UUID for a
        // stable order; selected ones therefore draw last and on top.
        next.sort(Comparator
                .comparing(Portrait::selected)
                .thenComparingInt(Portrait::y)
                .thenComparing(portrait -> portrait.entity.method_5667()));
        portraits = List.copyOf(next);
        return portraits;
    }

    /**
     * Every condition must hold; the null check on access comes first so the final call cannot
     * dereference null.
     */
    private static boolean available(GuiMap map) {
        CompanionMapAccess access = Provider.INSTANCE;
        class_310 mc = class_310.method_1551();
        MapProcessor processor = map.getMapProcessor();
        return access != null
                && mc.field_1687 != null
                && mc.field_1724 != null
                && !GuiMap.hiddenUI
                && EarthClient.themed(map)
                && NativeMapTerrain.active()
                && processor.getWorld() == mc.field_1687
                && processor.isMapWorldUsable()
                && processor.isCurrentMultiworldWritable()
                && !processor.isCurrentMapLocked()
                && !processor.isConsideringNetherFairPlay()
                && mc.field_1687.method_27983().equals(
                processor.getMapWorld().getCurrentDimensionId())
                && access.available(mc.field_1687);
    }

    /**
     * Returning true consumes the press. It is refused for another screen, when unavailable, when
     * method_19355 reports something at the point, or while the right-click menu is open.
     */
    public static boolean press(GuiMap map, double x, double y, boolean shift) {
        if (screen != map
                || !available(map)
                || map.method_19355(x, y).isPresent()) {
            return false;
        }
        GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) {
            return false;
        }
        // hit only decides whether to consume the press; release finds the clicked portrait again
        // itself.
        Portrait hit = null;
        for (Portrait portrait : portraits) {
            if (Math.abs(portrait.x - x) <= PORTRAIT_RADIUS
                    && Math.abs(portrait.y - y) <= PORTRAIT_RADIUS) {
                hit = portrait;
            }
        }
        // A plain press on empty map with nothing selected is left to the map, since release would
        // have nothing to do.
        if (hit == null && !shift && selected.isEmpty()) {
            return false;
        }
        pressed = true;
        extend = shift;
        startX = (int) x;
        startY = (int) y;
        box = null;
        return true;
    }

    public static void drag(double x, double y) {
        if (!pressed) {
            return;
        }
        // Example: from a press at (100,100), moving to (103,104) is 5 pixels away and starts a
        // box, while (103,103) is about 4.24 and still counts as a click. Once a box exists it
        // follows the cursor.
        if (box == null && Math.hypot(x - startX, y - startY) < 5) {
            return;
        }
        box = new Box(
                Math.min(startX, (int) x),
                Math.min(startY, (int) y),
                Math.max(startX, (int) x),
                Math.max(startY, (int) y));
    }

    public static boolean release(GuiMap map, double x, double y) {
        if (screen != map || !pressed) {
            return false;
        }
        // Includes the release point in the box before it is read.
        drag(x, y);
        Box area = box;
        // The gesture ends here even when the map has become unavailable, and the click is still
        // consumed.
        pressed = false;
        box = null;
        if (!available(map)) {
            return true;
        }
        if (area != null) {
            // A plain box replaces the selection while a shift box adds to it; once 32 are
            // selected, the remaining portraits are skipped in list order.
            if (!extend) {
                selected.clear();
            }
            for (Portrait portrait : portraits) {
                if (selected.size() < MAX_SELECTION
                        && portrait.x >= area.left
                        && portrait.x <= area.right
                        && portrait.y >= area.top
                        && portrait.y <= area.bottom) {
                    selected.add(portrait.entity.method_5667());
                }
            }
            return true;
        }
        // Scans from the end so the topmost drawn portrait wins when squares overlap.
        for (int i = portraits.size() - 1; i >= 0; i--) {
            Portrait portrait = portraits.get(i);
            if (Math.abs(portrait.x - x) <= PORTRAIT_RADIUS
                    && Math.abs(portrait.y - y) <= PORTRAIT_RADIUS) {
                if (!extend) {
                    selected.clear();
                }
                UUID id = portrait.entity.method_5667();
                // A shift click toggles: a selected id is removed, otherwise it is added if under
                // the cap. A plain click selects just this portrait.
                if (!extend || !selected.remove(id)) {
                    if (selected.size() < MAX_SELECTION) {
                        selected.add(id);
                    }
                }
                return true;
            }
        }
        // A plain click on known terrain sends the selected companions there
        class_243 point = NativeMapTerrain.pickKnown(x, y);
        if (!extend && point != null && !selected.isEmpty()) {
            // floor rather than a cast, so -0.5 becomes -1 instead of 0.
            class_2338 goal = new class_2338(
                    (int) Math.floor(point.field_1352),
                    (int) Math.floor(point.field_1351),
                    (int) Math.floor(point.field_1350));
            // Passes an immutable copy of the selection; a false result shows the player a
            // message.
            if (!Provider.INSTANCE.move(
                    class_310.method_1551().field_1687,
                    Set.copyOf(selected),
                    goal)) {
                PlayerNavigation.playerMessage(
                        "xaeroearth.navigation.companion_unavailable");
            }
        }
        return true;
    }

    public static Box box() {
        return box;
    }

    /**
     * Also clears the API's cache so the next frame re-reads the companions.
     */
    public static void clear() {
        screen = null;
        portraits = List.of();
        selected.clear();
        pressed = false;
        box = null;
        if (Provider.INSTANCE != null) {
            Provider.INSTANCE.clearSnapshot();
        }
    }

    private CompanionMapSelection() {
    }
}
