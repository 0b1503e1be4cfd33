// Stand-in for Xaero's World Map RightClickOption: one entry of a right-click menu, named by a translation key.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import xaero.map.gui.IRightClickableElement;

public abstract class RightClickOption {
    protected final String name;
    protected int index;
    protected final IRightClickableElement target;

    public RightClickOption(String name, int index, IRightClickableElement target) {
        this.name = name;
        this.index = index;
        this.target = target;
    }

    public class_2561 getDisplayName() { return class_2561.method_43471(name); }

    public abstract void onAction(class_437 screen);
}
