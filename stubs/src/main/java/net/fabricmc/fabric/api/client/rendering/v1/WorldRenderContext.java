// Stand-in for Fabric API's world render context: the camera-relative pose, the projection and the camera.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import org.joml.Matrix4f;

public interface WorldRenderContext {
    class_4587 matrixStack();

    Matrix4f projectionMatrix();

    class_4184 camera();
}
