// Stand-in for Xaero's Minimap MinimapElementRenderer: draws one kind of minimap element (a type only).
package xaero.hud.minimap.element.render;

public abstract class MinimapElementRenderer<E, C> {
}
