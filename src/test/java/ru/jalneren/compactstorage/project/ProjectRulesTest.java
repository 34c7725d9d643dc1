/*
 * Checks the rules the designer's jobs rest on. StructureImport.convert turns any supported format
 * into one NBT form, and StructurePlan.parse validates that form into cells plus a map of warning
 * counts. Limits and corrupt data come back as IllegalArgumentException messages, while dropped
 * blocks are only counted. The later tests run whole jobs through ProjectDesignerTest's screen
 * helpers and check build, undo and clearing against the world, the storage and
 * ConstructionLedger. The last test ties ConstructionChangeMixin's injection target to the refmap
 * and exercises the ledger's per-world claims.
 */
package ru.jalneren.compactstorage.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.TestHost.item;
import static ru.jalneren.compactstorage.TestHost.press;
import static ru.jalneren.compactstorage.project.ProjectDesignerTest.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2522;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.Inject;

import ru.jalneren.compactstorage.TestHost;
import ru.jalneren.compactstorage.mixin.ConstructionChangeMixin;

/** The rules the designer's jobs rest on. */
class ProjectRulesTest {
    static StructurePlan plan(String snbt) {
        // Parses the SNBT, converts the detected format, then parses and validates the result into
        // a plan.
        return StructurePlan.parse(StructureImport.convert(class_2522.method_10718(snbt)));
    }

    static String refusal(String snbt) {
        // Returns only the message, since each refusal is asserted by its text.
        return assertThrows(IllegalArgumentException.class, () -> plan(snbt)).getMessage();
    }

    @Test
    void planChecksAndLimits() {
        TestHost.newWorld();
        String stone = "palette:[{Name:'minecraft:stone'}],blocks:[{pos:[0,0,0],state:0}]";
        // A side of 129 is one past the accepted range.
        assertEquals("Размер каждой стороны: от 1 до 128 блоков", refusal("{size:[129,1,1]," + stone + "}"));
        // An empty palette with no blocks is refused rather than giving an empty plan.
        assertEquals("Некорректная палитра или слишком большая структура", refusal("{size:[1,1,1],palette:[],blocks:[]}"));
        assertEquals("Координаты вне структуры или повторяются", refusal("{size:[1,1,1],palette:[{Name:'minecraft:stone'}],"
                + "blocks:[{pos:[0,0,0],state:0},{pos:[0,0,0],state:0}]}"));
        // The plan still parses, but four blocks are dropped and each is counted under its own
        // cause: bedrock is not supported, 'triple' is not a valid slab type, the id is unknown,
        // and one entry's pos has only two coordinates.
        assertEquals(Map.of("Пока не поддерживается безопасная установка: minecraft:bedrock", 1, "Непонятное свойство: minecraft:oak_slab/type", 1,
                "Неизвестный блок: minecraft:no_such_block", 1, "Некорректная запись блока", 1), plan("{size:[4,1,1],palette:[{Name:'minecraft:stone'},"
                + "{Name:'minecraft:bedrock'},{Name:'minecraft:oak_slab',Properties:{type:'triple'}},{Name:'minecraft:no_such_block'}],"
                + "blocks:[{pos:[0,0,0],state:0},{pos:[1,0,0],state:1},{pos:[2,0,0],state:2},{pos:[3,0,0],state:3},{pos:[3,0],state:0}]}").warnings());

        class_2680 stoneState = plan("{size:[1,1,1]," + stone + "}").cells().get(0).state();
        List<StructurePlan.Cell> cells = new ArrayList<>();
        // Makes MAX_BLOCKS + 1 distinct positions by filling 128-wide rows, then 128-row layers;
        // for example, i = 16384 goes to 0, 0, 1.
        for (int i = 0; i <= StructurePlan.MAX_BLOCKS; i++)
            cells.add(new StructurePlan.Cell(new class_2338(i % 128, i / 128 % 128, i / 16384), stoneState));
        // The constructor accepts the oversize list, so only parse enforces the block limit, in
        // both NBT forms; the compact form reports it as damage.
        StructurePlan huge = new StructurePlan(cells, new class_2338(128, 128, 128));
        assertEquals("Постройка должна содержать 1–32768 непустых блоков", assertThrows(IllegalArgumentException.class, () -> StructurePlan.parse(huge.toNbt())).getMessage());
        assertEquals("Повреждён компактный план", assertThrows(IllegalArgumentException.class, () -> StructurePlan.parse(huge.toCompactNbt())).getMessage());
    }

