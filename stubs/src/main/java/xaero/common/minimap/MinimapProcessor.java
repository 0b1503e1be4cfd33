// Stand-in for Xaero's Minimap MinimapProcessor: the minimap's per-session processor (a type only).
package xaero.common.minimap;

public class MinimapProcessor {
}
