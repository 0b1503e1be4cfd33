// Stand-in for Minecraft's SlotActionType (only the hotbar swap is used).
package net.minecraft;

public enum class_1713 {
    field_7791 // SWAP
}
