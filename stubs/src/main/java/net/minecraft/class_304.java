// Stand-in for Minecraft's KeyBinding (KeyMapping): only the type, which XaeroPlus settings carry.
package net.minecraft;

public class class_304 {
}
