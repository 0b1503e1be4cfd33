// Stand-in for Xaero's World Map GuiRightClickMenu: the open right-click menu over a screen; choosing an entry
// runs it and closes the menu.
package xaero.map.gui.dropdown.rightclick;

import java.util.List;
import net.minecraft.class_437;

public class GuiRightClickMenu {
    private final class_437 screen;
    private final List<RightClickOption> options;
    private boolean closed;

    public GuiRightClickMenu(class_437 screen, List<RightClickOption> options) {
        this.screen = screen;
        this.options = List.copyOf(options);
    }

    public boolean isClosed() { return closed; }

    /** Host side: the entries, in menu order. */
    public List<RightClickOption> options() { return options; }

    /** Host side: clicks entry i. */
    public void select(int i) {
        closed = true;
        options.get(i).onAction(screen);
    }

    public void close() { closed = true; }
}
