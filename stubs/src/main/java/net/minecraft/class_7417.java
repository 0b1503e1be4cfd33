// Stand-in for Minecraft's TextContent: what a text holds (a literal or a translation).
package net.minecraft;

public interface class_7417 {
}
