/*
 * Decides whether a box the size of the mover can travel in a straight line without hitting block
 * collision shapes or leaving loaded, in-border space. clear splits the move into spans of at most
 * six blocks. clearSpan checks that each span's swept box is loaded and then tests the segment
 * against each collision box grown by the footprint, which lets the mover be treated as a point.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3532;
import net.minecraft.class_638;

final class NavigationCollision {
    static boolean clear(class_638 level, class_1297 mover, class_238 footprint, class_243 from, class_243 to) {
        // Check the path in spans of at most six blocks.
        int parts = Math.max(1, (int) Math.ceil(from.method_1022(to) / 6.0D));
        class_243 start = from;
        for (int i = 1; i <= parts; i++) {
            // A 13-block move gives ceil(13 / 6) = 3 spans. The last span ends exactly at to, so
            // interpolation rounding leaves no gap.
            class_243 end = i == parts ? to : from.method_35590(to, i / (double) parts);
            if (!clearSpan(level, mover, footprint, start, end)) {
                return false;
            }
            start = end;
        }
        return true;
    }

    private static boolean clearSpan(class_638 level, class_1297 mover, class_238 footprint, class_243 from, class_243 to) {
        class_238 start = footprint.method_997(from);
        // The union covers the footprint at both ends, and only collisions inside it are fetched.
        class_238 sweep = start.method_991(footprint.method_997(to));
        if (!loaded(level, sweep)) {
            return false;
        }
        for (class_265 shape : level.method_20812(mover, sweep)) {
            for (class_238 block : shape.method_1090()) {
                // Here the block's min is reduced by the footprint's max and its max by the
                // footprint's min. A block from 0 to 1 in x with a footprint from -0.3 to 0.3
                // gives -0.3 to 1.3.
                class_238 occupied = new class_238(
                        block.field_1323 - footprint.field_1320,
                        block.field_1322 - footprint.field_1325,
                        block.field_1321 - footprint.field_1324,
                        block.field_1320 - footprint.field_1323,
                        block.field_1325 - footprint.field_1322,
                        block.field_1324 - footprint.field_1321);
                // The contains tests catch endpoints inside a block, and the raycast catches a
                // segment passing through one.
                if (occupied.method_1006(from) || occupied.method_1006(to) || occupied.method_992(from, to).isPresent()) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean loaded(class_638 level, class_238 box) {
        // Only the box's lower corner is checked against the world height range.
        int y = class_3532.method_15357(box.field_1322);
        if (level.method_31606(new class_2338(class_3532.method_15357(box.field_1323), y, class_3532.method_15357(box.field_1321)))
                || !NavigationPlatform.withinBorder(level, box)) {
            return false;
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates, so x from -1 to 17
        // checks chunks -1, 0 and 1.
        for (int x = class_3532.method_15357(box.field_1323) >> 4; x <= class_3532.method_15357(box.field_1320) >> 4; x++) {
            for (int z = class_3532.method_15357(box.field_1321) >> 4; z <= class_3532.method_15357(box.field_1324) >> 4; z++) {
                if (!level.method_2935().method_12123(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private NavigationCollision() {
    }
}
