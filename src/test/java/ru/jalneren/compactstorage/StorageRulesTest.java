/*
 * Checks the compact storage block's rules by playing them as a client would: power from stored
 * energy or a solar panel module, the item-type limit and expansion modules, what the module slots
 * accept, what a listed player may do, how the access log merges and trims lines, and how Fabric
 * transactions are rolled back. Each test opens a fresh world with "Alex" as player. Most tests
 * then drive the storage screen by clicking at fixed screen coordinates and by piping stacks in
 * through StorageJobsTest's helpers. Hotbar slot n sits at x = 310 + 18·n, y = 386, so 328 is slot
 * 1 and 364 is slot 3.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.StorageJobsTest.OIL;
import static ru.jalneren.compactstorage.StorageJobsTest.POS;
import static ru.jalneren.compactstorage.StorageJobsTest.addPlayer;
import static ru.jalneren.compactstorage.StorageJobsTest.click;
import static ru.jalneren.compactstorage.StorageJobsTest.count;
import static ru.jalneren.compactstorage.StorageJobsTest.energy;
import static ru.jalneren.compactstorage.StorageJobsTest.inventory;
import static ru.jalneren.compactstorage.StorageJobsTest.logLines;
import static ru.jalneren.compactstorage.StorageJobsTest.named;
import static ru.jalneren.compactstorage.StorageJobsTest.open;
import static ru.jalneren.compactstorage.StorageJobsTest.pipe;
import static ru.jalneren.compactstorage.StorageJobsTest.place;
import static ru.jalneren.compactstorage.StorageJobsTest.shiftClick;
import static ru.jalneren.compactstorage.StorageJobsTest.shown;
import static ru.jalneren.compactstorage.StorageJobsTest.world;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.newWorld;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.AccessLogEntry;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;

import team.reborn.energy.api.EnergyStorage;
import techreborn.init.TRContent;

/** The rules the storage jobs rest on, played as in StorageJobsTest. */
class StorageRulesTest {
    @Test
    void poweredFollowsStoredEnergyOrSolarGenerationCoveringTheBaseUse() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        give(client, 1, new class_1799(TRContent.SCRAP, 10));
        give(client, 2, new class_1799(CompactStorageMod.SOLAR_PANEL_MODULE));
        give(client, 3, new class_1799(class_1802.field_8074, 4));
        open(client);
        // While unpowered, shift-clicking the scrap in slot 1 leaves all 10 in the inventory, and
        // a pipe insert returns 0.
        shiftClick(client, 328, 386);
        assertEquals(0, pipe(client, new class_1799(class_1802.field_8074)));
        assertEquals(List.of(0L, 10), List.of(count(storage, TRContent.SCRAP), inventory(client).get(1).method_7947()));
        assertTrue(shown(client, 0, 0).contains("No power"));

        // One solar panel gives 60 by day under open sky, as much as the base use.
        shiftClick(client, 346, 386);
        shiftClick(client, 328, 386);
        assertEquals(10, count(storage, TRContent.SCRAP));
        assertTrue(shown(client, 0, 0).contains("Powered"));

        // By night it gives 10: unpowered, so nothing goes in and a click takes a single item.
        world(client).setTime(13_000);
        // One tick lets the status follow the new time before it is read.
        client.tick(1);
        assertTrue(shown(client, 0, 0).contains("No power"));
        shiftClick(client, 364, 386);
        // Storage goes from 10 to 9 scrap, and the single item lands in hotbar slot 0, while the 4
        // in slot 3 stay put.
        click(client, 310, 114, 0);
        assertEquals(List.of(9L, 4, 1), List.of(count(storage, TRContent.SCRAP), inventory(client).get(3).method_7947(), inventory(client).get(0).method_7947()));

