/*
 * Plays the project designer's jobs end to end in a new simulated world. linkedDesigner places a
 * charged storage and a designer, binds a link card to the storage and puts it in the designer's
 * slot; tests then upload a structure text, press buttons by label and tick until the server's
 * block entity shows a status or cursor. Most helpers are static and take the client, so a test
 * can run them on the world it made. Results are read from the server world's blocks and the
 * storage's entries, and in places from the client's copy of the designer. STORAGE and DESIGNER
 * lie in the spawn chunk, and ROW is the small structure most builds use.
 */
package ru.jalneren.compactstorage.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.TestHost.item;
import static ru.jalneren.compactstorage.TestHost.press;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.impl.networking.LoopbackNetworking;
import net.minecraft.RecordedVertices;
import net.minecraft.class_1542;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.TestHost;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.client.ProjectDesignerRenderer;
import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.client.screen.ProjectDesignerScreen;
import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;

/** The designer's jobs, each from its start as the player does it. */
class ProjectDesignerTest {
    /** In the middle of the spawn chunk, so that every facing builds inside it. */
    static final class_2338 STORAGE = new class_2338(6, 0, 8), DESIGNER = new class_2338(8, 0, 8);
    /** Three stones in a row with a torch on the middle one; facing south it stands at x 7..9, z 13. */
    static final String ROW = "{size:[3,2,1],palette:[{Name:'minecraft:stone'},{Name:'minecraft:torch'}],"
            + "blocks:[{pos:[0,0,0],state:0},{pos:[1,0,0],state:0},{pos:[2,0,0],state:0},{pos:[1,1,0],state:1}]}";

