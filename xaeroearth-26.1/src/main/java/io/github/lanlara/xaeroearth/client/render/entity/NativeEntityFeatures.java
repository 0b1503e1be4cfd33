/*
 * Forwards a SubmitNodeStorage to the shared RenderService.INSTANCE; the class holds only this
 * static helper and cannot be instantiated.
 */
package io.github.lanlara.xaeroearth.client.render.entity;

import io.github.lanlara.kltytonui.fabric.RenderService;

import net.minecraft.client.renderer.SubmitNodeStorage;

final class NativeEntityFeatures {
    private NativeEntityFeatures() {
    }

    static void dispatch(SubmitNodeStorage nodes) {
        RenderService.INSTANCE.dispatchNativeFeatures(nodes);
    }
}
