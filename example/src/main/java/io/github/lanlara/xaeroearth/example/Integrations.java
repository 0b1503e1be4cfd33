/*
 * Builds the whole scene before any rendering. run puts each mod's data into that mod's own shared
 * registry: FTB claims, waystones, XaeroPlus drawings, a Create contraption and companions. It
 * then opens the world map, draws 41 frames, and writes the client's colour buffer to a PNG. Next,
 * view pulls the Earth view's internal objects out of NativeMapTerrain by reflection, and the run
 * prints what each integration produced from them. The closing clicks depend on the current
 * camera: screen projects the wolf through the same NativeMapTerrain camera the map frame uses,
 * and a frame is drawn at the terrain point before that point is clicked.
 */
package io.github.lanlara.xaeroearth.example;

import com.lanlara.companioncall.api.client.CompanionMapApi;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.ftb.mods.ftbchunks.client.map.MapManager;
import dev.ftb.mods.ftbteams.api.Team;

import host.SmallWorld;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.integration.companion.CompanionMapSelection;
import io.github.lanlara.xaeroearth.client.integration.create.ContraptionBlockRender;
import io.github.lanlara.xaeroearth.client.integration.create.CreateStructures;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.DrapedDrawings;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightField;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

import xaeroplus.Globals;
import xaeroplus.feature.drawing.ColorPickerWidget;
import xaeroplus.feature.render.ellipse.AbstractEllipseDrawFeature;
import xaeroplus.feature.render.ellipse.Ellipse;
import xaeroplus.feature.render.highlight.DirectChunkHighlightDrawFeature;
import xaeroplus.feature.render.line.AbstractLineDrawFeature;
import xaeroplus.feature.render.line.Line;
import xaeroplus.util.Color;

/**
 * The "integrations" scenario: the small world with every other mod's data in it (two chunks claimed by one FTB
 * team, three waystones of which two are activated, a XaeroPlus line, ellipse and highlighted chunk, a Create
 * contraption and two companions). The world map opens in the Earth view seen from above; the scenario prints what
 * each integration made of it, selects a companion by a click on its portrait and orders it to a point by a second
 * click on the terrain, and writes one frame to integrations.png.
 */
final class Integrations {
    static void run(class_310 client) throws Exception {
        client.openWindow(800, 500);
        class_638 world = SmallWorld.create();
        // The player is placed one block above the top surface, at the centre of block (0, 0).
        var player = client.join(world, 0.5, world.topY(0, 0) + 1, 0.5);
        MapProcessor processor = new MapProcessor(world, "example");
        processor.explore(0, 0, 4);
        WorldMapSession.setCurrentSession(new WorldMapSession(processor));
        class_5321<class_1937> overworld = world.method_27983();

        // A fresh manager is installed in the static field before any claims are made, so the two
        // claims below are the only ones it holds.
        MapManager.instance = new MapManager();
        // nameUUIDFromBytes gives a name-based UUID, so the team id is the same on every run; the
        // waystone helper relies on the same property.
        Team builders = new Team(UUID.nameUUIDFromBytes("builders".getBytes()), "Builders", 0x3070E0);
        MapManager.instance.dimension(overworld).claim(builders, 1, 1);
        MapManager.instance.dimension(overworld).claim(builders, 2, 1);

        WaystonesAPI.activate(player, waystone(world, overworld, 2, 2, "Spawn"));
        WaystonesAPI.activate(player, waystone(world, overworld, SmallWorld.HILL_X, SmallWorld.HILL_Z, "Hilltop"));
        // This waystone is placed but not activated for the player, unlike the two above.
        waystone(world, overworld, -10, -34, "Lakeside (never visited)");

        AbstractLineDrawFeature lines = new AbstractLineDrawFeature("Drawing-lines-saved", 2F);
        // Colours are packed ARGB ints; 0xFFE0C030 has alpha FF, so it is fully opaque.
        lines.lines.put(overworld, Map.of(new Line(-40, 36, 40, 30), 0xFFE0C030));
        AbstractEllipseDrawFeature ellipses = new AbstractEllipseDrawFeature("Drawing-ellipses-saved", 1.5F);
        ellipses.ellipses.put(overworld, Map.of(new Ellipse(SmallWorld.LAKE_X, SmallWorld.LAKE_Z, 14, 12), 0xFF30E0E0));
        DirectChunkHighlightDrawFeature highlights = new DirectChunkHighlightDrawFeature("Drawing-highlights");
        highlights.highlight(-3, 2, 0xA0FF40FF);
        // All three features are added to the draw manager's registry only after their contents
        // are filled in.
        Globals.drawManager.registry().addAll(List.of(lines, ellipses, highlights));

        Contraption blocks = new Contraption();
        // Fills a 7 by 3 slab of one block state at local y 0, spanning x -3 to 3 and z -1 to 1. A
        // chest carrying an Items tag sits on top of the slab's x 3 end.
        for (int x = -3; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) blocks.add(new class_2338(x, 0, z), class_2246.field_10340.method_9564(), null);
        }
        class_2487 chest = new class_2487();
        chest.method_10582("Items", "16 cobblestone");
        blocks.add(new class_2338(3, 1, 0), class_2246.field_10034.method_9564(), chest);
        AbstractContraptionEntity platform = new AbstractContraptionEntity(world, blocks);
        platform.method_5814(36.5, 84, -20.5);
        // angle and prevAngle are given the same value, so the two fields never differ.
        platform.angle = platform.prevAngle = 30;
        world.spawn(platform);

