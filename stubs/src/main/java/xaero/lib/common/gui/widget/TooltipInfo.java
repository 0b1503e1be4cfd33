// Stand-in for Xaero Lib's TooltipInfo: the lang key of a settings entry's tooltip.
package xaero.lib.common.gui.widget;

import net.minecraft.class_2561;

public class TooltipInfo {
    private final String key;

    public TooltipInfo(String key) {
        this.key = key;
    }

    /** Host side: the tooltip's text. */
    public class_2561 getText() { return class_2561.method_43471(key); }
}
