// Stand-in for Xaero Lib's EditConfigScreen: a settings screen that edits a config in a context.
package xaero.lib.client.gui.config;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import xaero.lib.client.gui.GuiSettings;

public class EditConfigScreen extends GuiSettings {
    private final ConfigScreenContext context;

    public EditConfigScreen(class_2561 title, class_437 parent, class_437 escape, ConfigScreenContext context) {
        super(title, parent, escape);
        this.context = context;
    }

    public ConfigScreenContext getContext() { return context; }
}