    static List<String> cells(StructurePlan plan) {
        // Each cell becomes its position's method_23854 text plus the state's toString, e.g. 0, 0,
        // 0 Block{minecraft:stone}.
        return plan.cells().stream().map(cell -> cell.pos().method_23854() + " " + cell.state()).toList();
    }

    @Test
    void formatsDecodeTheirPackedBlocksAndRefuseBrokenData() {
        TestHost.newWorld();
        String sponge = "{Version:2,Width:1s,Height:1s,Length:1s,Palette:{'minecraft:glass':%s},BlockData:[B;%s]}";
        // BlockData is varint-encoded: -106 is byte 0x96, whose low seven bits give 22 and whose
        // set high bit carries on into byte 1, so the index is 22 + 1×128 = 150, matching the
        // palette.
        assertEquals(List.of("0, 0, 0 Block{minecraft:glass}"), cells(plan(sponge.formatted("150", "-106,1"))));
        // A single-cell schematic with two data bytes has one too many.
        assertEquals("Лишние данные блоков Sponge", refusal(sponge.formatted("0", "0,0")));
        // Two names mapped to the same index 0 are refused.
        assertEquals("Повтор индекса палитры Sponge", refusal(sponge.formatted("0,'minecraft:stone':0", "0")));

        List<String> names = List.of("air", "stone", "glass", "cobblestone", "oak_planks");
        long[] packed = new long[2];
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            // Packs palette index i % 5 into 3 bits at bit offset 3i, spilling into the second
            // long past bit 63; cell 21 takes bits 63 to 65 and straddles both longs.
            for (int bit = 0; bit < 3; bit++) if ((i % 5 >> bit & 1) != 0) packed[(i * 3 + bit) / 64] |= 1L << (i * 3 + bit) % 64;
            // Index 0 is air and yields no cell, so only non-air positions are expected.
            if (i % 5 != 0) expected.add(i + ", 0, 0 Block{minecraft:" + names.get(i % 5) + "}");
        }
        String region = "{Position:{x:0,y:0,z:0},Size:{x:%d,y:1,z:1},BlockStatePalette:[%s],BlockStates:[L;%s]}";
        String palette = String.join(",", names.stream().map(name -> "{Name:'minecraft:" + name + "'}").toList());
        assertEquals(expected, cells(plan("{Version:6,Regions:{a:" + region.formatted(22, palette, packed[0] + "L," + packed[1] + "L") + "}}")));
        // 22 cells at 3 bits need 66 bits, which one long cannot hold, so the array is refused.
        assertEquals("Повреждён массив блоков Litematica", refusal("{Version:6,Regions:{a:" + region.formatted(22, palette, packed[0] + "L") + "}}"));
        // Regions a and b each have one cell at 0, 0, 0 that decodes to stone (1) and glass (2);
        // different blocks where regions overlap are refused, with the position named.
        assertEquals("Разные блоки в перекрывающихся областях: 0, 0, 0", refusal("{Version:6,Regions:{a:" + region.formatted(1, palette, "1L")
                + ",b:" + region.formatted(1, palette, "2L") + "}}"));

