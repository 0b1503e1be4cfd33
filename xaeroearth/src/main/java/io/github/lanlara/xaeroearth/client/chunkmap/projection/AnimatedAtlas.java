package io.github.lanlara.xaeroearth.client.chunkmap.projection;

/** The atlas of animated block textures a tile source can offer its projected tiles; no source here has one. */
public final class AnimatedAtlas {
    private AnimatedAtlas() {
    }
}
