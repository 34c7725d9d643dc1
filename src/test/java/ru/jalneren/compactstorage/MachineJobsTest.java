/*
 * Runs each integrated-machine job the way a player does. A storage is placed with energy, a
 * blueprint is installed or a multiblock linked, and items and fluid are piped in. Then the
 * machine tab is opened, a recipe selected, its preview checked and the job started. Screen text
 * changes over ticks, so most steps wait with await for a line to be drawn rather than asserting
 * at once. Results are read on the server side: stored entries, energy, fluids, the access log,
 * and the controller at CONTROLLER through controller and replicator. link must run before the
 * storage screen opens, because tabs are laid out when it opens.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.StorageJobsTest.await;
import static ru.jalneren.compactstorage.StorageJobsTest.energy;
import static ru.jalneren.compactstorage.StorageJobsTest.open;
import static ru.jalneren.compactstorage.StorageJobsTest.pipe;
import static ru.jalneren.compactstorage.TestHost.item;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2338;
import net.minecraft.class_3611;
import net.minecraft.class_3612;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.client.screen.MachineScreen;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

import wraith.alloyforgery.AlloyForgery;

import techreborn.blockentity.machine.multiblock.FluidReplicatorBlockEntity;
import techreborn.blockentity.machine.multiblock.IndustrialGrinderBlockEntity;
import techreborn.init.ModFluids;
import techreborn.init.TRContent;
import techreborn.items.DynamicCellItem;

/** The integrated machines' jobs as a player does them, through the storage's machine tabs and the machine screen. */
class MachineJobsTest extends CraftingScreens {
    private static final class_1792 COBBLESTONE = item("minecraft:cobblestone");
    private static final class_1792 GLASS = item("minecraft:glass");
    private static final class_1792 STONE = item("minecraft:stone");
    private static final class_1792 PLANKS = item("minecraft:oak_planks");
    private static final class_1792 TORCH = item("minecraft:torch");
    /**
     * Each multiblock here has its controller at this position; link puts a casing one block
     * below, and the card's message quotes 5, 1, 0.
     */
    private static final class_2338 CONTROLLER = new class_2338(5, 1, 0);

    @Test
    void job1ABlueprintUnlocksTheMachineTabAndLockedTabsSayWhatTheyNeed() {
        placeStorage(20_000);
        open(client);
        // Locked tabs carry a lock before their name, and their tooltip says what unlocks them;
        // once unlocked, the tab has neither.
        assertEquals(List.of("Install the Grinder Upgrade Blueprint first"), tooltip("🔒 Grinder"));
        assertEquals(List.of("Link a Ind. Grinder with a Multiblock Link Card"), tooltip("🔒 Ind. Grinder"));
        click("🔒 Grinder");
        // A locked tab leaves the storage screen where it is.
        assertFalse(client.field_1755 instanceof MachineScreen);
        // The screen is closed and reopened around the install because tabs are laid out only when
        // it opens.
        client.field_1755.method_25419();
        install(CompactStorageMod.GRINDER_UPGRADE_BLUEPRINT);
        open(client);
        assertEquals(List.of(), tooltip("Grinder"));
        click("Grinder");
        assertEquals("Grinder", assertInstanceOf(MachineScreen.class, client.field_1755).method_25440().getString());
    }

