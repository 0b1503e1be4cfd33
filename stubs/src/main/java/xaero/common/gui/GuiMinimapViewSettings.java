// Stand-in for Xaero's Minimap's GuiMinimapViewSettings: the minimap view settings screen; the host gives it
// the entries it shows.
package xaero.common.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import xaero.lib.client.gui.ISettingEntry;
import xaero.lib.client.gui.config.ConfigScreenContext;
import xaero.lib.client.gui.config.EditConfigScreen;

public class GuiMinimapViewSettings extends EditConfigScreen {
    public GuiMinimapViewSettings(class_437 parent, class_437 escape, ConfigScreenContext context,
            ISettingEntry... entries) {
        super(class_2561.method_43470("Minimap View Settings"), parent, escape, context);
        this.entries = entries.clone();
    }
}