        class_1309 wolf = companion(world, -6, 8);
        class_1309 fox = companion(world, 10, 14);

        GuiMap map = new GuiMap(processor, 0, 0, 4.0);
        client.method_1507(map);
        // View and quality are set only after the map screen is open: the Earth view seen from
        // above, with fast terrain off.
        EarthPreferences.VIEW.set(EarthPreferences.View.TOP);
        EarthPreferences.FAST_TERRAIN.set(false);
        class_332 context = new class_332();
        // Frames and ticks go on while the claims are scanned and the tiles and the contraption are meshed.
        for (int i = 0; i < 40; i++) {
            // The point 400, 250 is the centre of the 800 by 500 window opened above.
            frame(map, context, 400, 250);
            client.method_1574();
            Thread.sleep(40);
        }
        // One more frame is drawn directly before the buffer is read, so the written image matches
        // this final frame.
        frame(map, context, 400, 250);
        Path png = Example.OUT.resolve("integrations.png");
        client.method_1522().readColor().method_4314(png);

        MapScope scope = MapScope.selected(processor);
        // view finds these objects by field name, so renaming a static field in NativeMapTerrain
        // or one of its superclasses breaks this line and the ones below.
        XaeroMapBridge bridge = view("bridge");
        for (MapMark claim : bridge.claims(scope)) {
            // The tint's low 24 bits are printed as the colour and its top byte in binary as the
            // edges. For example, a tint of 0x0F3070E0 prints colour 3070E0 and edges 1111;
            // toBinaryString drops leading zeros.
            System.out.printf("claim mark: %s colour %06X edges %s%n", claim.points(), claim.tint() & 0xFFFFFF,
                    Integer.toBinaryString(claim.tint() >>> 24));
        }
        for (MapMark stone : WaystonesOverlay.forMap(scope)) {
            System.out.println("waystone mark: \"" + stone.text() + "\" at " + stone.points().get(0));
        }
        DrapedDrawings drawings = view("drawings");
        // The drawings are projected with the same camera the map frames used, against the bridge
        // and the renderer field. The get(0) below needs at least one triangle to have come back.
        List<MapMark> draped = drawings.project(scope, NativeMapTerrain.camera(), bridge, view("renderer"));
        System.out.println("draped drawing marks: " + draped.size() + " triangles, colours " + draped.stream()
                .map(mark -> String.format("%08X", mark.tint())).distinct().toList() + ", first " + draped.get(0).points());
        MapHighlightField field = drawings.highlights();
        System.out.println("highlight field: " + field.width() + " x " + field.height() + " texels");
        // try-with-resources closes the KUI renderer once the contraption frame has been built and
        // printed.
        try (KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer()) {
            CreateStructures.Frame frame = CreateStructures.frame(scope, NativeMapTerrain.camera(), renderer, 1F);
            System.out.println("contraption draws: " + frame.terrain().size() + " tile(s)");
            for (ContraptionBlockRender block : frame.blocks()) {
                System.out.println("contraption block entity: " + block.entity() + " at " + block.worldCenter());
            }
        }