    @Test
    void job2TheGrinderListsWhatStockFeedsAndRunsOnEnergyIntoTheStorageUntilStopped() {
        openTab(20_000, CompactStorageMod.GRINDER_UPGRADE_BLUEPRINT, "Grinder", new class_1799(COBBLESTONE, 5));
        await(client, () -> !recipeNames().isEmpty());
        assertEquals(List.of(name(GLASS)), recipeNames());
        select(GLASS);
        // Five cobblestone allow 2 crafts of 2 each at 3 glass a craft, so 6 glass; the fifth
        // cobblestone cannot start a third craft.
        assertTrue(drawn(0, 0).containsAll(List.of("Output: up to 6", "Crafts: up to 2")));
        click("MAX");
        preview("0:02", List.of(name(COBBLESTONE) + " x4"), List.of(name(GLASS) + " x6"));
        start();
        // Starting takes both crafts' inputs out of the storage: 5 - 4 leaves 1.
        assertEquals(List.of(name(COBBLESTONE) + " x1"), stored());
        long before = storage.getEnergyStorage().amount;
        client.tick(20);
        // 5 E a tick, and the storage's own 60 E a second.
        assertEquals(5 * 20 + 60, before - storage.getEnergyStorage().amount);
        // Stopped with one operation left: the finished craft gave 3 glass, and the unrun craft's
        // 2 cobblestone came back, 1 + 2 = 3.
        await(client, () -> drawn(0, 0).contains("Operations left: 1"));
        click("gui.ozzz_digital_storage.stop_crafting");
        assertTrue(drawn(0, 0).contains("Start Processing"));
        assertEquals(List.of(name(COBBLESTONE) + " x3", name(GLASS) + " x3"), stored());
        var logged = storage.getAccessLog().get(storage.getAccessLog().size() - 1);
        // The newest access-log entry records the manual stop with the recipe's output item.
        assertEquals("Остановлен вручную " + name(GLASS), logged.detail() + " " + logged.item().method_7964().getString());
    }

    @Test
    void job3TheElectricFurnaceSmeltsByTheSmeltingRecipes() {
        openTab(20_000, CompactStorageMod.ELECTRIC_FURNACE_UPGRADE_BLUEPRINT, "Furnace", new class_1799(COBBLESTONE, 2));
        select(STONE);
        // +1 raises the selection from the one-craft preview to two crafts, 2 cobblestone in and 2
        // stone out.
        click("+1");
        preview("0:04", List.of(name(COBBLESTONE) + " x2"), List.of(name(STONE) + " x2"));
        start();
        // Start Processing showing again means the job is over.
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        assertEquals(List.of(name(STONE) + " x2"), stored());
    }

    @Test
    void job4TheRecyclerAsksThenTurnsStoredItemsIntoScrapByChance() {
        // Scrap is not recycled, so only the glass is offered.
        openTab(20_000, CompactStorageMod.RECYCLER_UPGRADE_BLUEPRINT, "Recycler", new class_1799(GLASS, 120), new class_1799(TRContent.SCRAP, 1));
        // Four overclockers, one in each upgrade slot, bring the 25 ticks down to 1.
        TestHost.give(client, 0, new class_1799(TRContent.Upgrades.OVERCLOCKER.item, 4));
        // Each call takes one overclocker from hotbar slot 0, so four calls fill upgrade slots 0
        // to 3.
        for (int slot = 0; slot < 4; slot++) upgrade(slot);
        assertEquals(List.of(name(GLASS)), recipeNames());
        select(GLASS);
        assertTrue(drawn(0, 0).contains("Crafts: up to 120"));
        click("MAX");
        // 120 crafts at 1 tick each take 120 ticks, shown as 0:06.
        preview("0:06", List.of(name(GLASS) + " x120"), List.of(name(TRContent.SCRAP)));
        click("gui.ozzz_digital_storage.recycle");
        assertTrue(drawn(0, 0).contains("Recycle " + name(GLASS) + " x120?"));
        // No dismisses the question without starting anything; Yes below starts the job.
        click("gui.ozzz_digital_storage.confirm_no");
        assertFalse(drawn(0, 0).contains("Recycle " + name(GLASS) + " x120?"));
        click("gui.ozzz_digital_storage.recycle");
        click("gui.ozzz_digital_storage.confirm_yes");
        // Waiting first for Stop and then for Recycle spans the whole job from start to end.
        await(client, () -> drawn(0, 0).contains("Stop"));
        await(client, () -> drawn(0, 0).contains("Recycle"));
        // The one scrap piped in at the start is left out of the count.
        long scrap = StorageJobsTest.count(storage, TRContent.SCRAP) - 1;
        assertEquals(0, StorageJobsTest.count(storage, GLASS));
        // One in six on average (TechRebornConfig.recyclerChance): 20 of 120.
        assertTrue(scrap > 3 && scrap < 50, String.valueOf(scrap));
    }

