// Stand-in for Xaero's Minimap MinimapElementRenderInfo: what one minimap element pass draws for (a type only).
package xaero.hud.minimap.element.render;

public class MinimapElementRenderInfo {
}
