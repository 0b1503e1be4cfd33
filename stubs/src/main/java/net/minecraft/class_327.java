// Stand-in for Minecraft's TextRenderer (font): text widths as the default font measures them, 6 pixels for most
// characters (5 wide plus 1 of spacing), narrower for i, l, ., ', ! and space, and trimming to a width.
package net.minecraft;

public class class_327 {
    private static int width(int codePoint) {
        return switch (codePoint) {
            case 'i', '.', ',', ':', ';', '!', '\'', '|' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', '[', ']', ' ' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            case '@', '~', '\u2026' -> 7;
            default -> 6;
        };
    }

    /** getWidth(text). */
    public int method_1727(String text) {
        return text.codePoints().map(class_327::width).sum();
    }

    /** trimToWidth(text, width): the longest start of text no wider than width. */
    public String method_27523(String text, int maxWidth) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            if (used + width(codePoint) > maxWidth) break;
            used += width(codePoint);
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }
}
