package io.github.lanlara.xaeroearth.example;

import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.lang.reflect.Field;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

/** The host does not apply mixins: this map screen is what GuiMapAccess makes of GuiMap, reading its fields by name. */
class EarthGuiMap extends GuiMap implements GuiMapAccess {
    EarthGuiMap(MapProcessor processor, double cameraX, double cameraZ, double scale) {
        super(processor, cameraX, cameraZ, scale);
    }

    private Object field(String name) {
        try {
            Field field = GuiMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public int earth$rightClickX() { return (int) field("rightClickX"); }
    @Override public int earth$rightClickY() { return (int) field("rightClickY"); }
    @Override public int earth$rightClickZ() { return (int) field("rightClickZ"); }
    @SuppressWarnings("unchecked")
    @Override public class_5321<class_1937> earth$rightClickDimension() { return (class_5321<class_1937>) field("rightClickDim"); }
    @Override public GuiRightClickMenu earth$rightClickMenu() { return (GuiRightClickMenu) field("rightClickMenu"); }
    @Override public double earth$cameraX() { return (double) field("cameraX"); }
    @Override public double earth$cameraZ() { return (double) field("cameraZ"); }
    @Override public double earth$scale() { return (double) field("scale"); }
}