    @Test
    void job5ALinkedMultiblockRunsOnItsControllersEnergyTankAndUpgrades() {
        placeStorage(20_000);
        link(TRContent.INDUSTRIAL_GRINDER, CONTROLLER);
        assertEquals("Card linked to Industrial Grinder at 5, 1, 0", RemoteAccessTest.lastMessage(alex()));
        // The controller gets 10_000 E of its own, shown as 10.0K E on its screen.
        TestHost.power(StorageJobsTest.world(client), CONTROLLER, 10_000);
        pipe(client, new class_1799(COBBLESTONE, 3));
        // One and a half cells' worth of compressed air, a cell taking 81_000.
        pipeFluid(81_000 + 40_500);
        pipe(client, DynamicCellItem.getCellWithFluid(ModFluids.COMPRESSED_AIR, 1));
        open(client);
        click("Ind. Grinder");
        // The controller's energy, and its empty tank beside it.
        assertTrue(drawn(0, 0).containsAll(List.of("Industrial Grinder", "Recipes", "10.0K E")));
        // The controller's tank starts empty while the piped air is still in the storage.
        assertEquals(List.of("Fluid: 0 / 16000 mB"), hover(410 + 8, 100));
        TestHost.give(client, 0, new class_1799(TRContent.Upgrades.OVERCLOCKER.item));
        upgrade(0);
        // The overclocker went into the controller's own upgrade inventory.
        assertTrue(controller().getUpgradeInventory().method_5438(0).method_31574(TRContent.Upgrades.OVERCLOCKER.item));

        select(GLASS);
        click("+1");
        // An overclocker takes a quarter off the 20 ticks and adds three quarters to the 10 E a tick.
        preview("0:02", List.of(name(COBBLESTONE) + " x2"), List.of(name(GLASS) + " x4"));
        start();
        long energy = controller().getStored();
        client.tick(10);
        // 10 E × 1.75 = 17.5, counted as 17 a tick, so ten ticks take 170 from the controller.
        assertEquals(10 * 17, energy - controller().getStored());
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        // One of three cobblestone is left, two crafts made 4 glass, and the piped cell is back
        // once emptied.
        assertEquals(List.of(name(COBBLESTONE) + " x1", name(GLASS) + " x4", name(TRContent.CELL) + " x1"), stored());
        // The first craft took a cell's worth of the piped air, the second the half left and a stored cell.
        assertEquals(List.of(), storage.getStoredFluids());
        // The second craft topped the tank up with the 40_500 left and the cell's 81_000, used
        // 81_000, and 40_500 stays.
        assertEquals(40_500, controller().getTank().getAmount());
    }

    @Test
    void job6TheFluidsViewListsPipedFluidsAndFillsAStoredCellOrCraftsOneFirst() {
        placeStorage(20_000);
        install(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT);
        pipe(client, new class_1799(GLASS, 4));
        pipe(client, DynamicCellItem.getEmptyCell(1));
        // Two and a half cells of air, 202_500, shown as 2.50 B.
        pipeFluid(81_000 * 2 + 40_500);
        open(client);
        click("gui.ozzz_digital_storage.stored_fluids");
        assertTrue(StorageJobsTest.shown(client, 0, 0).containsAll(List.of("Cell", "2.50 B", "Fill a Cell")));
        // The first row's Fill a Cell button.
        StorageJobsTest.click(client, 150 + 557, 40 + 64 + 20, 0);
        // The stored empty cell was filled: one air cell, no empty cell, and 1.50 B left.
        assertEquals(List.of(1L, 0L), List.of(cells(ModFluids.COMPRESSED_AIR), cells(class_3612.field_15906)));
        assertTrue(StorageJobsTest.shown(client, 0, 0).contains("1.50 B"));
        // No empty cell left: the workbench makes sixteen from the glass first.
        StorageJobsTest.click(client, 150 + 557, 40 + 64 + 20, 0);
        assertEquals("Crafting an empty cell first", RemoteAccessTest.lastMessage(alex()));
        await(client, () -> cells(ModFluids.COMPRESSED_AIR) == 2);
        // Sixteen cells came from the four glass; one was filled and fifteen stay empty.
        assertEquals(15, cells(class_3612.field_15906));
        assertEquals(0, StorageJobsTest.count(storage, GLASS));
        // 1.50 B less one cell's 81_000 leaves 40_500.
        assertEquals(40_500, storage.getStoredFluids().get(0).amount());
    }

