// Stand-in for Minecraft's Fluid: empty, water or lava, each with its tag.
package net.minecraft;

public final class class_3611 {
    final class_6862<class_3611> tag;

    class_3611(class_6862<class_3611> tag) { this.tag = tag; }
}
