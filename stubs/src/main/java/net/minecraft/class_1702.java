// Stand-in for Minecraft's HungerManager: the food level (full by default).
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;

    /** getFoodLevel, setFoodLevel. */
    public int method_7586() { return foodLevel; }
}
