// Stand-in for XaeroPlus's Drawing module: the colour new drawings take.
package xaeroplus.module.impl;

import xaeroplus.util.Color;

public final class Drawing {
    /** Host side: the colour picked for drawing. */
    public Color color = new Color(0xFFE04040);

    public Color getDrawingColor() { return color; }
}
