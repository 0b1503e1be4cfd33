// Stand-in for Minecraft's ClientPlayNetworkHandler: the client's connection to the world it plays in (a type only).
package net.minecraft;

public class class_634 {
}
