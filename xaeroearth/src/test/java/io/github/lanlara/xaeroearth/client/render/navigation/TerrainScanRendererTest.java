/*
 * Renders one terrain-scan pulse over a flat test world seen from straight above. It then checks,
 * along the middle screen row, that the brightest green lies near the pulse's radius and that
 * pixels past it keep the clear colour.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.SmallWorld;

import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

class TerrainScanRendererTest {
    @Test
    void thePulseLightsTheGroundAtItsRadiusAndNothingBeyond(@TempDir Path game) {
        class_310 client = class_310.start(game);
        client.openWindow(256, 256);
        client.field_1687 = SmallWorld.create();
        // Looking straight down at flat ground 40 blocks below: the screen's half width is 40 blocks.
        Matrix4f view = new Matrix4f().rotateX((float) Math.PI / 2);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(90), 1, 0.5F, 100);
        // The ground point 40 blocks below the eye is projected so its depth can be written into
        // the whole depth buffer, which stands in for drawn terrain.
        Vector4f ground = new Matrix4f(projection).mul(view).transform(new Vector4f(0, -40, 0, 1));
        class_276 target = client.method_1522();
        target.method_1235(true);
        GL11.glClearColor(0.2F, 0.2F, 0.2F, 1);
        // Clip-space z over w runs from -1 to 1, and the depth buffer from 0 to 1, hence the (z +
        // 1) / 2.
        GL11.glClearDepth((ground.z / ground.w + 1) / 2);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        class_243 camera = new class_243(100.5, 105, -30.5);
        TerrainScan.start(client.field_1687, camera.method_1031(0, -40, 0), 0);
        // 28 ticks in, the front has travelled out to 28 blocks and the fade has just begun.
        for (int tick = 0; tick < 28; tick++) TerrainScan.tick(client.field_1687);
        TerrainScanRenderer.draw(client, view, projection, camera);

        class_1011 image = target.readColor();
        int brightest = 129;
        // Only the right half of the middle row is searched, from the column past the centre to
        // the edge.
        for (int x = 129; x < 256; x++) if (green(image, x) > green(image, brightest)) brightest = x;
        // The offset of the pixel centre from column 128 is scaled so that 128 pixels make 40
        // blocks; pixel 218, for example, gives 90.5 / 128 * 40 ≈ 28.3 blocks.
        double blocks = (brightest + 0.5 - 128) / 128 * 40;
        assertTrue(blocks > 27 && blocks < 31, "front at " + blocks + " blocks");
        assertTrue(green(image, brightest) > 170);
        // 0.2 of 255 is 51, the cleared green, allowed to be off by one.
        assertEquals(51, green(image, 255), 1, "beyond the front the scene is left alone");
        TerrainScanRenderer.close();
    }

    private static int green(class_1011 image, int x) {
        // Bits 8 to 15 hold green whether the packed pixel is ABGR or ARGB.
        return image.method_4315(x, 128) >> 8 & 0xFF;
    }
}
