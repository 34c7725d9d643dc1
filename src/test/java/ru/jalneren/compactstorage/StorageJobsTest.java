/*
 * Exercises the compact storage block at POS the way players and pipes use it. The jobs covered
 * are opening and access, putting in and taking out, energy, pipes and fluids, modules, the access
 * list, the log, breaking, restarts, grid search and tag merging. Each test starts a new world,
 * places a storage through place(), powers it through energy() and then clicks on the screen at
 * window coordinates. Every click is followed by ticks, because the client asks the server and the
 * answer comes back later. shown() renders the screen at a mouse position and returns the drawn
 * strings, tooltips included.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.newWorld;
import static ru.jalneren.compactstorage.TestHost.use;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3611;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.AccessLogEntry;
import ru.jalneren.compactstorage.client.screen.CompactStorageScreen;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;

import team.reborn.energy.api.EnergyStorage;
import techreborn.init.TRContent;

/** The storage's jobs as players and pipes do them; the screen is 660x460 at (150, 40) of the 960x540 window. */
class StorageJobsTest {
    /**
     * The storage position used by every helper here, one block from the origin along x.
     */
    static final class_2338 POS = new class_2338(1, 0, 0);
    /** Two other mods' copper ingots, both in the c:ingots/copper tag of the test data, and a fluid with a bucket. */
    static final class_1792 COPPER = item("ingot_mod:copper_ingot");
    static final class_1792 OTHER_COPPER = item("other_ingot_mod:copper_ingot");
    static final class_1792 OIL_BUCKET = item("oil_mod:oil_bucket");
    /**
     * Registers a fluid under oil_mod:oil whose only override returns OIL_BUCKET, so a fluid log
     * entry shows that bucket as its item.
     */
    static final class_3611 OIL = class_2378.method_10230(class_7923.field_41173, new class_2960("oil_mod", "oil"), new class_3611() {
        @Override
        public class_1792 method_15774() {
            return OIL_BUCKET;
        }
    });

    @Test
    void job2OpenByRightClickShowsContentsAndAccessToThoseAllowed() {
        class_310 client = newWorld("Alex");
        place(client);
        energy(client, 20_000);
        // The stack comes in through the item lookup, as it would from a pipe.
        pipe(client, new class_1799(TRContent.SCRAP, 5));
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        use(bob, POS);
        // Bob joins without being on the access list. His first message is the refusal, and no
        // storage handler opens for him.
        assertEquals("You have no access", bob.getMessages().get(0).getString());
        assertFalse(bob.field_7512 instanceof CompactStorageScreenHandler);

        assertInstanceOf(CompactStorageScreen.class, open(client));
        // (310, 114) is 160 right and 74 down inside the screen at (150, 40), over the first grid
        // cell. The tooltip there reports the owner and the count.
        List<String> shown = shown(client, 310, 114);
        assertTrue(shown.contains("Owner: Alex") && shown.contains("Stored: 5") && shown.contains("Inventory"), shown.toString());

        // A storage nobody owns (set by a command, so never placed by a player) opens for anyone.
        class_2338 unowned = new class_2338(0, 0, 2);
        // Flag 3 sets the block without any player placing it, so no owner is recorded.
        world(client).method_8652(unowned, CompactStorageMod.COMPACT_STORAGE.method_9564(), 3);
        use(bob, unowned);
        assertInstanceOf(CompactStorageScreenHandler.class, bob.field_7512);
    }

