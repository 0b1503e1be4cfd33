package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.function.Function;

import org.joml.Matrix4f;

/** The last frame drawn through the pack, for the pack's previous-frame matrices (its temporal effects). */
final class MapPackTemporalState {
    private MapCamera camera;
    private MapPackProjection projection;

    void reset() {
        camera = null;
        projection = null;
    }

    /**
     * Hands the frame the last frame's view and projection, moved onto this frame's focus (the map's matrices
     * work on points relative to it). Without a last frame, or across a change of view mode, they are this
     * frame's own and the pack is told to clear its history.
     */
    void begin(MapPackTarget frame, MapCamera current, MapPackProjection now, Function<Matrix4f, ?> adapter) {
        boolean clear = camera == null || !camera.mode().equals(current.mode());
        MapPackProjection previous = clear ? now : new MapPackProjection(
                new Matrix4f(projection.view()).translate((float) (current.x() - camera.x()),
                        (float) (current.y() - camera.y()), (float) (current.z() - camera.z())),
                projection.projection(), projection.viewScale());
        frame.previousMatrices(previous, adapter, clear);
    }

    void finish(MapCamera camera, MapPackProjection projection) {
        this.camera = camera;
        this.projection = projection;
    }
}
