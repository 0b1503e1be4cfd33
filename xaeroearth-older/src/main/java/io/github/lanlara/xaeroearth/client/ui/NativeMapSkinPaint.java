/*
 * Paints parts of the native map skin using state shared through NativeMapSkinState: textured
 * button icons styled from the document, the settings surface colour, and queued tooltips. Icon
 * drawing sets the shared iconTint and iconOffset before each renderer call and clears the tint
 * afterwards, so renderers can read them only during that call. Icons overlapping an open menu are
 * drawn as up to four rectangles around it.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.parser.Color;
import io.github.lanlara.kltytonui.style.Background;
import io.github.lanlara.kltytonui.style.Text;
import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.util.List;

import net.minecraft.class_339;

import xaero.map.gui.GuiTexturedButton;

final class NativeMapSkinPaint extends NativeMapSkinState {
    private NativeMapSkinPaint() {
    }

    static <G> void icons(G graphics, int mouseX, int mouseY, IconRenderer<G> renderer) {
        WidgetBounds menu = openMenuBounds();
        for (WidgetView view : widgets) {
            class_339 widget = view.widget();
            if (!widget.field_22764 || !(widget instanceof GuiTexturedButton button)) {
                continue;
            }
            Element element = document.querySelector("[data-native-key=\"widget-" + view.id() + "\"] .mc-button");
            // The tint is the text colour of the matching .mc-button element, or null when nothing
            // matches.
            iconTint = element == null ? null : Text.of(element).color.getValue();
            // Example: an active element on a widget with field_22763 set that is hovered gives 1
            // + 1 = 2; no element and no hover gives -1.
            iconOffset = (element != null && element.isActive ? 1 : -1) + (widget.field_22763 && NativeMapSkin.hovered(
                    widget) ? 1 : 0);
            try {
                int left = NativeMapSkin.x(button);
                int top = NativeMapSkin.y(button);
                int right = left + button.method_25368();
                int bottom = top + button.method_25364();
                // Edges that only touch, such as right equal to menu.x(), count as no overlap, so
                // the whole icon is drawn.
                if (menu == null || right <= menu.x() || left >= menu.x() + menu.width() || bottom <= menu.y() || top
                        >= menu.y() + menu.height()) {
                    renderer.draw(graphics, button, mouseX, mouseY);
                    continue;
                }
                // The icon overlaps the open menu: draw only the parts left, right, above and below it.
                region(graphics, button, mouseX, mouseY, left, top, Math.min(right, menu.x()), bottom, renderer);
                region(graphics, button, mouseX, mouseY, Math.max(left, menu.x() + menu.width()), top, right, bottom,
                        renderer);
                // The above and below strips use only the menu's columns so they don't redraw the
                // left and right strips; icon 0..20 against a menu at 10 with width 30 gives left
                // 0..10, right 40..20 (skipped), middle 10..20.
                int middleLeft = Math.max(left, menu.x());
                int middleRight = Math.min(right, menu.x() + menu.width());
                region(graphics, button, mouseX, mouseY, middleLeft, top, middleRight, Math.min(bottom, menu.y()),
                        renderer);
                region(graphics, button, mouseX, mouseY, middleLeft, Math.max(top, menu.y() + menu.height()), middleRight,
                        bottom, renderer);
            } finally {
                // Runs even if the renderer throws, so later drawing never inherits this tint.
                iconTint = null;
            }
        }
    }

    private static <G> void region(G g, GuiTexturedButton button, int mx, int my, int l, int t, int r, int b,
                                   IconRenderer<G> renderer) {
        // Empty or inverted rectangles are dropped here.
        if (r > l && b > t) {
            renderer.drawRegion(g, button, mx, my, l, t, r, b);
        }
    }

    static Integer settingsColor() {
        // The cached element is looked up again when it is detached or the document's refresh
        // generation has changed.
        long generation = document.getRefreshGeneration();
        if (settingsSurface == null || !settingsSurface.isConnected() || settingsSurfaceGeneration != generation) {
            settingsSurface = document.querySelector(".xaeroearth-settings-surface");
            settingsSurfaceGeneration = generation;
        }
        return settingsSurface == null ? null : Color.parse(Background.of(settingsSurface).color);
    }

    static List<TooltipView> pendingTooltips(Object graphics) {
        if (graphics != renderedExtractor || graphics != tooltipExtractor || tooltips.isEmpty()) {
            return List.of();
        }
        List<TooltipView> pending = List.copyOf(tooltips);
        // The queue is drained even when the screen check below fails, so stale tooltips are
        // discarded.
        tooltips.clear();
        return screen != null && NativeMapSkin.currentScreen() == screen && EarthPreferences.ENABLED.get() ? pending : List.of();
    }

    interface IconRenderer<G> {
        void draw(G graphics, GuiTexturedButton button, int mouseX, int mouseY);

        void drawRegion(G graphics, GuiTexturedButton button, int mouseX, int mouseY, int left, int top, int right,
                        int bottom);
    }
}