    @Test
    void job7TheReplicatorFillsAStoredCellFromItsTankOrCraftsOneFirst() {
        placeStorage(20_000);
        install(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT);
        link(TRContent.FLUID_REPLICATOR, CONTROLLER);
        TestHost.power(StorageJobsTest.world(client), CONTROLLER, 10_000);
        pipe(client, new class_1799(TRContent.SCRAP, 2));
        pipe(client, new class_1799(GLASS, 4));
        pipe(client, DynamicCellItem.getEmptyCell(1));
        open(client);
        click("Replicator");
        select(TRContent.CELL);
        click("+1");
        start();
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        // Two crafts put 162_000, two cells' worth, into the replicator's tank; the stored cell
        // stays empty until the fill below.
        assertEquals(162_000, replicator().getTank().getAmount());
        click("gui.ozzz_digital_storage.fill_cell");
        assertEquals("Filled: Cell", RemoteAccessTest.lastMessage(alex()));
        // The fill moved one cell's worth from the tank into the stored empty cell.
        assertEquals(List.of(1L, 0L), List.of(cells(ModFluids.COMPRESSED_AIR), cells(class_3612.field_15906)));
        // No empty cell left: the workbench makes sixteen from the glass first, then one is filled.
        click("gui.ozzz_digital_storage.fill_cell");
        assertEquals("Crafting an empty cell first", RemoteAccessTest.lastMessage(alex()));
        await(client, () -> cells(ModFluids.COMPRESSED_AIR) == 2);
        // After the second fill, the tank is empty, fifteen of the sixteen crafted cells are still
        // empty and the glass is used up.
        assertEquals(List.of(15L, 0L, 0L), List.of(cells(class_3612.field_15906), StorageJobsTest.count(storage, GLASS), replicator().getTank().getAmount()));
    }

    @Test
    void job8TheAlloyForgeRunsItsRecipesOnCoalFromStorage() {
        placeStorage(20_000);
        link(AlloyForgery.FORGE_CONTROLLER, CONTROLLER);
        pipe(client, new class_1799(COBBLESTONE, 4));
        pipe(client, new class_1799(GLASS, 2));
        // Two fuel items, 1600 fuel each, 3200 in all.
        pipe(client, new class_1799(class_1802.field_8713, 2));
        open(client);
        click("Alloy Forge");
        // The forge starts with no fuel; the job draws it from the storage.
        assertEquals(List.of("Fuel: 0 / 60000"), hover(396 + 8, 100));
        // Planks need a forge of tier 2, and the stone recipe's tier 2 result is not this forge's.
        await(client, () -> !recipeNames().isEmpty());
        assertEquals(List.of(name(STONE)), recipeNames());
        select(STONE);
        click("+1");
        // Two crafts: 4 cobblestone and 2 glass make 4 stone in 0:20, 400 ticks at 200 a smelt.
        preview("0:20", List.of(name(COBBLESTONE) + " x4", name(GLASS) + " x2"), List.of(name(STONE) + " x4"));
        start();
        // 200 ticks a smelt at 5 fuel a tick: each coal gives 1600.
        client.tick(400);
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        assertEquals(List.of(name(STONE) + " x4"), stored());
        // 3200 fuel less 400 ticks × 5 = 2000 leaves 1200.
        assertEquals(List.of("Fuel: 1200 / 60000"), hover(396 + 8, 100));
    }

    @Test
    void job9ACellOfCompressedAirAloneInTheGridGivesAnEmptyCellAndRecipeFilesNameSuchCells() {
        placeStorage(20_000);
        install(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT);
        pipe(client, DynamicCellItem.getCellWithFluid(ModFluids.COMPRESSED_AIR, 2));
        pipe(client, new class_1799(item("minecraft:chest")));
        open(client);
        click("Workbench");
        // The cell from the mod's own recipe; planks from a test recipe whose ingredient is {"fabric:type": "ozzz_digital_storage:compressed_air_cell"}.
        await(client, () -> recipeNames().size() == 2);
        assertEquals(List.of("Cell", name(PLANKS)), recipeNames());
        select(TRContent.CELL);
        click("MAX");
        // Both filled cells go in, and both come out as empty cells.
        preview("0:02", List.of("Cell x2"), List.of("Cell x2"));
        click("gui.ozzz_digital_storage.start_crafting");
        await(client, () -> drawn(0, 0).contains("Stop"));
        await(client, () -> drawn(0, 0).contains("Start Crafting"));
        assertEquals(List.of(0L, 2L), List.of(cells(ModFluids.COMPRESSED_AIR), cells(class_3612.field_15906)));
        // Empty cells no longer make planks.
        click("Storage");
        // Leaving for the storage and coming back makes the tab list its recipes again; five ticks
        // let the list arrive.
        click("Workbench");
        client.tick(5);
        assertEquals(List.of(), recipeNames());
    }

