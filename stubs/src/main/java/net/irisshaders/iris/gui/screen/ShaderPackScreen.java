// Stand-in for Iris's shader-pack screen: where the player picks a pack; here only its Done button.
package net.irisshaders.iris.gui.screen;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ShaderPackScreen extends class_437 {
    private final class_437 parent;

    public ShaderPackScreen(class_437 parent) {
        super(class_2561.method_43470("Shader Packs"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 75, field_22790 - 27, 150, 20).method_46431());
    }
}