        // AddBlocks raises one of the two id-1 blocks to 257, which has no mapping and is dropped
        // under the unreadable:legacy_257_0 warning; the other stays id 1, which SchematicaMapping
        // names glass.
        StructurePlan legacy = plan("{Width:2s,Height:1s,Length:1s,Blocks:[B;1,1],Data:[B;0,0],AddBlocks:[B;16],SchematicaMapping:{'minecraft:glass':1}}");
        assertEquals(List.of("0, 0, 0 Block{minecraft:glass}"), cells(legacy));
        assertEquals(Map.of("Неизвестный блок: unreadable:legacy_257_0", 1), legacy.warnings());
        assertEquals("Не распознан формат структуры: NBT, Sponge, Litematica или Schematic", refusal("{Foo:1b}"));
    }

    static final String BED = "{Name:'minecraft:red_bed',Properties:{facing:'%s',part:'%s'}}", CHEST = "{Name:'minecraft:chest',Properties:{facing:'south',type:'%s'}}";

    @Test
    void pairsNeedTheirMatchingHalfAndEveryCellCostsItsMaterials() {
        TestHost.newWorld();
        // A lone door half is dropped as an incomplete pair, and with nothing left the whole plan
        // is refused with that warning inside the message.
        assertEquals("Нет поддерживаемых блоков для строительства: Неполная пара: minecraft:oak_door",
                refusal("{size:[1,1,1],palette:[{Name:'minecraft:oak_door'}],blocks:[{pos:[0,0,0],state:0}]}"));
        // The foot faces south but the head north, so the halves don't match: both are dropped,
        // counted twice, and only the stone survives.
        StructurePlan broken = plan("{size:[2,1,2],palette:[" + BED.formatted("south", "foot") + "," + BED.formatted("north", "head")
                + ",{Name:'minecraft:stone'}],blocks:[{pos:[0,0,0],state:0},{pos:[0,0,1],state:1},{pos:[1,0,0],state:2}]}");
        assertEquals(List.of("1, 0, 0 Block{minecraft:stone}"), cells(broken));
        assertEquals(Map.of("Неполная пара: minecraft:red_bed", 2), broken.warnings());

        // The double slab costs 2 oak_slab and the single one 1, for 3 in all. The bed and door
        // pairs cost their item once each, while the two chests are separate blocks costing one
        // each.
        StructurePlan mixed = plan("{size:[4,2,2],palette:[{Name:'minecraft:oak_slab',Properties:{type:'double'}},{Name:'minecraft:oak_slab'},"
                + BED.formatted("south", "foot") + "," + BED.formatted("south", "head") + "," + CHEST.formatted("right") + "," + CHEST.formatted("left") + ","
                + "{Name:'minecraft:oak_door'},{Name:'minecraft:oak_door',Properties:{half:'upper'}},{Name:'minecraft:torch'}],blocks:[{pos:[0,0,0],state:0},"
                + "{pos:[0,1,0],state:1},{pos:[1,0,0],state:2},{pos:[1,0,1],state:3},{pos:[2,0,0],state:4},{pos:[3,0,0],state:5},{pos:[2,0,1],state:6},"
                + "{pos:[2,1,1],state:7},{pos:[3,0,1],state:8}]}");
        // TreeMap only orders the tally; Map equality ignores order.
        Map<String, Integer> needs = new TreeMap<>();
        mixed.cells().forEach(cell -> cell.materials().forEach((item, count) -> needs.merge(item.toString(), count, Integer::sum)));
        assertEquals(Map.of("oak_slab", 3, "red_bed", 1, "chest", 2, "oak_door", 1, "torch", 1), needs);
    }

    @Test
    void everyFacingTurnsPositionsAndStatesAlikeAndPlacesPairsTogether() {
        // For each yaw, the world position where the plan's bed foot should land once the designer
        // turns the plan around its site.
        Map<Float, class_2338> feet = Map.of(0F, new class_2338(7, 0, 13), 90F, new class_2338(3, 0, 7), 180F, new class_2338(9, 0, 3), 270F, new class_2338(13, 0, 9));
        feet.forEach((yaw, foot) -> {
            class_310 client = linkedDesigner(yaw, DESIGNER);
            store(client, "red_bed", 1);
            store(client, "chest", 2);
            upload(client, "{size:[3,1,2],palette:[" + BED.formatted("south", "foot") + "," + BED.formatted("south", "head") + "," + CHEST.formatted("right")
                    + "," + CHEST.formatted("left") + "],blocks:[{pos:[0,0,0],state:0},{pos:[0,0,1],state:1},{pos:[1,0,0],state:2},{pos:[2,0,0],state:3}]}", "Загрузить");
            press(client, "Старт / продолжить");
            List<Integer> cursors = new ArrayList<>();
            // Records the cursor every tick; add always returns true, so only the status decides
            // when to stop.
            tickUntil(client, () -> cursors.add(designer(client).cursor()) && designer(client).status().equals("Постройка завершена"));
            // The bed halves are cells 0 and 1 and the chests 2 and 3, so a cursor that is always
            // even means each pair is placed in one step.
            assertTrue(cursors.stream().allMatch(cursor -> cursor % 2 == 0), cursors::toString);
            // Every later expectation is expressed relative to the designer's facing property, so
            // one check covers all four yaws.
            class_2350 facing = designer(client).method_11010().method_11654(net.minecraft.class_2741.field_12481);
            assertEquals("red_bed[facing=" + facing + ",part=foot,occupied=false]", state(client, foot));
            assertEquals("red_bed[facing=" + facing + ",part=head,occupied=false]", state(client, foot.method_10093(facing)));
            class_2338 chest = foot.method_10093(facing.method_10160());
            // Builds a Cell from the placed chest's world state to check that partner() finds the
            // other half from the state alone.
            StructurePlan.Cell placed = new StructurePlan.Cell(chest, client.method_1576().method_30002().method_8320(chest));
            assertEquals(chest.method_10093(facing.method_10160()), placed.partner());
            assertTrue(state(client, placed.partner()).startsWith("chest[facing=" + facing + ",type=left"));
        });
    }

    static String state(class_310 client, class_2338 pos) {
        // Strips the Block{minecraft:...} wrapper, so Block{minecraft:red_bed}[part=foot] becomes
        // red_bed[part=foot].
        return client.method_1576().method_30002().method_8320(pos).toString().replaceAll("Block\\{minecraft:(.*)}", "$1");
    }

    @Test
    void undoRemovesOnlyWhatNobodyChangedOrLeansOn() {
        class_310 client = linkedDesigner();
        store(client, "stone", 6);
        store(client, "chest", 1);
        // The seven cells land at x 5 to 11 on z 13: stones, a chest at x 10 and a final stone.
        upload(client, "{size:[7,1,1],palette:[{Name:'minecraft:stone'},{Name:'minecraft:chest'}],blocks:[{pos:[0,0,0],state:0},{pos:[1,0,0],state:0},"
                + "{pos:[2,0,0],state:0},{pos:[3,0,0],state:0},{pos:[4,0,0],state:0},{pos:[5,0,0],state:1},{pos:[6,0,0],state:0}]}", "Загрузить");
        press(client, "Старт / продолжить");
        // Stopping at cursor 6 leaves x 11 unbuilt; five stones and the chest are used, and one
        // stone stays stored.
        tickUntil(client, () -> designer(client).cursor() == 6);
        press(client, "Стоп");
        // A torch stands on the first stone, a door on the second; the third is broken and put back (the
        // change the mixin reports to the ledger), the fourth replaced; the chest gets an item from a pipe.
        place(client, "torch", 5, 1, 13);
        place(client, "oak_door", 6, 1, 13);
        for (String id : List.of("stone", "cobblestone")) {
            class_2338 pos = new class_2338(id.equals("stone") ? 7 : 8, 0, 13);
            client.field_1761.breakBlock(pos);
            place(client, id, pos.method_10263(), 0, 13);
            // Both re-placed blocks are reported to the ledger as changed, so undo no longer
            // counts them as its own.
            ConstructionLedger.get(client.method_1576().method_30002()).changed(pos);
        }
        pipe(client, new class_2338(10, 0, 13), new class_1799(item("glass")));
        TestHost.useOn(client, DESIGNER);
        press(client, "Отмена");
        tickUntil(client, () -> !designer(client).hasJob());
        // x 5 and 6 stay because the torch and door lean on them, x 7 and 8 were changed, x 9
        // returns to air, the chest at x 10 holds glass and stays, and x 11 was never built.
        assertEquals(List.of("stone", "stone", "stone", "cobblestone", "air", "chest", "air"), List.of(5, 6, 7, 8, 9, 10, 11).stream()
                .map(x -> blockId(client, x, 0, 13)).toList());
        // The leftover stone plus the one taken back from x 9 gives 2; the kept chest returns
        // none.
        assertEquals(List.of(2L, 0L), List.of(stored(client, "stone"), stored(client, "chest")));
    }

    @Test
    void clearingRefusesFilledContainersSupportsOutsideTheSiteAndAFullStorage() {
        class_310 client = linkedDesigner();
        upload(client, ROW, "Загрузить");
        // A stone with a torch on it at 9, 1 and 9, 2, and a chest at 7, 0, 13 filled through a
        // pipe.
        place(client, "stone", 9, 1, 13);
        place(client, "torch", 9, 2, 13);
        place(client, "chest", 7, 0, 13);
        pipe(client, new class_2338(7, 0, 13), new class_1799(item("glass")));
        press(client, "Старт / продолжить");
        // A non-empty container stops the job before anything is cleared.
        assertEquals("Контейнер не пуст: 7, 0, 13", designer(client).status());
        client.field_1761.breakBlock(new class_2338(7, 0, 13));
        press(client, "Старт / продолжить");
        press(client, "Yes");
        tickUntil(client, () -> !designer(client).running());
        // The torch at 9, 2, 13 lies above the plan's two-cell height yet stands on 9, 1, 13, so
        // that stone is not cleared.
        assertEquals("Опора блока за границей схемы: 9, 2, 13: 9, 1, 13", designer(client).status());
        client.field_1761.breakBlock(new class_2338(9, 2, 13));
        // Each glass gets a different Variant tag so the 64 items don't merge; the test expects
        // this to leave no room for the cleared stone.
        for (int i = 0; i < 64; i++) {
            class_1799 marked = new class_1799(item("glass"));
            marked.method_7948().method_10569("Variant", i);
            pipe(client, STORAGE, marked);
        }
        press(client, "Старт / продолжить");
        tickUntil(client, () -> !designer(client).running());
        // Clearing stops when the removed block can't be stored, and the stone stays in the world.
        assertEquals("Нет места/энергии на складе или блок изменился: 9, 1, 13", designer(client).status());
        assertEquals("stone", blockId(client, 9, 1, 13));
    }

    @Test
    void buildingWaitsForSupportAndStopsAtAnOccupiedCell() {
        class_310 client = linkedDesigner();
        store(client, "torch", 1);
        // The torch sits at plan position 0, 1, 0 with nothing under it; on this site that is 8,
        // 1, 13.
        upload(client, "{size:[1,2,1],palette:[{Name:'minecraft:torch'}],blocks:[{pos:[0,1,0],state:0}]}", "Загрузить");
        press(client, "Старт / продолжить");
        tickUntil(client, () -> !designer(client).running());
        assertEquals("Нет опоры: Torch (8, 1, 13). Проверьте опору снизу, на стене или потолке", designer(client).status());
        // Glass in the torch's own cell blocks it instead.
        place(client, "glass", 8, 1, 13);
        press(client, "Старт / продолжить");
        tickUntil(client, () -> !designer(client).running());
        assertEquals("Место занято: 8, 1, 13", designer(client).status());
        client.field_1761.breakBlock(new class_2338(8, 1, 13));
        // With the cell free and glass below, the torch has support and the build completes.
        place(client, "glass", 8, 0, 13);
        press(client, "Старт / продолжить");
        tickUntil(client, () -> designer(client).status().equals("Постройка завершена"));
        assertEquals("torch", blockId(client, 8, 1, 13));
    }

    @Test
    void theMixinNamesItsTargetAndTheLedgerForgetsChangedBlocks() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Reads the mixin config from the classpath and requires ConstructionChangeMixin in its
        // mixins list.
        JsonObject config = JsonParser.parseReader(new InputStreamReader(loader.getResourceAsStream("ozzz_digital_storage.mixins.json"))).getAsJsonObject();
        assertTrue(config.getAsJsonArray("mixins").contains(new JsonPrimitive("ConstructionChangeMixin")));
        JsonObject refmap = JsonParser.parseReader(new InputStreamReader(loader.getResourceAsStream(config.get("refmap").getAsString()))).getAsJsonObject();
        // Takes the first @Inject handler and resolves its method reference through the refmap's
        // entry for the mixin class.
        Method handler = Arrays.stream(ConstructionChangeMixin.class.getDeclaredMethods()).filter(method -> method.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        String target = refmap.getAsJsonObject("mappings").getAsJsonObject("ru/jalneren/compactstorage/mixin/ConstructionChangeMixin")
                .get(handler.getAnnotation(Inject.class).method()[0]).getAsString();
        assertEquals("Lnet/minecraft/class_2818;method_12010(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;Z)Lnet/minecraft/class_2680;", target);
        // Reflection confirms the named target exists with these parameter and return types, and
        // the handler's first three parameters must match them.
        assertEquals(class_2680.class, class_2818.class.getMethod("method_12010", class_2338.class, class_2680.class, boolean.class).getReturnType());
        assertEquals(List.of(class_2338.class, class_2680.class, boolean.class), List.of(handler.getParameterTypes()).subList(0, 3));

        class_310 client = TestHost.newWorld();
        ConstructionLedger ledger = ConstructionLedger.get(client.method_1576().method_30002());
        // One ledger per world: the same world gives the same instance, another dimension a
        // different one.
        assertSame(ledger, ConstructionLedger.get(client.method_1576().method_30002()));
        assertNotSame(ledger, ConstructionLedger.get(client.method_1576().method_3847(class_1937.field_25180)));
        UUID first = UUID.randomUUID(), second = UUID.randomUUID();
        class_2338 pos = new class_2338(1, 2, 3);
        ledger.claim(pos, first);
        ledger.claim(pos.method_10084(), first);
        ledger.claim(pos.method_10084(), second);
        // A second claim on the same position replaces the first owner.
        assertEquals(List.of(true, false, true), List.of(ledger.owns(pos, first), ledger.owns(pos.method_10084(), first), ledger.owns(pos.method_10084(), second)));
        ledger.changed(pos);
        ledger.release(second);
        // changed forgets the claim at pos, and release drops the claim held by second.
        assertEquals(List.of(false, false), List.of(ledger.owns(pos, first), ledger.owns(pos.method_10084(), second)));
    }
}