    @Test
    void job10AStorageOrAttackerMadeByAMachineKeepsItsInputsDataAndTheStorageItsMachines() {
        // A storage named Ores, three machine items that become its integrated machines, an
        // attacker with its Whitelist tag and a range upgrade.
        openTab(20_000, CompactStorageMod.ASSEMBLING_UPGRADE_BLUEPRINT, "Assembler", TestHost.stack("compact_storage{BlockEntityTag:{StorageName:\"Ores\"}}"),
                new class_1799(item("techreborn:auto_crafting_table")), new class_1799(item("techreborn:grinder")), new class_1799(item("techreborn:electric_furnace")),
                TestHost.stack("mechanical_attacker{BlockEntityTag:{Whitelist:0b}}"), new class_1799(CompactStorageMod.ATTACKER_RANGE_UPGRADE));
        // The two outputs are crafted one after the other, each awaited until Start Processing
        // returns.
        for (class_1792 output : List.of(CompactStorageMod.COMPACT_STORAGE_ITEM, CompactStorageMod.MECHANICAL_ATTACKER_ITEM)) {
            select(output);
            start();
            await(client, () -> drawn(0, 0).contains("Start Processing"));
        }
        // The crafted storage keeps its name and gains workbench and machine data; the attacker
        // keeps its tag and gains the range state.
        assertEquals(List.of("{BlockEntityTag:{StorageName:\"Ores\",HasWorkbench:1b,IntegratedMachines:96}}",
                "{BlockEntityTag:{Whitelist:0b},BlockStateTag:{range_upgraded:\"true\"}}"), storage.getEntries().stream().map(entry -> entry.stack().method_7969().toString()).toList());
        click("Storage");
        client.tick(3);
        List<String> shown = StorageJobsTest.shown(client, 310, 114);
        // The tooltip starts after the last Compact Storage line drawn while hovering the entry;
        // the next three lines name its machines.
        int tooltip = shown.lastIndexOf("Compact Storage");
        assertEquals(List.of("Integrated Workbench", "Integrated Electric Furnace", "Integrated Grinder"), shown.subList(tooltip + 1, tooltip + 4));
        // Alex takes it out, places it and leaves the naming screen.
        StorageJobsTest.click(client, 310, 114, 0);
        // Closes the screen once the item is taken; placing it at 3, 0, 0 opens a naming screen,
        // which is closed too.
        client.field_1755.method_25419();
        class_2338 placed = new class_2338(3, 0, 0);
        TestHost.useOn(client, placed);
        client.field_1755.method_25419();
        CompactStorageBlockEntity built = (CompactStorageBlockEntity) StorageJobsTest.world(client).method_8321(placed);
        // The placed block has the workbench, grinder and furnace, and no recycler.
        assertEquals(List.of(true, true, true, false), List.of(built.hasWorkbench(), built.hasMachine(IntegratedMachine.GRINDER),
                built.hasMachine(IntegratedMachine.ELECTRIC_FURNACE), built.hasMachine(IntegratedMachine.RECYCLER)));
        assertEquals("Ores", built.getStorageName());
    }

    // ---- the rules the jobs rest on ----

