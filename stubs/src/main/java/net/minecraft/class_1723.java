// Stand-in for Minecraft's PlayerScreenHandler: the player's own inventory screen (sync id 0). Its slots 9..35
// are the main inventory and 36..44 the hotbar.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723() { super(0); }
}