        // Keeps only the draw records that start with "model", with duplicates removed, from the
        // one context shared by every frame above.
        System.out.println("portrait draws: " + context.draws().stream().filter(draw -> draw.startsWith("model")).distinct().toList());
        // The click lands where the wolf's head projects with the current camera, which is also
        // where its portrait is drawn.
        int[] at = screen(wolf);
        click(map, at[0], at[1]);
        System.out.println("click on the portrait at " + at[0] + ", " + at[1] + ": selected "
                + CompanionMapSelection.frame(map, 0F).stream().filter(CompanionMapSelection.Portrait::selected)
                .map(portrait -> portrait.entity() == wolf ? "wolf" : "fox").toList());
        // A frame is drawn with the pointer at 250, 400 before the click at that same point.
        frame(map, context, 250, 400);
        click(map, 250, 400);
        // Orders are keyed by entity UUID. Any key that is not the wolf's method_5667 value is
        // labelled fox.
        System.out.println("click on the terrain at 250, 400: move order " + CompanionMapApi.ORDERS.entrySet().stream()
                .map(order -> (order.getKey().equals(wolf.method_5667()) ? "wolf" : "fox") + " to " + order.getValue())
                .toList() + " (the fox stays at " + fox.method_24515() + ")");

        // The widget is asked for a width of 600, and the width it actually reports is printed.
        System.out.println("XaeroPlus colour picker asked 600 wide over the map: "
                + new ColorPickerWidget(0, 0, 600, new Color(0xFFE0C030), color -> {}).width());
        System.out.println("wrote " + png);
    }

    /**
     * The waystone's id comes from its name, and it is placed one block above the top surface at
     * x, z.
     */
    private static Waystone waystone(class_638 world, class_5321<class_1937> dimension, int x, int z, String name) {
        return WaystonesAPI.place(new Waystone(UUID.nameUUIDFromBytes(name.getBytes()), dimension,
                new class_2338(x, world.topY(x, z) + 1, z), class_2561.method_43470(name)));
    }

    private static class_1309 companion(class_638 world, int x, int z) {
        class_1309 entity = new class_1309(world, 0.6, 0.85, 0.7);
        // The entity is centred in block x, z and placed one block above the top surface.
        entity.method_5814(x + 0.5, world.topY(x, z) + 1, z + 0.5);
        world.spawn(entity);
        CompanionMapApi.add(world, entity.method_5667(), entity.method_5628());
        return entity;
    }

    private static void frame(GuiMap map, class_332 context, int mouseX, int mouseY) {
        map.method_25394(context, mouseX, mouseY, 0F);
    }

    /** A left click: press and release. */
    private static void click(GuiMap map, int x, int y) {
        map.method_25402(x, y, 0);
        map.method_25406(x, y, 0);
    }

    /** Where the Earth view shows a companion's head, as its portrait does. */
    private static int[] screen(class_1309 entity) {
        // The position is taken at partial tick 0, raised by the entity's method_17682 value, and
        // projected through the map camera. The screen x and y are rounded to whole pixels, so
        // 212.6 and 87.4 become 213 and 87.
        class_243 at = entity.method_30950(0F);
        Vector3f point = NativeMapTerrain.camera().project(at.field_1352, at.field_1351 + entity.method_17682(), at.field_1350);
        return new int[] {Math.round(point.x), Math.round(point.y)};
    }

    /**
     * Starting at NativeMapTerrain, walks up the superclass chain until a class declares the named
     * field, makes it accessible, and reads it as a static field (null receiver). When the chain
     * runs out past Object, the last NoSuchFieldException is rethrown. The cast to T is unchecked,
     * so a type mismatch only shows up as a ClassCastException where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T view(String name) throws ReflectiveOperationException {
        Class<?> owner = NativeMapTerrain.class;
        while (true) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(null);
            } catch (NoSuchFieldException e) {
                owner = owner.getSuperclass();
                if (owner == null) throw e;
            }
        }
    }
}
