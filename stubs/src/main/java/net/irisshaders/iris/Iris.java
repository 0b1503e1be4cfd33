// Stand-in for Iris (the shader-pack renderer): the pack in use and the dimension being rendered.
package net.irisshaders.iris;

import java.util.Optional;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.class_310;

public final class Iris {
    private static ShaderPack currentPack;

    private Iris() {}

    public static Optional<ShaderPack> getCurrentPack() { return Optional.ofNullable(currentPack); }

    /** The client world's dimension, the overworld outside a world. */
    public static NamespacedId getCurrentDimension() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return new NamespacedId("minecraft", "overworld");
        var id = client.field_1687.method_27983().method_29177();
        return new NamespacedId(id.method_12836(), id.method_12832());
    }

    /** Host side: the pack the player picked on the shader-pack screen; null turns shaders off. */
    public static void setCurrentPack(ShaderPack pack) { currentPack = pack; }
}
