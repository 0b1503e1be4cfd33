// Stand-in for Minecraft's IntegratedServer: the single-player server inside the client (a type only).
package net.minecraft;

public class class_1132 {
}
