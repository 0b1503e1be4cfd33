// Stand-in for Minecraft's InGameHud: keeps the action-bar (overlay) message and how long it stays.
package net.minecraft;

public class class_329 {
    /** overlayMessage and overlayRemaining (ticks). */
    public class_2561 field_2018;
    public int field_2041;

    /** setOverlayMessage(message, tinted). */
    public void method_1758(class_2561 message, boolean tinted) {
        field_2018 = message;
        field_2041 = 60;
    }
}