    @Test
    void aRecipeTakingAnEmptyCellRefusesAFilledOneWhichOnlyTheExtractorsEmptyingRecipeTakesAndNeverOnItsOwn() {
        openTab(20_000, CompactStorageMod.COMPRESSOR_UPGRADE_BLUEPRINT, "Compressor", DynamicCellItem.getCellWithFluid(ModFluids.COMPRESSED_AIR, 1));
        select(TORCH);
        // The empty cell is missing.
        assertTrue(drawn(0, 0).contains("Not enough resources"));
        // The missing list at 502, 130 shows one Cell, the empty cell the torch recipe needs.
        assertEquals(List.of("Cell x1"), entries(502, 130, 20));
        client.field_1755.method_25419();
        // The planner never empties a cell on its own: the extractor's recipe is run by hand.
        install(CompactStorageMod.EXTRACTOR_UPGRADE_BLUEPRINT);
        open(client);
        click("Compressor");
        select(TORCH);
        // Even with the extractor installed, the compressor still lacks the empty cell.
        assertTrue(drawn(0, 0).contains("Not enough resources"));
        click("Extractor");
        select(TRContent.CELL);
        start();
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        // The extractor's run turned the filled cell into an empty one, so one torch craft now
        // fits.
        assertEquals(List.of(0L, 1L), List.of(cells(ModFluids.COMPRESSED_AIR), cells(class_3612.field_15906)));
        click("Compressor");
        select(TORCH);
        assertTrue(drawn(0, 0).contains("Crafts: up to 1"));
    }

    @Test
    void eachOverclockerTakesAQuarterOffTheTimeDownToOneTickAndMultipliesThePowerBy1Point75() {
        openTab(20_000, CompactStorageMod.GRINDER_UPGRADE_BLUEPRINT, "Grinder", new class_1799(COBBLESTONE, 40));
        TestHost.give(client, 0, new class_1799(TRContent.Upgrades.OVERCLOCKER.item, 4));
        // Twenty crafts of 20 ticks at 5 E a tick; the storage itself uses 60 E a second.
        String[][] expected = {{"0:20", "160"}, {"0:15", "220"}, {"0:10", "360"}, {"0:01", "980"}};
        // Twenty crafts of 20 ticks take 400 ticks, 0:20, at 5 × 20 + 60 = 160 E/s. One
        // overclocker: 15 ticks a craft, 0:15, and 5 × 1.75 = 8.75 counted as 8, so 8 × 20 + 60 =
        // 220. Two: 0:10 and 15 E a tick, 360. Four: time stops at one tick, 20 ticks = 0:01, and
        // 46 E a tick, 46 × 20 + 60 = 980.
        for (int overclockers : new int[] {0, 1, 2, 4}) {
            while (overclockers() < overclockers) upgrade(overclockers());
            // Row 3 holds the four-overclocker values, and Math.min maps 4 to it.
            String[] expect = expected[Math.min(3, overclockers)];
            select(GLASS);
            click("MAX");
            // Forty cobblestone make 20 crafts and 60 glass in every round.
            preview(expect[0], List.of(name(COBBLESTONE) + " x40"), List.of(name(GLASS) + " x60"));
            start();
            // Hovering the energy display at 396, 100 shows the usage while the job runs.
            assertTrue(drawn(396, 100).contains("Usage: -" + expect[1] + " E/s"));
            // Stopping gives back the unused inputs, so each round starts from the same 40
            // cobblestone.
            click("gui.ozzz_digital_storage.stop_crafting");
            // Once the job is over the list comes again, then the selection's limit and a preview of one craft.
            await(client, () -> drawn(0, 0).stream().anyMatch(line -> line.startsWith("Estimated time")));
        }
    }

    @Test
    void aFluidRecipeIsOfferedOnlyWithFluidToTopUpTheTankAndPausesNamingTheFluidUntilACellComes() {
        placeStorage(20_000);
        link(TRContent.INDUSTRIAL_GRINDER, CONTROLLER);
        TestHost.power(StorageJobsTest.world(client), CONTROLLER, 10_000);
        pipe(client, new class_1799(COBBLESTONE, 2));
        open(client);
        click("Ind. Grinder");
        client.tick(5);
        // With no fluid stored, the Industrial Grinder tab lists nothing.
        assertEquals(List.of(), recipeNames());
        // Enough air for one craft of two.
        pipeFluid(81_000);
        // Switching away and back makes the list come again now that fluid is stored.
        click("Storage");
        click("Ind. Grinder");
        select(GLASS);
        click("+1");
        start();
        String paused = "Job paused: not enough techreborn:compressed_air (Integrated Industrial Grinder)";
        await(client, () -> alex().getMessages().stream().anyMatch(message -> message.getString().equals(paused)));
        // The pause shows both as a chat message to Alex and on the machine screen, naming the
        // fluid and the machine.
        await(client, () -> drawn(0, 0).contains(paused));
        // A cell piped in while the job waits is emptied into the tank and goes back empty.
        pipe(client, DynamicCellItem.getCellWithFluid(ModFluids.COMPRESSED_AIR, 1));
        await(client, () -> drawn(0, 0).contains("Start Processing"));
        // Two crafts made 4 glass; the cell was emptied into the tank and stored again as an empty
        // Cell.
        assertEquals(List.of(name(GLASS) + " x4", "Cell x1"), stored());
        // The tank ends empty, because the second craft used all the air it had.
        assertEquals(List.of(0L, 1L, 0L), List.of(cells(ModFluids.COMPRESSED_AIR), cells(class_3612.field_15906), controller().getTank().getAmount()));
    }

