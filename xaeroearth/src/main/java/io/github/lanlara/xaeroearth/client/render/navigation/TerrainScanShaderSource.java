/*
 * Loads a shader source from the xaeroearth shaders resource folder and returns it as UTF-8 text,
 * turning read failures into an IllegalStateException that names the resource.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_310;

final class TerrainScanShaderSource {
    static String read(class_310 minecraft, String path) {
        class_2960 id = class_2960.method_12829("xaeroearth:shaders/" + path);
        try (InputStream input = minecraft.method_1478().getResourceOrThrow(id).method_14482()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load terrain scan shader " + id, failure);
        }
    }

    private TerrainScanShaderSource() {
    }
}
