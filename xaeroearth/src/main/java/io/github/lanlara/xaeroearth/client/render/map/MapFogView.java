package io.github.lanlara.xaeroearth.client.render.map;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

/** What the fog pass needs of a frame: the target's aspect, 1 in caves, and the depth of "nothing drawn" in NDC. */
public record MapFogView(float aspect, float cave, float far) {
    public static MapFogView of(MapCamera camera, boolean cave, float far) {
        return new MapFogView(camera.targetWidth() / (float) camera.targetHeight(), cave ? 1F : 0F, far);
    }
}