    /** Alex in a new world: a storage he placed and charged, a designer he placed at the position looking along the yaw, its screen open with the bound card in its slot. */
    static class_310 linkedDesigner(float yaw, class_2338 designer) {
        class_310 client = TestHost.newWorld("Alex");
        // The player is moved on both client and server so both sides agree where he stands before
        // placing.
        walkUp(client, designer);
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, STORAGE);
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        // Another mod's cable charges the storage.
        TestHost.power(client.method_1576().method_30002(), STORAGE, 400_000);
        client.tick(1);
        client.field_1724.method_36456(yaw);
        // The yaw is set on both sides so the designer faces the same way; yaw 0 gives the
        // southward row of ROW's comment.
        TestHost.onServer(client).method_36456(yaw);
        TestHost.hold(client, new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM));
        TestHost.useOn(client, designer);
        TestHost.hold(client, new class_1799(CompactStorageMod.RECEIVER_LINK_CARD));
        // A sneaking use binds the held card to the storage; the next use opens the designer's
        // screen.
        TestHost.useSneaking(client, STORAGE);
        TestHost.useOn(client, designer);
        // The card is picked up from handler slot 28 and put into slot 0, which the tests then
        // check holds it.
        TestHost.clickSlot(client, 28, class_1713.field_7790);
        TestHost.clickSlot(client, 0, class_1713.field_7790);
        return client;
    }

    /** Alex walks up to the designer (a new world, or a restart, puts him at the origin). */
    static void walkUp(class_310 client, class_2338 designer) {
        client.field_1724.method_5814(designer.method_10263() - 1, designer.method_10264(), designer.method_10260() - 1);
        TestHost.onServer(client).method_5814(designer.method_10263() - 1, designer.method_10264(), designer.method_10260() - 1);
    }

    static class_310 linkedDesigner() {
        return linkedDesigner(0, DESIGNER);
    }

    /** Puts the whole stack into the block, as a pipe does. */
    static void pipe(class_310 client, class_2338 pos, class_1799 stack) {
        // insert returns how many items were taken, so a partial insert fails the assertion.
        assertEquals(stack.method_7947(), TestHost.insert(client.method_1576().method_30002(), pos, stack));
    }

    static void store(class_310 client, String id, int count) {
        pipe(client, STORAGE, new class_1799(item(id), count));
    }

    static void place(class_310 client, String id, int x, int y, int z) {
        TestHost.hold(client, new class_1799(item(id)));
        TestHost.useOn(client, new class_2338(x, y, z));
    }

    static long stored(class_310 client, String id) {
        CompactStorageBlockEntity storage = (CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(STORAGE);
        return storage.getEntries().stream().filter(entry -> entry.stack().method_7909() == item(id)).mapToLong(StoredEntry::count).sum();
    }

    /** Types the text into the designer's field over what it held and presses the button. */
    static void upload(class_310 client, String text, String button) {
        class_342 field = (class_342) client.field_1755.method_25396().stream().filter(class_342.class::isInstance).findFirst().orElseThrow();
        client.field_1755.method_25402(field.method_46426() + 2, field.method_46427() + 2, 0);
        // Ctrl+A selects the field's text so the typed text replaces it.
        client.field_1755.method_25404(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        TestHost.type(client, text);
        press(client, button);
        // Twenty ticks give the upload time to reach the server and come back.
        client.tick(20);
    }

    /** Ticks until the condition holds; the storage plans on its own threads, so time passes between ticks. */
    static void tickUntil(class_310 client, BooleanSupplier condition) {
        // At most 2000 ticks with a 1 ms sleep each; on timeout the assertion message shows the
        // designer's status.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            client.tick(1);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean(), () -> "Status: " + designer(client).status());
    }

    static ProjectDesignerBlockEntity designer(class_310 client) {
        return (ProjectDesignerBlockEntity) client.method_1576().method_30002().method_8321(DESIGNER);
    }

    static String blockId(class_310 client, int x, int y, int z) {
        // Only the id's path is returned, so tests compare against "stone" or "air" without a
        // namespace.
        return class_7923.field_41175.method_10221(client.method_1576().method_30002().method_8320(new class_2338(x, y, z)).method_26204()).method_12832();
    }

    /** Bob joins next to Alex. */
    static class_3222 bob(class_310 client) {
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        bob.method_5814(7, 0, 7);
        return bob;
    }

    /** Alex adds Bob to the storage's players in its screen and opens the designer again. */
    static void admitBob(class_310 client) {
        // An empty hand makes the use open the storage's screen instead of placing something.
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, STORAGE);
        StorageClientNetworking.addAccess("Bob");
        client.tick(2);
        TestHost.useOn(client, DESIGNER);
    }

    static void useAs(class_3222 player, class_2338 pos) {
        TestHost.use(player, pos);
        player.method_5682().tick();
    }

    /** Adds the storage's workbench and asks for three stones, one the storage crafts from cobblestone (test recipe). */
    static void craftingSetup(class_310 client) {
        // Three stones are needed but two are stored; the craft later uses one of the three
        // cobblestones, leaving two.
        store(client, "stone", 2);
        store(client, "cobblestone", 3);
        store(client, "torch", 1);
        TestHost.hold(client, new class_1799(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT));
        TestHost.useSneaking(client, STORAGE);
        TestHost.useOn(client, DESIGNER);
        // The workbench is installed before the upload so the storage can craft the missing stone.
        upload(client, ROW, "Загрузить");
        press(client, "Старт / продолжить");
    }

    /** The storage holds the row's materials when the player starts it. */
    static void startRow(class_310 client) {
        store(client, "stone", 3);
        store(client, "torch", 1);
        upload(client, ROW, "Загрузить");
        press(client, "Старт / продолжить");
    }

    static List<class_1799> drops(class_310 client) {
        // Collects the item entities in the server world, so only drops show up.
        return client.method_1576().method_30002().getEntities().stream().filter(class_1542.class::isInstance)
                .map(entity -> ((class_1542) entity).method_6983()).toList();
    }

    @Test
    void placedDesignerOpensForItsOwnerAndWhomTheStorageAdmitsAndTakesTheBoundCard() {
        class_310 client = linkedDesigner();
        assertInstanceOf(ProjectDesignerScreen.class, client.field_1755);
        assertTrue(designer(client).isOwner(client.field_1724));
        assertEquals(CompactStorageMod.RECEIVER_LINK_CARD, designer(client).method_5438(0).method_7909());
        assertTrue(designer(client).storage() != null);
        class_3222 bob = bob(client);
        useAs(bob, DESIGNER);
        // Bob is refused until Alex admits him through the storage.
        assertEquals("You have no access", bob.getMessages().get(0).getString());
        admitBob(client);
        useAs(bob, DESIGNER);
        assertInstanceOf(ProjectDesignerScreenHandler.class, bob.field_7512);
    }

    @Test
    void startWithObstaclesAsksOnlyTheStarterAndYesClearsThemIntoTheStorage() {
        class_310 client = linkedDesigner();
        class_3222 bob = bob(client);
        admitBob(client);
        upload(client, ROW, "Загрузить");
        // 7, 1, 13 holds no ROW block but lies within its 3 by 2 box, so the block counts as one
        // obstacle.
        place(client, "cobblestone", 7, 1, 13);
        useAs(bob, DESIGNER);
        // Bob presses button 0 on his own handler, which makes him the build's starter.
        bob.field_7512.method_7604(bob, 0);
        client.tick(1);
        assertEquals("Очистить зону для постройки? Блоков: 1", designer(client).status());
        List<String> drawn = client.renderScreen(0, 0).drawnStrings();
        // Alex's screen shows the question with a note that only the starter can answer it.
        assertTrue(drawn.containsAll(List.of("Clear the building site?", "Only the player who started the build can")), drawn::toString);
        press(client, "Yes");
        assertEquals(2, designer(client).sitePhase());

        // The answer packet is built by hand: Bob's handler sync id, the designer's request and
        // false, received by the server as Bob's refusal.
        class_2540 answer = PacketByteBufs.create();
        answer.method_10804(bob.field_7512.field_7763);
        answer.method_10797(designer(client).clearanceRequest());
        answer.method_52964(false);
        LoopbackNetworking.SERVER_PLAY.get(ProjectNetworking.CLEARANCE).receive(client.method_1576(), bob, bob.field_13987, answer, null);
        client.tick(1);
        assertEquals("Расчистка отклонена; участок не изменён", designer(client).status());
        // Refusing leaves the site as it was, so the cobblestone stays.
        assertEquals("cobblestone", blockId(client, 7, 1, 13));

        press(client, "Старт / продолжить");
        // Once Alex starts, he is the starter and the note is no longer drawn.
        assertFalse(client.renderScreen(0, 0).drawnStrings().contains("Only the player who started the build can"));
        press(client, "Yes");
        tickUntil(client, () -> designer(client).sitePhase() == 0);
        assertEquals("air", blockId(client, 7, 1, 13));
        // The cleared block goes into the storage rather than dropping.
        assertEquals(1, stored(client, "cobblestone"));
    }

    @Test
    void materialsScreenShowsBlocksSourcesAndWhatIsMissing() {
        class_310 client = linkedDesigner();
        store(client, "stone", 2);
        upload(client, ROW, "Загрузить");
        press(client, "Материалы");
        // State 2 means the check has finished; one more tick brings the result to the screen.
        tickUntil(client, () -> designer(client).materialsCheckState() == 2);
        client.tick(1);
        assertTrue(client.renderScreen(0, 0).drawnStrings().containsAll(List.of("Блоки постройки", "Проверено", "Stone ×3", "Torch ×1")));
        press(client, "Исходники");
        assertTrue(client.renderScreen(0, 0).drawnStrings().containsAll(List.of("Stone ×3", "Torch ×1")));
        press(client, "Нехватка");
        // Two stones are stored of the three needed and no torch, so one of each is missing.
        assertTrue(client.renderScreen(0, 0).drawnStrings().containsAll(List.of("Не хватает исходников", "Stone ×1", "Torch ×1")));
        store(client, "torch", 1);
        press(client, "Обновить");
        // After a torch is stored, refreshing leaves one missing entry, the stone.
        tickUntil(client, () -> designer(client).missing().size() == 1);
        press(client, "Назад");
        assertInstanceOf(ProjectDesignerScreen.class, client.field_1755);
    }

    @Test
    void missingMaterialsAreCraftedByTheStorageThenTakenByTheDesigner() {
        class_310 client = linkedDesigner();
        craftingSetup(client);
        tickUntil(client, () -> designer(client).status().equals("Изготовление блоков на складе"));
        assertTrue(designer(client).storage().constructionBusy());
        tickUntil(client, () -> designer(client).cursor() == 1);
        assertEquals(List.of(0L, 2L), List.of(stored(client, "stone"), stored(client, "cobblestone")));
        assertFalse(designer(client).storage().constructionBusy());
    }

    @Test
    void buildPlacesBlockByBlockAtTheSetSpeedWithTheStoragesEnergy() {
        class_310 client = linkedDesigner();
        store(client, "stone", 3);
        store(client, "torch", 1);
        upload(client, ROW, "Загрузить");
        press(client, "+");
        press(client, "+");
        // Two steps up and one down leave the speed one step above its start, drawn as 2 blocks
        // per second.
        press(client, "−");
        press(client, "Старт / продолжить");
        // Starting takes every needed material out of the storage at once.
        assertEquals(List.of(0L, 0L), List.of(stored(client, "stone"), stored(client, "torch")));
        tickUntil(client, () -> designer(client).cursor() == 1);
        assertEquals(List.of("stone", "air"), List.of(blockId(client, 7, 0, 13), blockId(client, 8, 0, 13)));
        long time = client.method_1576().method_30002().method_8510();
        tickUntil(client, () -> designer(client).cursor() == 2);
        // Ten ticks between placements is 2 blocks a second at 20 ticks a second.
        assertEquals(10, client.method_1576().method_30002().method_8510() - time);
        tickUntil(client, () -> designer(client).status().equals("Постройка завершена"));
        assertEquals(List.of("stone", "stone", "stone", "torch"), List.of(blockId(client, 7, 0, 13), blockId(client, 8, 0, 13), blockId(client, 9, 0, 13), blockId(client, 8, 1, 13)));
        assertTrue(client.renderScreen(0, 0).drawnStrings().contains("Скорость: 2 бл/с; 200 Э/блок"));
    }

    @Test
    void stopContinueAndCancelWhoseUndoReturnsTheMaterialsThenResetWhenIdle() {
        class_310 client = linkedDesigner();
        startRow(client);
        tickUntil(client, () -> designer(client).cursor() == 2);
        press(client, "Стоп");
        // During the sixty paused ticks the cursor stays at 2.
        client.tick(60);
        assertEquals("Пауза", designer(client).status());
        assertEquals(2, designer(client).cursor());
        TestHost.clickSlot(client, 0, class_1713.field_7790);
        // Clicking the card slot during the pause leaves the card in the designer.
        assertEquals(CompactStorageMod.RECEIVER_LINK_CARD, designer(client).method_5438(0).method_7909());
        press(client, "Старт / продолжить");
        tickUntil(client, () -> designer(client).cursor() == 3);
        press(client, "Отмена");
        tickUntil(client, () -> !designer(client).hasJob());
        assertEquals("Отменено", designer(client).status());
        assertEquals(List.of("air", "air", "air"), List.of(blockId(client, 7, 0, 13), blockId(client, 8, 0, 13), blockId(client, 9, 0, 13)));
        // Cancelling removes the placed blocks and returns their materials with the rest of the
        // reserve to the storage.
        assertEquals(List.of(3L, 1L), List.of(stored(client, "stone"), stored(client, "torch")));
        press(client, "Reset Scheme");
        assertNull(designer(client).plan());
        // Reset clears the plan on the server and on the client's copy.
        assertNull(((ProjectDesignerBlockEntity) client.field_1687.method_8321(DESIGNER)).plan());
    }

    @Test
    void onlyTheOwnerBreaksItAndTheReserveAndCardDropAndTheStorageJobIsCancelled() {
        class_310 client = linkedDesigner();
        class_3222 bob = bob(client);
        admitBob(client);
        craftingSetup(client);
        tickUntil(client, () -> designer(client).status().equals("Изготовление блоков на складе"));
        bob.breakBlock(DESIGNER);
        // Bob's attempt leaves the block and only sends him a message.
        assertEquals("Only the owner can break this", bob.getMessages().get(bob.getMessages().size() - 1).getString());
        client.field_1761.breakBlock(DESIGNER);
        client.tick(2);
        assertEquals("air", blockId(client, 8, 0, 8));
        assertFalse(((CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(STORAGE)).constructionBusy());
        // Breaking cancels the storage's crafting job, so the stone and cobblestone stay in the
        // storage as stored.
        assertEquals(List.of(2L, 3L), List.of(stored(client, "stone"), stored(client, "cobblestone")));
        assertEquals("[1 receiver_link_card, 1 project_designer]", drops(client).toString());

        linkedDesigner();
        startRow(client);
        tickUntil(client, () -> designer(client).cursor() == 1);
        client.field_1761.breakBlock(DESIGNER);
        client.tick(2);
        // One stone was placed, so the two left in the reserve and the torch drop beside the card
        // and the designer.
        assertEquals("[2 stone, 1 torch, 1 receiver_link_card, 1 project_designer]", drops(client).toString());
    }

    @Test
    void restartBringsBackPlanProgressReserveLedgerAndOwner() {
        class_310 client = linkedDesigner();
        startRow(client);
        tickUntil(client, () -> designer(client).cursor() == 2);
        press(client, "Стоп");
        client.restart();
        // After the restart the four-cell plan, cursor 2 and paused status are read back, and Alex
        // is still the owner.
        assertEquals(List.of(4, 2, "Пауза"), List.of(designer(client).plan().cells().size(), designer(client).cursor(), designer(client).status()));
        assertTrue(designer(client).isOwner(client.field_1724));
        walkUp(client, DESIGNER);
        TestHost.useOn(client, DESIGNER);
        press(client, "Отмена");
        tickUntil(client, () -> !designer(client).hasJob());
        // Cancelling after the restart removes the two placed stones and returns the whole
        // reserve.
        assertEquals(List.of("air", "air"), List.of(blockId(client, 7, 0, 13), blockId(client, 8, 0, 13)));
        assertEquals(List.of(3L, 1L), List.of(stored(client, "stone"), stored(client, "torch")));
    }

    /** Facing east from 12, 4, 20 the row stands at x 17, in the next chunk, which the player's view distance keeps loaded. */
    @Test
    void aSiteInTheNextChunkBuilds() {
        class_310 client = linkedDesigner(270, new class_2338(12, 4, 20));
        startRow(client);
        ProjectDesignerBlockEntity designer = (ProjectDesignerBlockEntity) client.method_1576().method_30002().method_8321(new class_2338(12, 4, 20));
        tickUntil(client, () -> !designer.running());
        assertEquals("Постройка завершена", designer.status());
        // The row stands at x 17 with the torch above it, five blocks from the designer to the
        // east.
        assertEquals(List.of("stone", "torch"), List.of(blockId(client, 17, 4, 20), blockId(client, 17, 5, 20)));
    }

    /** A frame runs the renderer over the client's copy: the stand-in draws a block model as one quad and a chest preview as nothing; placed cells are skipped and the flying block is drawn plain. */
    @Test
    void hologramRendererDrawsTheClientCopysUnplacedCells() {
        class_310 client = linkedDesigner();
        store(client, "chest", 2);
        store(client, "stone", 2);
        // Four cells in a row: stone, a chest half, the other chest half, stone.
        upload(client, "{size:[4,1,1],palette:[{Name:'minecraft:chest',Properties:{type:'right'}},{Name:'minecraft:chest',Properties:{type:'left'}},"
                + "{Name:'minecraft:stone'}],blocks:[{pos:[0,0,0],state:2},{pos:[1,0,0],state:1},{pos:[2,0,0],state:0},{pos:[3,0,0],state:2}]}", "Загрузить");
        ProjectDesignerBlockEntity copy = (ProjectDesignerBlockEntity) client.field_1687.method_8321(DESIGNER);
        var renderer = client.method_31975().method_3550(copy);
        assertInstanceOf(ProjectDesignerRenderer.class, renderer);
        // The renderer reports it should render this designer before the frame is drawn.
        assertTrue(renderer.method_3563(copy));
        RecordedVertices drawn = new RecordedVertices();
        renderer.method_3569(copy, 0.5F, new class_4587(), drawn, 0xF000F0, 0);
        // Both stones are unplaced: a quad each through the hologram layer, alpha 255 × 0.45 and light 240/240.
        String hologram = "storage_hologram 115 240 240";
        // Eight vertices are two quads of four, one per stone; the chests add nothing.
        assertEquals(Collections.nCopies(8, hologram), drawn.vertices());
        press(client, "Старт / продолжить");
        // The client's copy is watched, since that is what the renderer draws.
        tickUntil(client, () -> copy.cursor() == 1 && copy.running());
        drawn = new RecordedVertices();
        renderer.method_3569(copy, 0.5F, new class_4587(), drawn, 0xF000F0, 0);
        // The placed stone draws nothing, the other one still draws its hologram; then the chest flies to its cell, plain.
        assertEquals(Collections.nCopies(4, hologram), drawn.vertices().subList(0, 4));
        assertEquals(Collections.nCopies(4, "entity_solid 255 240 240"), drawn.vertices().subList(4, drawn.vertices().size()));
    }
}
