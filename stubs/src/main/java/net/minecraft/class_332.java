// Stand-in for Minecraft's DrawContext (GuiGraphics): the text draws asked of it, kept in order for the host to
// read (the stand-in host has no font renderer).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> texts = new ArrayList<>();

    /** drawText(font, text, x, y, color, shadow): returns the x after the text. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        texts.add(String.format("\"%s\" at (%d, %d) colour %08X%s", text, x, y, color, shadow ? " shadowed" : ""));
        return x + font.method_1727(text);
    }

    /** Host side: the texts drawn so far. */
    public List<String> texts() { return texts; }
}
