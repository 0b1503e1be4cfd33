// Stand-in for Xaero's World Map screen (GuiMap): a top-down map of one MapProcessor around a camera position, at
// a scale in screen pixels per block. A right-click remembers the block under the pointer and opens the
// right-click menu with the map's options.
package xaero.map.gui;

import java.util.ArrayList;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_5321;
import xaero.map.MapProcessor;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaero.map.region.MapBlock;

public class GuiMap extends net.minecraft.class_437 implements IRightClickableElement {
    /** The map's interface is hidden (F1). */
    public static boolean hiddenUI;
    private final MapProcessor mapProcessor;
    private final double cameraX;
    private final double cameraZ;
    private final double scale;
    private int rightClickX;
    private int rightClickY;
    private int rightClickZ;
    private class_5321<class_1937> rightClickDim;
    private GuiRightClickMenu rightClickMenu;

    public GuiMap(MapProcessor mapProcessor, double cameraX, double cameraZ, double scale) {
        super(class_2561.method_43470("World Map"));
        this.mapProcessor = mapProcessor;
        this.cameraX = cameraX;
        this.cameraZ = cameraZ;
        this.scale = scale;
    }

    public MapProcessor getMapProcessor() { return mapProcessor; }

    @Override
    public ArrayList<RightClickOption> getRightClickOptions() { return new ArrayList<>(); }

    /** mouseClicked: the right button (1) opens the menu for the block under the pointer. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 1) return false;
        rightClickX = (int) Math.floor(cameraX + (mouseX - field_22789 / 2.0) / scale);
        rightClickZ = (int) Math.floor(cameraZ + (mouseY - field_22790 / 2.0) / scale);
        MapBlock block = mapProcessor.getMapBlock(rightClickX, rightClickZ);
        // 32767 stands for an unknown height.
        rightClickY = block == null ? 32767 : block.getHeight();
        rightClickDim = mapProcessor.getMapWorld().getCurrentDimensionId();
        rightClickMenu = new GuiRightClickMenu(this, getRightClickOptions());
        return true;
    }

    /** render(context, mouseX, mouseY, delta): the map's widgets; the map itself is drawn by whoever hooks in. */
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {}

    /** mouseReleased: nothing of the map's own. */
    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    /** removed: the map screen closes. */
    @Override
    public void method_25432() {}

    /** Host side: the menu opened by the last right-click, or null. */
    public GuiRightClickMenu menu() { return rightClickMenu; }

    /** mouseDragged: the map has nothing to drag in this stand-in. */
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; }

    /** mouseMoved. */
    public void method_16014(double mouseX, double mouseY) {}
}
