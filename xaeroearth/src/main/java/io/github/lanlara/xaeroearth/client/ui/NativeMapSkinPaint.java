/*
 * Paints the foreground icons of native map widgets so they line up with elements laid out by a
 * styled document, reads the settings surface colour, and hands out queued tooltips. For each
 * visible widget with a native foreground, icons finds its button element and computes an offset
 * from the widget to that element's centre. It then moves the widget by that offset, has an
 * IconRenderer draw it, and moves it back. When an open menu overlaps a widget, only the parts
 * outside the menu are drawn. The widget views, document, caches and iconTint are shared state
 * inherited from NativeMapSkinState.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.parser.Color;
import io.github.lanlara.kltytonui.style.Background;
import io.github.lanlara.kltytonui.style.Text;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mixin.GuiTexturedButtonAccess;

import java.util.List;

import net.minecraft.class_339;

import xaero.map.gui.GuiTexturedButton;

final class NativeMapSkinPaint extends NativeMapSkinState {

    private NativeMapSkinPaint() {
    }

    /**
     * Draws nothing while mountingControls() is true; the mouse position passed to the renderer is
     * shifted by the same offset as the widget, so hover checks inside the renderer match the
     * moved icon.
     */
    static <G> void icons(G graphics, int mouseX, int mouseY, IconRenderer<G> renderer) {
        if (mountingControls()) return;
        WidgetBounds menu = openMenuBounds();
        double scale = document.getViewport().renderScale();
        for (WidgetView view : widgets) {
            class_339 widget = view.widget();
            if (!widget.field_22764 || !hasNativeForeground(widget)) continue;
            String selector = "[data-native-key=\"widget-" + view.id() + "\"] .mc-button";
            Element button = queryCached(selector);
            // Only GuiTexturedButton widgets get the element's text colour as a tint; every other
            // widget gets null, and the finally block clears it after each widget.
            iconTint = button != null && widget instanceof GuiTexturedButton
                    ? Text.of(button).color.getValue() : null;
            int originalX = NativeMapSkin.x(widget), originalY = NativeMapSkin.y(widget);
            boolean swatch = isDrawingSwatch(widget);
            // Swatches centre on the button element itself; other widgets look for a nested anchor
            // element.
            Element anchor = button == null || swatch ? button
                    : queryCached(selector + " .xaeroearth-native-anchor");
            double centerX = originalX + widget.method_25368() / 2.0;
            // Fallback centre when no usable element box exists: for a height of 20, a swatch
            // centres at 10 and other widgets at 9.
            double centerY = originalY + widget.method_25364() * (swatch ? 0.5 : 0.45);
            if (anchor != null) {
                Element.DOMRect bounds = anchor.getBoundingClientRect();
                // A zero-width or zero-height box keeps the fallback centre; document coordinates
                // are multiplied by the render scale to reach widget coordinates.
                if (bounds.width > 0 && bounds.height > 0) {
                    centerX = (bounds.left + bounds.width / 2.0) * scale;
                    centerY = (bounds.top + bounds.height / 2.0) * scale;
                }
            }
            int width = widget.method_25368(), height = widget.method_25364();
            // Textured buttons replace the 10x10 default at offset 6 with their own texture size,
            // centred: a width of 20 with a texture width of 16 gives textureX 2.
            int textureWidth = 10, textureHeight = 10, textureX = 6, textureY = 6;
            if (widget instanceof GuiTexturedButtonAccess texturedButton) {
                textureWidth = texturedButton.earth$textureWidth();
                textureHeight = texturedButton.earth$textureHeight();
                textureX = width / 2 - textureWidth / 2; textureY = height / 2 - textureHeight / 2;
            }
            // Swatches test the half-open rectangle at the widget's original position; other
            // widgets use NativeMapSkin.hovered.
            boolean hovered = swatch
                    ? mouseX >= originalX && mouseX < originalX + width
                    && mouseY >= originalY && mouseY < originalY + height : NativeMapSkin.hovered(widget);
            // Example: centerX 105, textureWidth 10, originalX 90 and textureX 6 give 100 - 90 - 6
            // = 4.
            int deltaX = (int) Math.round(centerX - textureWidth / 2.0)
                    - originalX - textureX;
            // Adds one extra pixel down when field_22763 is set and the widget is hovered.
            int deltaY = (int) Math.round(centerY - textureHeight / 2.0)
                    - originalY - textureY + (widget.field_22763 && hovered ? 1 : 0);
            try {
                // The menu overlap test uses the original, unshifted bounds.
                int left = originalX, top = originalY, right = left + width, bottom = top + height;
                if (deltaX != 0 || deltaY != 0) {
                    NativeMapSkin.position(widget, originalX + deltaX, originalY + deltaY);
                }
                if (menu == null || right <= menu.x() || left >= menu.x() + menu.width()
                        || bottom <= menu.y() || top >= menu.y() + menu.height()) {
                    renderer.draw(graphics, widget, mouseX + deltaX, mouseY + deltaY);
                    continue;
                }
                // Draw only the parts of the widget that lie outside the open menu.
                int graphicsMouseX = mouseX + deltaX, graphicsMouseY = mouseY + deltaY;
                // Left strip, right strip, then the middle column above and below the menu; region
                // skips any strip with no area.
                region(graphics, widget, graphicsMouseX, graphicsMouseY, left, top,
                        Math.min(right, menu.x()), bottom, renderer);
                region(graphics, widget, graphicsMouseX, graphicsMouseY,
                        Math.max(left, menu.x() + menu.width()), top, right, bottom, renderer);
                int middleLeft = Math.max(left, menu.x());
                int middleRight = Math.min(right, menu.x() + menu.width());
                region(graphics, widget, graphicsMouseX, graphicsMouseY, middleLeft, top,
                        middleRight, Math.min(bottom, menu.y()), renderer);
                region(graphics, widget, graphicsMouseX, graphicsMouseY, middleLeft,
                        Math.max(top, menu.y() + menu.height()), middleRight, bottom, renderer);
            } finally {
                // Runs even if the renderer throws, so the widget is never left at the shifted
                // position.
                if (deltaX != 0 || deltaY != 0) NativeMapSkin.position(widget, originalX, originalY);
                iconTint = null;
            }
        }
    }

    private static <G> void region(G graphics, class_339 button, int mouseX, int mouseY,
                                   int left, int top, int right, int bottom, IconRenderer<G> renderer) {
        if (right > left && bottom > top) {
            renderer.drawRegion(graphics, button, mouseX, mouseY, left, top, right, bottom);
        }
    }

    /**
     * Looks the surface up again when the cached element is missing or disconnected or the
     * document's refresh generation has changed; returns null when no element matches.
     */
    static Integer settingsColor() {
        long generation = document.getRefreshGeneration();
        if (settingsSurface == null || !settingsSurface.isConnected()
                || settingsSurfaceGeneration != generation) {
            settingsSurface = document.querySelector(".xaeroearth-settings-surface");
            settingsSurfaceGeneration = generation;
        }
        return settingsSurface == null ? null : Color.parse(Background.of(settingsSurface).color);
    }

    /**
     * Returns tooltips only when graphics is both extractors; the queue is cleared here even if
     * the screen check or preference then discards them, so each tooltip is handed out at most
     * once.
     */
    static List<TooltipView> pendingTooltips(Object graphics) {
        if (graphics != renderedExtractor || graphics != tooltipExtractor || tooltips.isEmpty()) return List.of();
        List<TooltipView> pending = List.copyOf(tooltips);
        tooltips.clear();
        return screen == null || NativeMapSkin.currentScreen() != screen || !EarthPreferences.ENABLED.get()
                ? List.of() : pending;
    }

    interface IconRenderer<G> {
        void draw(G graphics, class_339 button, int mouseX, int mouseY);

        void drawRegion(G graphics, class_339 button, int mouseX, int mouseY,
                        int left, int top, int right, int bottom);
    }
}