    @Test
    void job3ShiftClickPutsItemsInWhilePowered() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        give(client, 1, new class_1799(TRContent.SCRAP, 40));
        open(client);
        // (328, 386) is where inventory slot 1 is drawn. The shift-click moves all 40 scrap in and
        // leaves the slot empty.
        shiftClick(client, 328, 386);
        assertEquals(40, count(storage, TRContent.SCRAP));
        assertTrue(inventory(client).get(1).method_7960());
        // One type is used of the base 64.
        assertTrue(shown(client, 0, 0).contains("Types: 1 / 64"));
    }

    @Test
    void job4ClickingACellTakesAStackOrOneIntoTheInventoryAndIsLogged() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        pipe(client, new class_1799(TRContent.SCRAP, 100));
        open(client);
        // A left click takes a full stack of 64 from 100, leaving 36. A right click then takes
        // one, leaving 35, and the inventory holds 64 + 1 = 65.
        click(client, 310, 114, 0);
        assertEquals(36, count(storage, TRContent.SCRAP));
        click(client, 310, 114, 1);
        assertEquals(35, count(storage, TRContent.SCRAP));
        assertEquals(65, inventory(client).stream().filter(stack -> stack.method_31574(TRContent.SCRAP)).mapToInt(class_1799::method_7947).sum());
        // Index 0 is the pipe's entry. The two takes are expected to be one entry by Alex with
        // count 65.
        AccessLogEntry taken = storage.getAccessLog().get(1);
        assertEquals(List.of("Alex", "Взято", "65"), List.of(taken.actor(), taken.detail(), String.valueOf(taken.count())));
        // With no room in the inventory nothing is taken.
        for (int slot = 0; slot < 36; slot++) inventory(client).set(slot, new class_1799(class_1802.field_8802));
        client.tick(1);
        click(client, 310, 114, 0);
        assertEquals(35, count(storage, TRContent.SCRAP));
    }

    @Test
    void job5EnergyComesInThroughTheLookupAndTheBaseUseIsDrawnEachSecond() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        // One insert of 50_000 is expected to be cut to 20_000.
        assertEquals(20_000, energy(client, 50_000));
        try (Transaction transaction = Transaction.openOuter()) {
            // Extracting from below yields nothing, because energy only goes in.
            assertEquals(0, EnergyStorage.SIDED.find(world(client), POS, class_2350.field_11033).extract(100, transaction));
        }
        open(client);
        CompactStorageScreenHandler handler = (CompactStorageScreenHandler) client.field_1724.field_7512;
        // After 20 ticks, one second, the base use is drawn: 20_000 - 60 = 19_940, shown rounded
        // down as 19K E.
        client.tick(20);
        assertEquals(19_940, handler.getEnergy());
        assertTrue(handler.isPowered() && shown(client, 0, 0).contains("19K E"));

        // A remote module raises the use to 180; two solar panels give 120 by day under open sky.
        client.field_1755.method_25419();
        give(client, 1, new class_1799(CompactStorageMod.REMOTE_CONTROL_MODULE));
        give(client, 2, new class_1799(CompactStorageMod.SOLAR_PANEL_MODULE, 2));
        open(client);
        handler = (CompactStorageScreenHandler) client.field_1724.field_7512;
        // Slot 1 is drawn at (328, 386) and slot 2 is 18 pixels to the right at (346, 386).
        shiftClick(client, 328, 386);
        shiftClick(client, 346, 386);
        long before = storage.getEnergyStorage().amount;
        client.tick(20);
        // Over one second the module costs 180 and the two panels give 120, a net drop of 60.
        assertEquals(before - 180 + 120, handler.getEnergy());
        assertEquals(120, handler.getSolarGeneration());
        // Fifty more inserts of up to 20_000 would pass 1_000_000, so the stored amount stops at
        // that cap.
        for (int i = 0; i < 50; i++) energy(client, 20_000);
        assertEquals(1_000_000, storage.getEnergyStorage().amount);
    }

    @Test
    void job6PipesInsertItemsAndFluidsOnlyAndBothAreLogged() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        assertEquals(30, pipe(client, new class_1799(TRContent.SCRAP, 30)));
        try (Transaction transaction = Transaction.openOuter()) {
            var items = ItemStorage.SIDED.find(world(client), POS, null);
            // The insert of 12 is accepted inside the transaction and the extract returns 0. The
            // transaction is never committed, so none of the 12 stay and they add no log entry.
            assertEquals(12, items.insert(ItemVariant.of(class_1802.field_8074), 12, transaction));
            assertEquals(0, items.extract(ItemVariant.of(TRContent.SCRAP), 5, transaction));
        }
        assertEquals(0, count(storage, class_1802.field_8074));
        try (Transaction transaction = Transaction.openOuter()) {
            var fluids = FluidStorage.SIDED.find(world(client), POS, class_2350.field_11036);
            // Fluid amounts are in droplets, 81_000 to a bucket. 810_000 is ten buckets, all the
            // room there is, so the next bucket is refused. This transaction is committed.
            assertEquals(810_000, fluids.insert(FluidVariant.of(OIL), 1_000_000, transaction));
            assertEquals(0, fluids.insert(FluidVariant.of(OIL), 81_000, transaction));
            transaction.commit();
        }
        assertEquals(30, count(storage, TRContent.SCRAP));
        assertEquals(810_000, storage.getStoredFluids().get(0).amount());
        List<AccessLogEntry> log = storage.getAccessLog();
        // The log is in order of arrival: the pipe's item entry first, then the fluid entry. The
        // fluid is counted in buckets (810_000 / 81_000 = 10) and shown with the fluid's bucket.
        assertEquals(List.of("automation", "Поступление по трубе", "30"), List.of(log.get(0).category(), log.get(0).detail(), String.valueOf(log.get(0).count())));
        assertEquals(List.of("Жидкость из трубы", 10L), List.of(log.get(1).detail(), log.get(1).count()));
        assertTrue(log.get(1).item().method_31574(OIL_BUCKET));
        assertEquals(2, log.size());
    }

    @Test
    void job7TheOwnerFitsModulesOneEachIntoTheModuleSlots() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        give(client, 1, new class_1799(CompactStorageMod.EXPANSION_MODULE_1, 2));
        open(client);
        // The stack of two is split one per module slot, into storage slots 0 and 1.
        shiftClick(client, 328, 386);
        assertEquals(CompactStorageMod.EXPANSION_MODULE_1, storage.method_5438(0).method_7909());
        assertEquals(CompactStorageMod.EXPANSION_MODULE_1, storage.method_5438(1).method_7909());
        assertTrue(inventory(client).get(1).method_7960());
        client.tick(1);
        // Each module adds 4 types: 64 + 2 × 4 = 72, and 68 after one is taken out.
        assertTrue(shown(client, 0, 0).contains("Types: 0 / 72"));
        // A click takes one out again.
        click(client, 684, 130, 0);
        // The removed module sits on the handler's cursor stack.
        assertEquals(CompactStorageMod.EXPANSION_MODULE_1, client.field_1724.field_7512.method_34255().method_7909());
        assertEquals(68, storage.getMaxTypes());
    }

    @Test
    void job8TheOwnerAddsAnOnlinePlayerByNameAndRemovesHim() {
        class_310 client = newWorld("Alex");
        place(client);
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        open(client);
        // zed is not online, so the owner gets a not-found message and nothing is added.
        addPlayer(client, "zed");
        assertEquals("Player zed not found", TestHost.onServer(client).getMessages().get(0).getString());
        // Add Player, then the field. Tab completes "b" to the online Bob before Enter.
        click(client, 730, 474, 0);
        click(client, 560, 474, 0);
        TestHost.type(client, "b");
        client.field_1755.method_25404(GLFW.GLFW_KEY_TAB, 0, 0);
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        assertTrue(shown(client, 0, 0).contains("Bob"));
        use(bob, POS);
        assertInstanceOf(CompactStorageScreenHandler.class, bob.field_7512);

        // Removing Bob at (550, 342) also closes the storage handler he has open on the server.
        click(client, 550, 342, 0);
        assertFalse(shown(client, 0, 0).contains("Bob"));
        assertNull(bob.field_7512);
    }

    @Test
    void job9TheOwnerReadsTheLogNewestFirstWithItsFilterAndSearch() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        pipe(client, new class_1799(TRContent.SCRAP, 40));
        give(client, 1, new class_1799(class_1802.field_8074, 3));
        // The workbench crafts a flower pot from two scrap (a test recipe).
        TestHost.hold(client, new class_1799(CompactStorageMod.UPGRADE_BLUEPRINTS.get(0)));
        TestHost.useSneaking(client, POS);
        open(client);
        shiftClick(client, 328, 386);
        click(client, 310, 114, 1);
        click(client, 200, 100, 0);
        // The plan is worked out in the background, so await ticks until "Calculating..." is gone
        // and the recipe appears in the grid.
        await(client, () -> !shown(client, 0, 0).contains("Calculating...") && shown(client, 310, 114).contains("Flower Pot"));
        click(client, 310, 114, 0);
        await(client, () -> shown(client, 0, 0).contains("Output: up to 20"));
        click(client, 600, 230, 0);
        // After the pipe, the put, the take and the craft start, the access log holds four
        // entries.
        await(client, () -> storage.getAccessLog().size() == 4);
        click(client, 160, 81, 0);
        client.tick(3);

        // (730, 448) opens the log view, which lists the newest entry first.
        click(client, 730, 448, 0);
        List<String> log = logLines(client);
        assertEquals(4, log.size(), log.toString());
        assertTrue(log.get(0).contains("[Alex]  Начат крафт: Flower Pot"), log.get(0));
        assertTrue(log.get(1).endsWith("Взято: Flower Pot"), log.get(1));
        assertTrue(log.get(2).endsWith("Положено: Flower Pot"), log.get(2));
        assertTrue(log.get(3).endsWith("[Автоматика]  Поступление по трубе: Scrap"), log.get(3));
        // Each click at (640, 98) moves the filter on. One click leaves two lines, three clicks
        // leave only the automation line, and a fourth moves it on again before the search is
        // used.
        click(client, 640, 98, 0);
        assertEquals(2, logLines(client).size());
        click(client, 640, 98, 0);
        click(client, 640, 98, 0);
        assertEquals(List.of(log.get(3)), logLines(client));
        click(client, 640, 98, 0);
        click(client, 300, 98, 0);
        TestHost.type(client, "взято");
        // The lowercase search text matches the line that has it capitalised, so case does not
        // stop a match.
        assertEquals(List.of(log.get(1)), logLines(client));
    }

    @Test
    void job10OnlyTheOwnerBreaksItAndTheBlockDropsWithItsModules() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        // A non-owner's break is refused with a message, and the block stays.
        bob.breakBlock(POS);
        assertEquals("Only the owner can break this", bob.getMessages().get(0).getString());
        assertEquals(CompactStorageMod.COMPACT_STORAGE, world(client).method_8320(POS).method_26204());

        give(client, 1, new class_1799(CompactStorageMod.SOLAR_PANEL_MODULE));
        open(client);
        shiftClick(client, 328, 386);
        client.field_1755.method_25419();
        // The owner's break clears the block on both server and client and marks the block entity
        // removed. The drops are compared by sorted item path: the storage item and the fitted
        // module.
        client.field_1761.breakBlock(POS);
        client.tick(1);
        assertTrue(world(client).method_8320(POS).method_26215() && client.field_1687.method_8320(POS).method_26215());
        assertTrue(storage.method_11015());
        assertEquals(List.of("compact_storage", "solar_panel_module"), world(client).getEntities().stream()
                .filter(entity -> entity instanceof class_1542).map(entity -> class_7923.field_41178.method_10221(((class_1542) entity).method_6983().method_7909()).method_12832()).sorted().toList());
    }

    @Test
    void job11EverythingComesBackAfterARestart() {
        class_310 client = newWorld("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, POS);
        TestHost.type(client, "Ores");
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(1);
        CompactStorageBlockEntity storage = storage(client);
        energy(client, 20_000);
        pipe(client, new class_1799(TRContent.SCRAP, 7));
        try (Transaction transaction = Transaction.openOuter()) {
            FluidStorage.SIDED.find(world(client), POS, null).insert(FluidVariant.of(OIL), 81_000, transaction);
            transaction.commit();
        }
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        give(client, 1, new class_1799(CompactStorageMod.EXPANSION_MODULE_2));
        open(client);
        shiftClick(client, 328, 386);
        addPlayer(client, "Bob");
        client.field_1755.method_25419();
        // Bob is removed from the server before the restart, but his name must still come back in
        // the allowed list.
        client.method_1576().method_3760().method_14611(bob);
        // The energy is read after all inserts and use so far, and the restarted storage must hold
        // exactly this amount.
        long energy = storage.getEnergyStorage().amount;

        client.restart();
        CompactStorageBlockEntity loaded = storage(client);
        // After the restart the test expects the name, the owner, the allowed names, 7 scrap, one
        // bucket as 81000 droplets, the same energy and 72 types from the fitted module.
        assertEquals(List.of("Ores", "Alex", "[Bob]", "7", "81000", String.valueOf(energy), "72"),
                List.of(loaded.getStorageName(), loaded.getOwnerName(), loaded.getAllowedPlayerNames().toString(), String.valueOf(count(loaded, TRContent.SCRAP)),
                        String.valueOf(loaded.getStoredFluids().get(0).amount()), String.valueOf(loaded.getEnergyStorage().amount), String.valueOf(loaded.getMaxTypes())));
        // Two log entries survive: the piped scrap and the piped fluid.
        assertEquals(2, loaded.getAccessLog().size());
        assertTrue(loaded.isOwner(TestHost.onServer(client)));
        assertInstanceOf(CompactStorageScreen.class, open(client));
        assertTrue(shown(client, 310, 114).contains("Stored: 7"));
    }

    @Test
    void job12SearchSortAndScrollTheGridAndTheSearchIsRememberedPerStorage() throws Exception {
        class_310 client = newWorld("Sam");
        place(client);
        energy(client, 20_000);
        give(client, 1, new class_1799(CompactStorageMod.EXPANSION_MODULE_6));
        open(client);
        shiftClick(client, 328, 386);
        // With the sixth expansion module fitted, 122 types go in: 50 of one item, one of another,
        // and 120 scrap that differ only by their Index tag.
        pipe(client, new class_1799(class_1802.field_8074, 50));
        pipe(client, new class_1799(class_1802.field_8802));
        for (int i = 0; i < 120; i++) pipe(client, named(TRContent.SCRAP, i));
        client.tick(4);
        assertTrue(shown(client, 310, 114).contains("Diamond Sword"));
        // (580, 80) switches the sort, and a second click brings the first order back.
        click(client, 580, 80, 0);
        assertTrue(shown(client, 310, 114).contains("Flower Pot"));
        click(client, 580, 80, 0);
        assertTrue(shown(client, 310, 114).contains("Diamond Sword"));
        // The cell 13 columns right and 7 rows down, at (570, 254), holds a single item. One wheel
        // step down at -1 scrolls the grid so that it no longer does.
        assertTrue(shown(client, 310 + 20 * 13, 114 + 20 * 7).contains("Stored: 1"));
        client.field_1755.method_25401(400, 150, 0, -1);
        assertFalse(shown(client, 310 + 20 * 13, 114 + 20 * 7).contains("Stored: 1"));

        // (400, 80) focuses the search field. "pot" keeps only matching entries, so the second
        // cell shows nothing.
        click(client, 400, 80, 0);
        TestHost.type(client, "pot");
        assertTrue(shown(client, 310, 114).contains("Flower Pot"));
        assertFalse(shown(client, 330, 114).contains("Stored: 1"));
        // After Enter, the E key closes the screen, as the assertion after the tick expects.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.field_1755.method_25404(GLFW.GLFW_KEY_E, 0, 0);
        client.tick(1);
        assertNull(client.field_1755);
        // Reopening brings back this storage's search, which is also saved in the config
        // properties file.
        open(client);
        assertFalse(shown(client, 330, 114).contains("Stored: 1"));
        assertTrue(shown(client, 0, 0).contains("pot"));
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("ozzz_digital_storage_search.properties")).contains("=pot"));
        // Clearing the field forgets it, so the next run starts without it.
        click(client, 400, 80, 0);
        // Ctrl+A selects all the text and Backspace clears it. The saved entry is gone at once,
        // with no tick between.
        client.field_1755.method_25404(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        client.field_1755.method_25404(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        assertFalse(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("ozzz_digital_storage_search.properties")).contains("=pot"));
    }

    @Test
    void job13ItemsOfOneMaterialTagShareOneEntry() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        // COPPER by pipe and OTHER_COPPER by shift-click share the copper tag, so they make one
        // type counted as COPPER: 10 + 5 = 15. Taking it gives back 15 COPPER.
        pipe(client, new class_1799(COPPER, 10));
        give(client, 1, new class_1799(OTHER_COPPER, 5));
        open(client);
        shiftClick(client, 328, 386);
        assertEquals(1, storage.getTypeCount());
        assertEquals(15, count(storage, COPPER));
        click(client, 310, 114, 0);
        assertEquals(15, inventory(client).stream().filter(stack -> stack.method_31574(COPPER)).mapToInt(class_1799::method_7947).sum());
    }

    // Helpers shared with StorageRulesTest and the workbench and machine tests.

    static class_1792 item(String id) {
        // Registers a plain item under the given id and returns it. The static test items are
        // built with it at class load.
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), new class_1792(new class_1792.class_1793()));
    }

    /** The client's player places a storage at POS and leaves the naming screen with Esc. */
    static CompactStorageBlockEntity place(class_310 client) {
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, POS);
        // Esc leaves the naming screen, so the storage keeps no name. The tick lets the server
        // finish the placement.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        client.tick(1);
        return storage(client);
    }

    static CompactStorageBlockEntity storage(class_310 client) {
        return (CompactStorageBlockEntity) world(client).method_8321(POS);
    }

    static class_3218 world(class_310 client) {
        return client.method_1576().method_30002();
    }

    /** A cable puts energy in through the lookup; the amount taken. */
    static long energy(class_310 client, long amount) {
        try (Transaction transaction = Transaction.openOuter()) {
            // Inserts from the north side in a committed transaction and returns what was
            // accepted, which can be less than asked.
            long inserted = EnergyStorage.SIDED.find(world(client), POS, class_2350.field_11043).insert(amount, transaction);
            transaction.commit();
            return inserted;
        }
    }

    /** A pipe puts the stack in through the lookup; the amount taken. */
    static long pipe(class_310 client, class_1799 stack) {
        return TestHost.insert(world(client), POS, stack);
    }

    static class_1799 named(class_1792 item, int index) {
        class_1799 stack = new class_1799(item);
        // An int tag Index makes each stack a different variant, so otherwise equal items take
        // separate entries.
        stack.method_7948().method_10569("Index", index);
        return stack;
    }

    static long count(CompactStorageBlockEntity storage, class_1792 item) {
        // Sums the counts of every entry whose stack is this item.
        return storage.getEntries().stream().filter(entry -> entry.stack().method_31574(item)).mapToLong(entry -> entry.count()).sum();
    }

    /** The client's player right-clicks the storage with an empty main hand. */
    static CompactStorageScreen open(class_310 client) {
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, POS);
        // The screen asks for the contents and the access list, which arrive some ticks later.
        client.tick(3);
        // Returns null when anything other than a storage screen is open.
        return client.field_1755 instanceof CompactStorageScreen screen ? screen : null;
    }

    static List<class_1799> inventory(class_310 client) {
        // The server player's main inventory list, so changes made to it happen on the server
        // side.
        return TestHost.onServer(client).method_31548().field_7547;
    }

    static void click(class_310 client, int x, int y, int button) {
        client.field_1755.method_25402(x, y, button);
        // Two ticks give the click time to reach the server and its result time to come back.
        client.tick(2);
    }

    static void shiftClick(class_310 client, int x, int y) {
        // The shift flag is reset after the click, or every later click in the test would act as a
        // shift-click.
        client.field_1774.shiftDown = true;
        click(client, x, y, 0);
        client.field_1774.shiftDown = false;
    }

    /**
     * The owner types the name into the access list's field and presses Enter. Add Player shows the
     * field; the click leaves the focus on the button, so the player clicks into the field first.
     */
    static void addPlayer(class_310 client, String name) {
        click(client, 730, 474, 0);
        click(client, 560, 474, 0);
        TestHost.type(client, name);
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
    }

    static List<String> shown(class_310 client, int mouseX, int mouseY) {
        // Renders the screen with the mouse at the given point and returns every string drawn,
        // tooltips included.
        return client.renderScreen(mouseX, mouseY).drawnStrings();
    }

    /** The log view's lines, top first (each starts with the time). */
    static List<String> logLines(class_310 client) {
        // Keeps lines shaped like "12:34  [Name" with two spaces after the time.
        return shown(client, 0, 0).stream().filter(line -> line.matches("\\d\\d:\\d\\d  \\[.*")).toList();
    }

    /** Ticks until the condition holds, giving the background planner time. */
    static void await(class_310 client, BooleanSupplier condition) {
        // Runs up to 500 ticks with 10 ms sleeps between them, so the background planner gets real
        // time. The final assert fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            client.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is wrapped as unchecked, so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