    @Test
    void theMachineScreenTellsWhetherTheLinkedControllerIsLoadedThereAndBuilt() {
        placeStorage(20_000);
        // A controller 1000 blocks away, too far to be loaded, so its tab reports that.
        link(TRContent.INDUSTRIAL_SAWMILL, new class_2338(1000, 1, 0));
        link(TRContent.INDUSTRIAL_GRINDER, CONTROLLER);
        open(client);
        click("Sawmill");
        assertTrue(drawn(0, 0).contains("Linked machine is not loaded"));
        click("Ind. Grinder");
        assertTrue(drawn(0, 0).contains("Recipes"));
        // Breaking the casing under the controller leaves it unassembled.
        client.field_1761.breakBlock(CONTROLLER.method_10074());
        client.tick(2);
        assertTrue(drawn(0, 0).contains("Linked machine is not assembled"));
        // An unbuilt machine takes no upgrades.
        TestHost.give(client, 0, new class_1799(TRContent.Upgrades.OVERCLOCKER.item));
        upgrade(0);
        // The overclocker stayed out of the controller's upgrade inventory.
        assertTrue(controller().getUpgradeInventory().method_5442());
        client.field_1761.breakBlock(CONTROLLER);
        client.tick(2);
        assertTrue(drawn(0, 0).contains("Linked machine is missing"));
        // A card used on a controller with nothing under it binds nothing.
        client.field_1755.method_25419();
        // The controller is placed again with no casing under it before the card is used on it.
        TestHost.hold(client, new class_1799(TRContent.INDUSTRIAL_GRINDER));
        TestHost.useOn(client, CONTROLLER);
        TestHost.hold(client, new class_1799(CompactStorageMod.MULTIBLOCK_LINK_CARD));
        TestHost.useOn(client, CONTROLLER);
        assertEquals("The multiblock is not assembled", RemoteAccessTest.lastMessage(alex()));
    }

    // ---- the player's actions ----

    /** The filled upgrade slots of the grinder. */
    private int overclockers() {
        // Counts the filled slots among the grinder's four; upgrade(overclockers()) therefore
        // targets the next empty slot.
        int count = 0;
        for (int slot = 0; slot < 4; slot++) if (!storage.getMachineUpgrade(IntegratedMachine.GRINDER, slot).method_7960()) count++;
        return count;
    }

    private FluidReplicatorBlockEntity replicator() {
        // Casts the block entity at CONTROLLER, which link set up as a fluid replicator in the
        // test that calls this.
        return (FluidReplicatorBlockEntity) StorageJobsTest.world(client).method_8321(CONTROLLER);
    }

    /**
     * Alex walks to the position and builds the multiblock there (its controller on a machine
     * casing), uses a link card on the controller, walks back and fits the bound card into a link
     * slot of the storage from its screen.
     */
    private void link(class_1935 controller, class_2338 pos) {
        // Alex walks to 2.5 blocks from the controller along z, close enough to build there.
        RemoteAccessTest.moveTo(client, pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 2.5);
        TestHost.hold(client, new class_1799(TRContent.BASIC_MACHINE_CASING));
        // The casing goes one block below the controller position.
        TestHost.useOn(client, pos.method_10074());
        TestHost.hold(client, new class_1799(controller));
        TestHost.useOn(client, pos);
        TestHost.hold(client, new class_1799(CompactStorageMod.MULTIBLOCK_LINK_CARD));
        TestHost.useOn(client, pos);
        RemoteAccessTest.moveTo(client, 0.5, 1, 2.5);
        // The bound card from Alex's main hand is copied into hotbar slot 1.
        TestHost.give(client, 1, alex().method_6047().method_7972());
        open(client);
        // A shift-click on that hotbar slot moves the card into a link slot of the storage.
        StorageJobsTest.shiftClick(client, 328, 386);
        // The tabs are laid out when the screen opens.
        client.field_1755.method_25419();
    }

