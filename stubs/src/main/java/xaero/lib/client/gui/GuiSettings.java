// Stand-in for Xaero Lib's GuiSettings: a settings screen showing a list of entries.
package xaero.lib.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class GuiSettings extends class_437 {
    protected final class_437 parent;
    protected final class_437 escape;
    protected ISettingEntry[] entries;

    public GuiSettings(class_2561 title, class_437 parent, class_437 escape) {
        super(title);
        this.parent = parent;
        this.escape = escape;
        this.entries = new ISettingEntry[0];
    }

    /** Host side: the entries in screen order. */
    public ISettingEntry[] getEntries() { return entries.clone(); }
}