        // By day under a roof it gives nothing; stored energy powers it until the base use has drawn it.
        world(client).setTime(1_000);
        world(client).method_8652(POS.method_10084(), class_2246.field_9987.method_9564(), 3);
        assertEquals(0, pipe(client, new class_1799(class_1802.field_8074)));
        // With 60 stored, the first pipe is accepted; 20 ticks are one second, and a base use of
        // 60 per second takes 60 − 60 = 0.
        energy(client, 60);
        assertEquals(1, pipe(client, new class_1799(class_1802.field_8074)));
        client.tick(20);
        assertEquals(0, storage.getEnergyStorage().amount);
        assertTrue(shown(client, 0, 0).contains("No power"));
    }

    @Test
    void aNewTypePastTheLimitIsRefusedUntilAnExpansionModuleRaisesIt() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        // Each named variant counts as its own type, so 64 names fill the limit of 64.
        for (int i = 0; i < 64; i++) assertEquals(1, pipe(client, named(TRContent.SCRAP, i)));
        // An unnamed stack is a 65th type and is refused, but the fifth insert below succeeds:
        // name 3 is already stored, and more of a known type is never blocked.
        assertEquals(0, pipe(client, new class_1799(TRContent.SCRAP)));
        assertEquals(5, pipe(client, named(TRContent.SCRAP, 3).method_46651(5)));
        give(client, 1, new class_1799(class_1802.field_8074, 2));
        give(client, 2, new class_1799(CompactStorageMod.EXPANSION_MODULE_1));
        open(client);
        // The two items in slot 1 would be a new type at 64 / 64, so they stay in the inventory.
        shiftClick(client, 328, 386);
        assertEquals(2, inventory(client).get(1).method_7947());
        assertTrue(shown(client, 0, 0).contains("Types: 64 / 64"));

        // The expansion module from slot 2 goes in first; the retry then fits, 64 + 1 = 65 types
        // against 64 + 4 = 68.
        shiftClick(client, 346, 386);
        shiftClick(client, 328, 386);
        assertEquals(2, count(storage, class_1802.field_8074));
        assertTrue(shown(client, 0, 0).contains("Types: 65 / 68"));
    }

    @Test
    void moduleSlotsTakeOnlyModulesOneAcceleratorOneRemoteModuleAndKeepANeededExpansion() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        give(client, 1, new class_1799(CompactStorageMod.WORKBENCH_ACCELERATOR_1));
        give(client, 2, new class_1799(CompactStorageMod.WORKBENCH_ACCELERATOR_2));
        give(client, 3, new class_1799(CompactStorageMod.REMOTE_CONTROL_MODULE));
        give(client, 4, new class_1799(CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE));
        give(client, 5, new class_1799(CompactStorageMod.EXPANSION_MODULE_1));
        give(client, 6, new class_1799(CompactStorageMod.MULTIBLOCK_LINK_CARD));
        open(client);
        // Slots 1 to 5 are shift-clicked (x 328 to 400); slot 6, the link card, is left for later.
        // Only the first accelerator and the first remote module are taken, so the second of each
        // stays in slots 2 and 4.
        for (int slot = 1; slot <= 5; slot++) shiftClick(client, 310 + 18 * slot, 386);
        assertEquals(List.of("workbench_accelerator_1", "remote_control_module", "expansion_module_1", "air"),
                List.of(0, 1, 2, 3).stream().map(slot -> storage.method_5438(slot).method_7909().toString()).toList());
        assertTrue(inventory(client).get(2).method_31574(CompactStorageMod.WORKBENCH_ACCELERATOR_2));
        assertTrue(inventory(client).get(4).method_31574(CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE));
        // In place of the remote module (use 180) the interdimensional one fits (use 600).
        var handler = (CompactStorageScreenHandler) client.field_1724.field_7512;
        assertEquals(180, handler.getEnergyUse());
        // Module slots sit at y 130, x 684, 704, 724 and 744 for slots 0 to 3. This picks the
        // remote module from slot 1, drops it in the emptied hotbar slot 3, and shift-clicks the
        // interdimensional module in from slot 4.
        click(client, 704, 130, 0);
        click(client, 364, 386, 0);
        shiftClick(client, 382, 386);
        assertEquals(600, handler.getEnergyUse());

        // An unbound link card is no module: picked up and put on a module slot, it stays on the cursor.
        click(client, 418, 386, 0);
        click(client, 744, 130, 0);
        assertTrue(storage.method_5438(3).method_7960());
        click(client, 418, 386, 0);

        // With 66 types stored, taking out the expansion module would leave room for only 64.
        energy(client, 20_000);
        // Module slot 2 holds the only expansion module here, so the limit is 68; without it, 66
        // stored types would exceed 64.
        for (int i = 0; i < 66; i++) pipe(client, named(TRContent.SCRAP, i));
        // Both a plain click and a shift-click on module slot 2 are refused.
        click(client, 724, 130, 0);
        shiftClick(client, 724, 130);
        assertTrue(storage.method_5438(2).method_31574(CompactStorageMod.EXPANSION_MODULE_1));
        // The server's cursor is checked, so a client-side guess at the click cannot pass the
        // test.
        assertTrue(TestHost.onServer(client).field_7512.method_34255().method_7960());
    }

    @Test
    void aPlayerOnTheListUsesTheStorageButOnlyTheOwnerManagesModulesListAndLog() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        // A second player joins the same server; his server player is later passed to method_14611
        // before the client joins as Bob.
        var bob = client.method_1576().joinPlayer("Bob");
        give(client, 1, new class_1799(CompactStorageMod.EXPANSION_MODULE_1));
        open(client);
        // As owner, Alex puts the expansion module into module slot 0.
        shiftClick(client, 328, 386);
        // The owner cannot list himself; a name matches any case and is listed as the player has it.
        for (String name : List.of("alex", "BOB")) addPlayer(client, name);
        assertEquals(List.of("Bob"), storage.getAllowedPlayerNames());
        client.method_1576().method_3760().method_14611(bob);
        client.leave();
        client.joinPlayer("Bob");

        give(client, 1, new class_1799(CompactStorageMod.SOLAR_PANEL_MODULE));
        give(client, 2, new class_1799(class_1802.field_8074, 3));
        open(client);
        assertTrue(shown(client, 0, 0).contains("Owner: Alex"));
        // As Bob, the solar module in slot 1 is refused, the items in slot 2 go in, and the click
        // on module slot 0 cannot take the expansion module out.
        shiftClick(client, 328, 386);
        shiftClick(client, 346, 386);
        click(client, 684, 130, 0);
        client.tick(1);
        assertTrue(inventory(client).get(1).method_31574(CompactStorageMod.SOLAR_PANEL_MODULE));
        assertTrue(storage.method_5438(0).method_31574(CompactStorageMod.EXPANSION_MODULE_1));
        assertEquals(3, count(storage, class_1802.field_8074));
        // These clicks and the typed "x" try the list and log controls; Bob sees no log lines and
        // the list is unchanged.
        click(client, 550, 342, 0);
        click(client, 730, 474, 0);
        TestHost.type(client, "x");
        click(client, 730, 448, 0);
        assertTrue(logLines(client).isEmpty());
        assertEquals(List.of("Bob"), storage.getAllowedPlayerNames());
    }

    @Test
    void logEntriesMergeWithinSixtySecondsAndTheLogKeepsTheNewest500() {
        class_310 client = newWorld("Alex");
        // A storage item carrying its log (a copy picked from a placed storage): scrap put in
        // 61 s ago and flower pots 30 s ago.
        class_1799 copy = new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM);
        class_2499 log = new class_2499();
        log.add(logEntry(61_000, new class_1799(TRContent.SCRAP), 5));
        log.add(logEntry(30_000, new class_1799(class_1802.field_8074), 3));
        copy.method_7911("BlockEntityTag").method_10566("AccessLog", log);
        TestHost.hold(client, copy);
        TestHost.useOn(client, POS);
        // Escape closes the screen that placing leaves open.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        CompactStorageBlockEntity storage = StorageJobsTest.storage(client);
        energy(client, 20_000);
        give(client, 1, new class_1799(TRContent.SCRAP, 2));
        give(client, 2, new class_1799(class_1802.field_8074, 4));
        open(client);
        // The new scrap line is 2 because the old scrap line is 61 s old, past the 60 s window.
        // The 4 items merge into the 30 s old line (3 + 4 = 7), which keeps its place.
        shiftClick(client, 328, 386);
        shiftClick(client, 346, 386);
        assertEquals(List.of(5L, 7L, 2L), storage.getAccessLog().stream().map(AccessLogEntry::count).toList());
        // Taken out is another line; a pipe's line is another again.
        click(client, 310, 114, 1);
        pipe(client, new class_1799(class_1802.field_8074, 6));
        pipe(client, new class_1799(class_1802.field_8074, 6));
        assertEquals(List.of(5L, 7L, 2L, 1L, 12L), storage.getAccessLog().stream().map(AccessLogEntry::count).toList());

        // Each added expansion module raises the type limit, so the 496 new named types below can
        // go in.
        for (var module : List.of(CompactStorageMod.EXPANSION_MODULE_5, CompactStorageMod.EXPANSION_MODULE_6, CompactStorageMod.EXPANSION_MODULE_7)) {
            give(client, 1, new class_1799(module));
            shiftClick(client, 328, 386);
        }
        // 496 more lines make 501: the oldest goes.
        for (int i = 0; i < 496; i++) pipe(client, named(TRContent.SCRAP, i));
        List<AccessLogEntry> entries = storage.getAccessLog();
        assertEquals(List.of(500, 7L, 495), List.of(entries.size(), entries.get(0).count(), entries.get(499).item().method_7969().method_10550("Index")));
    }

    @Test
    void anAbortedTransactionLeavesNothingBehind() {
        class_310 client = newWorld("Alex");
        CompactStorageBlockEntity storage = place(client);
        energy(client, 20_000);
        // The item, fluid and energy storages come from Fabric lookups with no side.
        var items = ItemStorage.SIDED.find(world(client), POS, null);
        // The inner transaction commits into the outer one, but the outer one closes without
        // commit, which aborts all three inserts. The 81,000 droplets are one bucket in Fabric's
        // fluid units.
        try (Transaction outer = Transaction.openOuter()) {
            try (Transaction inner = outer.openNested()) {
                assertEquals(5, items.insert(ItemVariant.of(TRContent.SCRAP), 5, inner));
                inner.commit();
            }
            assertEquals(81_000, FluidStorage.SIDED.find(world(client), POS, null).insert(FluidVariant.of(OIL), 81_000, outer));
            assertEquals(1_000, EnergyStorage.SIDED.find(world(client), POS, null).insert(1_000, outer));
        }
        assertEquals(List.of(0L, 0, 20_000L, 0), List.of(count(storage, TRContent.SCRAP), storage.getStoredFluids().size(), storage.getEnergyStorage().amount, storage.getAccessLog().size()));

        // Closing the inner transaction uncommitted aborts all three of its inserts; only the 2
        // scrap put in on the outer one are committed, giving one log line.
        try (Transaction outer = Transaction.openOuter()) {
            try (Transaction inner = outer.openNested()) {
                items.insert(ItemVariant.of(class_1802.field_8074), 3, inner);
                FluidStorage.SIDED.find(world(client), POS, null).insert(FluidVariant.of(OIL), 81_000, inner);
                EnergyStorage.SIDED.find(world(client), POS, null).insert(500, inner);
            }
            items.insert(ItemVariant.of(TRContent.SCRAP), 2, outer);
            outer.commit();
        }
        // What the aborted nested transaction put in is neither kept nor logged.
        assertEquals(List.of(2L, 0L, 0, 1), List.of(count(storage, TRContent.SCRAP), count(storage, class_1802.field_8074), storage.getStoredFluids().size(), storage.getAccessLog().size()));
        // Only committed energy counts as the per-second input.
        client.tick(20);
        // After one second (20 ticks), the input reads the 20,000 that the energy helper put in at
        // the start; the aborted 1,000 and 500 are not added.
        assertEquals(20_000, storage.getProperties().method_17390(16));
    }

    /**
     * Writes one log line in the same form the storage item carries under
     * BlockEntityTag.AccessLog. Time is the wall clock less age, so the line is age milliseconds
     * old when the stack is placed.
     */
    private static class_2487 logEntry(long age, class_1799 item, long count) {
        class_2487 entry = new class_2487();
        entry.method_10544("Time", System.currentTimeMillis() - age);
        entry.method_10582("Category", "items");
        entry.method_10582("Actor", "Alex");
        entry.method_10582("Detail", "Положено");
        entry.method_10566("Item", item.method_7953(new class_2487()));
        entry.method_10544("Count", count);
        return entry;
    }
}
