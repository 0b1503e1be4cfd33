// Stand-in for FTB Library's XZ: a pair of horizontal coordinates.
package dev.ftb.mods.ftblibrary.math;

public record XZ(int x, int z) {}
