// Stand-in for Xaero Lib's ISettingEntry: one line of a settings screen.
package xaero.lib.client.gui;

import net.minecraft.class_2561;

public interface ISettingEntry {
    /** The text the entry's widget shows. */
    class_2561 getMessage();
}
