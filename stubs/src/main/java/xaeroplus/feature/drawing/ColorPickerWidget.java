// Stand-in for XaeroPlus's colour picker widget: a palette at (x, y) of the given width whose four entry boxes
// (alpha, red, green, blue, 0 to 255) edit the colour and report each change.
package xaeroplus.feature.drawing;

import java.util.function.Consumer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import xaeroplus.util.Color;

public class ColorPickerWidget {
    private final class_342[] colorEntryBoxes = new class_342[4];
    private final int width;
    private int argb;

    public ColorPickerWidget(int x, int y, int width, Color color, Consumer<Color> changed) {
        this.width = width;
        this.argb = color.getInt();
        // Each box takes a quarter of the width after the 4-pixel margin, less its 4-pixel gap.
        int box = (width - 4) / 4 - 4;
        for (int i = 0; i < 4; i++) {
            int shift = 24 - 8 * i;
            class_342 entry = new class_342(class_310.method_1551().field_1772, x + 4 + i * (box + 4), y + 4, box, 16,
                    class_2561.method_43470("ARGB".substring(i, i + 1)));
            entry.method_1880(3);
            entry.method_1852(String.valueOf(argb >>> shift & 0xFF));
            entry.method_1863(text -> {
                try {
                    int value = Math.max(0, Math.min(255, Integer.parseInt(text)));
                    argb = argb & ~(0xFF << shift) | value << shift;
                    changed.accept(new Color(argb));
                } catch (NumberFormatException ignored) {
                    // A box being typed into may hold no number yet.
                }
            });
            colorEntryBoxes[i] = entry;
        }
    }

    /** Host side: the palette's width. */
    public int width() { return width; }
}
