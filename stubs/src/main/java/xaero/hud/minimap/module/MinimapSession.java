// Stand-in for Xaero's Minimap MinimapSession: the minimap's session in a world (a type only).
package xaero.hud.minimap.module;

public class MinimapSession {
}