    /** The stored cells holding the fluid. */
    private long cells(class_3611 fluid) {
        // Sums the counts of the stored Cell entries whose fluid is the given one.
        return storage.getEntries().stream().filter(entry -> entry.stack().method_31574(TRContent.CELL) && TRContent.CELL.getFluid(entry.stack()) == fluid)
                .mapToLong(entry -> entry.count()).sum();
    }

    private IndustrialGrinderBlockEntity controller() {
        // Casts the block entity at CONTROLLER; tests that link a fluid replicator read it through
        // replicator instead.
        return (IndustrialGrinderBlockEntity) StorageJobsTest.world(client).method_8321(CONTROLLER);
    }

    /** A pipe puts compressed air into the storage. */
    private void pipeFluid(long amount) {
        // The insert at the storage's position, with no side given, counts only once the outer
        // transaction commits; closing it without commit would roll it back.
        try (Transaction transaction = Transaction.openOuter()) {
            FluidStorage.SIDED.find(StorageJobsTest.world(client), StorageJobsTest.POS, null).insert(FluidVariant.of(ModFluids.COMPRESSED_AIR), amount, transaction);
            transaction.commit();
        }
    }

    /** Puts one item of the first hotbar slot into the machine's upgrade slot: takes the stack, right-clicks, puts the rest back. */
    private void upgrade(int slot) {
        // A left-click takes the stack from hotbar slot 0 at 152, 324, counted from the screen's
        // corner. A right-click on the upgrade slot at y 72 + slot × 22 drops one, so slot 2 is at
        // y 116. The last click puts the rest back.
        StorageJobsTest.click(client, left() + 152 + 8, top() + 324 + 8, 0);
        StorageJobsTest.click(client, left() + 456 + 8, top() + 72 + slot * 22 + 8, 1);
        StorageJobsTest.click(client, left() + 152 + 8, top() + 324 + 8, 0);
    }

    /** What the button with that label shows while hovered. */
    private List<String> tooltip(String label) {
        class_4185 button = RemoteAccessTest.buttons(client).stream().filter(b -> b.method_25369().getString().equals(label)).findFirst().orElseThrow();
        // Strings drawn with the mouse on the button, minus those drawn with it at 0, 0, leave
        // only the tooltip lines.
        List<String> strings = new ArrayList<>(client.renderScreen(button.method_46426() + 1, button.method_46427() + 1).drawnStrings());
        strings.removeAll(client.renderScreen(0, 0).drawnStrings());
        return strings;
    }

    private void select(class_1792 output) {
        await(client, () -> recipeNames().contains(name(output)));
        int cell = recipeNames().indexOf(name(output));
        // Recipes sit in a grid ten wide with 20-pixel cells from 152, 66; index 12 gives column 2
        // and row 1, so 40 and 20 are added.
        StorageJobsTest.click(client, left() + 152 + cell % 10 * 20 + 8, top() + 66 + cell / 10 * 20 + 8, 0);
        // The limit comes back, then the preview of one craft, or what is missing.
        await(client, () -> drawn(0, 0).stream().anyMatch(line -> line.startsWith("Estimated time") || line.equals("Not enough resources")));
    }

    private void preview(String time, List<String> materials, List<String> steps) {
        // Waits out the preview of one craft that a new selection shows first.
        await(client, () -> drawn(0, 0).contains("Estimated time: " + time) && entries(336, 304, 20).equals(materials));
        // The steps list is read at 336, 350, below the materials.
        assertEquals(steps, entries(336, 350, 21));
    }

    private void start() {
        click("gui.ozzz_digital_storage.start_processing");
        // Stop being drawn means the job has begun.
        await(client, () -> drawn(0, 0).contains("Stop"));
    }
}
