// Stand-in for Minecraft's DrawContext (GuiGraphics): the text draws asked of it, and its fills, items and entity
// models, kept in order for the host to read (the stand-in host has no font or item renderer).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> texts = new ArrayList<>();
    private final List<String> draws = new ArrayList<>();

    /** drawText(font, text, x, y, color, shadow): returns the x after the text. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        texts.add(String.format("\"%s\" at (%d, %d) colour %08X%s", text, x, y, color, shadow ? " shadowed" : ""));
        return x + font.method_1727(text);
    }

    /** fill(x1, y1, x2, y2, color). */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draw(String.format("fill (%d, %d)-(%d, %d) colour %08X", x1, y1, x2, y2, color));
    }

    /** enableScissor(x1, y1, x2, y2), disableScissor. */
    public void method_44379(int x1, int y1, int x2, int y2) { draw(String.format("scissor (%d, %d)-(%d, %d)", x1, y1, x2, y2)); }
    public void method_44380() { draw("scissor off"); }

    /** drawItem(stack, x, y): the 16-pixel icon with its corner at (x, y). */
    public void method_51427(class_1799 stack, int x, int y) { draw(String.format("item %s at (%d, %d)", stack, x, y)); }

    /** Host side: records a draw other than text. */
    public void draw(String what) { draws.add(what); }

    /** Host side: the fills, items and models drawn so far. */
    public List<String> draws() { return draws; }

    /** Host side: the texts drawn so far. */
    public List<String> texts() { return texts; }
}
