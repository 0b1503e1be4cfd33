// Stand-in for Minecraft's Camera: the game camera the world is rendered from (only passed along by the mod).
package net.minecraft;

public class class_4184 {
}
