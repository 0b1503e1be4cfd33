/*
 * A small text-entry screen, shown over the map, for naming a note or waypoint. It lays out one
 * input field with done and cancel buttons, keeps the typed text in a field that outlives each
 * layout, and on done passes the stripped text to the save callback before it returns to the
 * parent screen.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import io.github.lanlara.xaeroearth.client.ClientScreen;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class MapMarkEditor extends class_437 {
    private final class_437 parent;
    private final Consumer<String> save;
    private class_342 input;
    /**
     * Copied from the input on each change, so the text survives when the screen is laid out again
     * and the field is rebuilt.
     */
    private String value;

    MapMarkEditor(final class_437 parent, final class_2561 title, final String value, final Consumer<String> save) {
        super(title);
        this.parent = parent;
        this.value = value;
        this.save = save;
    }

    @Override
    protected void method_25426() {
        // The panel width is the screen width minus 30, kept between 90 and 280; a 200-wide screen
        // gives 170.
        final int panel = Math.min(280, Math.max(90, this.field_22789 - 30));
        final int x = (this.field_22789 - panel) / 2;
        final int y = this.field_22790 / 2 - 19;
        this.input = new class_342(this.field_22793, x, y, panel, 20, this.method_25440());
        // Applies the same limit as MapMark.TEXT_LIMIT, so saved text cannot fail the mark's
        // length check.
        this.input.method_1880(MapMark.TEXT_LIMIT);
        this.input.method_1852(this.value);
        this.input.method_1863(text -> this.value = text);
        this.method_37063(this.input);
        final int buttonWidth = (panel - 6) / 2;
        this.method_37063(MapMarkWidgets.button(ClientScreen.viewLabel("gui.done"),
                x, y + 26, buttonWidth, this::finish));
        this.method_37063(MapMarkWidgets.button(ClientScreen.viewLabel("gui.cancel"),
                x + buttonWidth + 6, y + 26, buttonWidth, this::method_25419));
    }

    /**
     * Blank or whitespace-only text keeps the editor open and saves nothing.
     */
    private void finish() {
        final String label = this.value.strip();
        if (label.isEmpty()) {
            return;
        }
        this.save.accept(label);
        this.method_25419();
    }

    @Override
    public void method_25419() {
        ClientScreen.open(class_310.method_1551(), this.parent);
    }
}
