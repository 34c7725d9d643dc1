/*
 * Drives the storage's workbench through a simulated client and server the way a player would:
 * clicking tabs and recipe cells, typing the amount, starting and stopping jobs, then reading back
 * what the screen draws and what the storage and inventory hold. Each test opens the workbench tab
 * on a charged storage holding given stacks, then uses select, preview and start. All three wait
 * on drawn text because planning finishes between ticks rather than at once. Expected lists are
 * built from name(...) strings and compared with the entry lists drawn at fixed screen offsets.
 * The prefer helper leaves for the storage's recipe preferences screen and comes back, so callers
 * select again afterwards. The reload helper re-applies the test recipe pack with edits to show
 * how a running job reacts.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.StorageJobsTest.POS;
import static ru.jalneren.compactstorage.StorageJobsTest.await;
import static ru.jalneren.compactstorage.StorageJobsTest.energy;
import static ru.jalneren.compactstorage.StorageJobsTest.inventory;
import static ru.jalneren.compactstorage.StorageJobsTest.open;
import static ru.jalneren.compactstorage.StorageJobsTest.pipe;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.item;
import static ru.jalneren.compactstorage.TestHost.use;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_342;
import net.minecraft.class_465;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.client.screen.CompactStorageScreen;
import ru.jalneren.compactstorage.client.screen.WorkbenchScreen;

/** The workbench jobs as a player does them: the blueprint, the tabs, the recipe list, the amount, start, stop, pauses and recipe preferences. */
class WorkbenchTest extends CraftingScreens {
    /**
     * Test recipes link these items: one scrap makes 4 centrifuges, two centrifuges make 4
     * grinders, and a pickaxe takes 3 centrifuges and 2 grinders, as the step counts traced in the
     * tests below bear out.
     */
    private static final class_1792 SCRAP = item("techreborn:scrap");
    private static final class_1792 CENTRIFUGE = item("techreborn:industrial_centrifuge");
    private static final class_1792 GRINDER = item("techreborn:grinder");
    private static final class_1792 PICKAXE = item("minecraft:netherite_pickaxe");
    private static final class_1792 SWORD = item("minecraft:diamond_sword");

    @Test
    void theOwnerInstallsTheWorkbenchWithTheBlueprintOnceAndCollectingAllBlueprintsGrantsTheAdvancement() {
        placeStorage(20_000);
        // Bob is not the storage's owner, so his sneaking use with the blueprint is refused and
        // his single blueprint is not consumed.
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        bob.method_6122(class_1268.field_5808, new class_1799(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT));
        bob.method_5660(true);
        use(bob, POS);
        assertEquals("You have no access", RemoteAccessTest.lastMessage(bob));
        assertFalse(storage.hasWorkbench());
        assertEquals(1, bob.method_6047().method_7947());

        // Alex holds two blueprints: the install consumes one, and the repeated install is
        // refused, leaving exactly one in hand.
        TestHost.hold(client, new class_1799(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT, 2));
        TestHost.useSneaking(client, POS);
        assertEquals("Blueprint installed", RemoteAccessTest.lastMessage(alex()));
        assertTrue(storage.hasWorkbench());
        TestHost.useSneaking(client, POS);
        assertEquals("This upgrade is already installed", RemoteAccessTest.lastMessage(alex()));
        assertEquals(1, alex().method_6047().method_7947());

        // In creative the blueprint stays in the hand.
        alex().method_31549().field_7477 = true;
        class_2338 second = new class_2338(3, 0, 0);
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, second);
        TestHost.hold(client, new class_1799(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT));
        TestHost.useSneaking(client, second);
        assertTrue(((CompactStorageBlockEntity) client.method_1576().method_30002().method_8321(second)).hasWorkbench());
        assertEquals(1, alex().method_6047().method_7947());

        var collector = client.method_1576().method_3851().method_12896(CompactStorageMod.id("blueprint_collector"));
        // Nine more blueprints from indices 1 to 9 are not enough for the advancement; adding
        // index 10 completes it, with ticks between so the check can run.
        for (class_1792 blueprint : CompactStorageMod.UPGRADE_BLUEPRINTS.subList(1, 10)) alex().method_31548().method_7394(new class_1799(blueprint));
        client.tick(40);
        assertFalse(alex().method_14236().method_12882(collector).method_740());
        alex().method_31548().method_7394(new class_1799(CompactStorageMod.UPGRADE_BLUEPRINTS.get(10)));
        client.tick(20);
        assertTrue(alex().method_14236().method_12882(collector).method_740());
    }

    @Test
    void theWorkbenchTabIsLockedWithoutAWorkbenchAndTheTabsSwitchBetweenStorageAndWorkbench() {
        placeStorage(20_000);
        open(client);
        // Without a workbench the tab label carries a lock, and clicking it leaves the storage
        // screen open.
        click("🔒 Workbench");
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
        // Escape closes the storage screen so that open(client) can open it fresh after the
        // install.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);

        install(CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT);
        open(client);
        click("Workbench");
        assertInstanceOf(WorkbenchScreen.class, client.field_1755);
        click("Storage");
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
    }

    @Test
    void theListShowsWhatStoredStockMakesThroughSeveralSteps() {
        workbench(new class_1799(SCRAP, 2));
        // The list fills asynchronously, so the test waits until at least three recipes show
        // before checking them.
        await(client, () -> recipeNames().size() >= 3);
        assertTrue(recipeNames().containsAll(List.of(name(CENTRIFUGE), name(GRINDER), name(PICKAXE))));
        // Nothing stored leads to a compressor.
        assertFalse(recipeNames().contains(name(item("techreborn:compressor"))));
    }

    @Test
    void selectingARecipeShowsHowManyCanBeMadeOrWhatIsMissing() {
        // With one scrap, a pickaxe needs 5 centrifuges but one centrifuge craft gives only 4, so
        // one more scrap is missing; grinders fit, two crafts of 4 give the 8 shown.
        workbench(new class_1799(SCRAP, 1));
        select(PICKAXE);
        assertTrue(drawn(0, 0).contains("Not enough resources"));
        assertEquals(List.of(name(SCRAP) + " x1"), missing());
        assertEquals(List.of(name(SCRAP) + " x1"), materials());
        select(GRINDER);
        assertTrue(drawn(0, 0).containsAll(List.of("Output: up to 8", "Crafts: up to 2")));
    }

    @Test
    void theAmountSetByTypingAndButtonsDrivesThePreviewOfMaterialsStepsAndTime() {
        workbench(new class_1799(SCRAP, 2));
        select(GRINDER);
        // Amount 1 of grinders: one centrifuge craft and one grinder craft, at one second per
        // craft gives 0:02.
        preview("0:02", List.of(name(SCRAP) + " x1"), List.of(name(CENTRIFUGE) + " x4", name(GRINDER) + " x4"));
        click("MAX");
        // MAX with two scrap is 4 grinder crafts: 8 centrifuges from two scrap crafts feed 16
        // grinders, six crafts in 0:06.
        preview("0:06", List.of(name(SCRAP) + " x2"), List.of(name(CENTRIFUGE) + " x8", name(GRINDER) + " x16"));
        click("-1");
        preview("0:05", List.of(name(SCRAP) + " x2"), List.of(name(CENTRIFUGE) + " x8", name(GRINDER) + " x12"));
        // The amount field is found by its current text "3", the value the -1 button left after
        // MAX.
        class_342 amount = (class_342) client.field_1755.method_25396().stream()
                .filter(child -> child instanceof class_342 field && field.method_1882().equals("3")).findFirst().orElseThrow();
        client.field_1755.method_25402(amount.method_46426() + 2, amount.method_46427() + 2, 0);
        // End then Backspace clears the "3", and typing "x2" leaves "2", so the field drops the
        // non-digit character.
        client.field_1755.method_25404(GLFW.GLFW_KEY_END, 0, 0);
        client.field_1755.method_25404(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        TestHost.type(client, "x2");
        assertEquals("2", amount.method_1882());
        preview("0:03", List.of(name(SCRAP) + " x1"), List.of(name(CENTRIFUGE) + " x4", name(GRINDER) + " x8"));
        click("+1");
        preview("0:05", List.of(name(SCRAP) + " x2"), List.of(name(CENTRIFUGE) + " x8", name(GRINDER) + " x12"));
    }

    @Test
    void startingReservesFromStorageThenInventoryAndTheJobRunsOnEnergyIntoTheStorage() {
        workbench(new class_1799(SCRAP, 1));
        give(client, 0, new class_1799(SCRAP));
        give(client, 1, new class_1799(SCRAP));
        select(PICKAXE);
        // One stored scrap plus two in the inventory are counted together: 3 scrap allow two
        // pickaxes.
        assertTrue(drawn(0, 0).contains("Crafts: up to 2"));
        // One pickaxe takes two centrifuge crafts, one grinder craft and the pickaxe craft, four
        // crafts in 0:04.
        start("Estimated time: 0:04");
        assertTrue(drawn(0, 0).containsAll(List.of("Crafts left: 4", "Processing at: Workbench")));
        // Starting reserves the storage's one scrap first, then slot 0's, leaving slot 1
        // untouched.
        assertEquals(List.of(), storage.getEntries());
        assertTrue(inventory(client).get(0).method_7960());
        assertEquals(1, inventory(client).get(1).method_7947());
        assertTrue(drawn(396, 72).contains("Usage: -110 E/s"));
        // Twenty ticks are one second, so the energy spent in them matches the E/s usage the
        // screen draws.
        assertEquals(110, energyUsedIn20Ticks());
        await(client, () -> drawn(0, 0).contains("Start Crafting"));
        // Of 8 centrifuges the grinder craft took 2 and the pickaxe 3, leaving 3; of 4 grinders
        // the pickaxe took 2.
        assertEquals(List.of(name(CENTRIFUGE) + " x3", name(GRINDER) + " x2", name(PICKAXE) + " x1"), stored());
        var logged = storage.getAccessLog().get(storage.getAccessLog().size() - 1);
        // The last access log entry records the start with the output, its count and the materials
        // reserved for it.
        assertEquals("Начат крафт " + name(PICKAXE) + " x1 [" + name(SCRAP) + " x2]", logged.detail() + " " + logged.item().method_7964().getString()
                + " x" + logged.count() + " " + logged.materials().stream().map(m -> m.stack().method_7964().getString() + " x" + m.count()).toList());

        // Accelerator II, shifted into the storage by its owner: 4 ticks a craft at 200 E/s.
        give(client, 2, new class_1799(CompactStorageMod.WORKBENCH_ACCELERATOR_2));
        // Shift-clicking happens on the storage screen, so the test switches tabs around it and
        // back.
        click("Storage");
        shiftClick(CompactStorageMod.WORKBENCH_ACCELERATOR_2);
        click("Workbench");
        pipe(client, new class_1799(SCRAP, 4));
        select(GRINDER);
        click("MAX");
        start("Estimated time: 0:04");
        assertTrue(drawn(396, 72).contains("Usage: -260 E/s"));
        assertEquals(260, energyUsedIn20Ticks());
    }

    @Test
    void stoppingReturnsTheReserveToTheStorageAndLogsTheStop() {
        workbench(new class_1799(SCRAP, 2));
        select(GRINDER);
        click("MAX");
        start("Estimated time: 0:06");
        // Waiting for 5 crafts left means the first of six crafts has finished before the stop.
        await(client, () -> drawn(0, 0).contains("Crafts left: 5"));
        click("gui.ozzz_digital_storage.stop_crafting");
        assertTrue(drawn(0, 0).contains("Start Crafting"));
        // One centrifuge craft had run, so its 4 centrifuges and the unused second scrap of the
        // reserve go back into the storage.
        assertEquals(List.of(name(SCRAP) + " x1", name(CENTRIFUGE) + " x4"), stored());
        var logged = storage.getAccessLog().get(storage.getAccessLog().size() - 1);
        assertEquals("Остановлен вручную " + name(GRINDER), logged.detail() + " " + logged.item().method_7964().getString());
    }

    @Test
    void aJobPausesWithoutEnergyOrRoomTellingItsStarterOnceIn6000TicksAndGoesOnOnceTheCauseIsGone() {
        // Only 300 energy is stored, so the job soon pauses for lack of energy.
        workbench(300, new class_1799(SCRAP, 2));
        select(GRINDER);
        click("MAX");
        start("Estimated time: 0:06");
        String noEnergy = "Job paused: not enough energy (Workbench)";
        await(client, () -> count(noEnergy) == 1);
        // The pause message is not repeated for 5999 more ticks; the next tick sends it again,
        // 6000 ticks after the first.
        client.tick(5999);
        assertEquals(1, count(noEnergy));
        assertTrue(drawn(0, 0).contains(noEnergy));
        client.tick(1);
        assertEquals(2, count(noEnergy));
        // Recharging the storage clears the pause, and the job then finishes all 16 grinders.
        energy(client, 20_000);
        await(client, () -> !drawn(0, 0).contains(noEnergy));
        await(client, () -> drawn(0, 0).contains("Start Crafting"));
        assertEquals(List.of(name(GRINDER) + " x16"), stored());

        // 64 types stored: the centrifuges made first have no room until an expansion module is in.
        class_1799[] stacks = new class_1799[64];
        for (int i = 0; i < 63; i++) {
            stacks[i] = new class_1799(item("techreborn:extractor"));
            // Each extractor gets a distinct "n" tag so the 63 count as separate types, with scrap
            // as the 64th.
            stacks[i].method_7948().method_10569("n", i);
        }
        stacks[63] = new class_1799(SCRAP, 2);
        workbench(stacks);
        select(GRINDER);
        start("Estimated time: 0:02");
        await(client, () -> count("Job paused: storage is full (Workbench)") == 1);
        give(client, 0, new class_1799(CompactStorageMod.EXPANSION_MODULE_1));
        click("Storage");
        shiftClick(CompactStorageMod.EXPANSION_MODULE_1);
        await(client, () -> stored().contains(name(GRINDER) + " x4"));
    }

    @Test
    void aChangedRecipePausesTheJobAVanishedOneStopsItAndTheJobWaitsWhileItsStarterIsAway() {
        workbench(new class_1799(SCRAP, 2));
        select(GRINDER);
        start("Estimated time: 0:02");
        // Rewriting scrap to compressor in the recipes changes the running job's recipe, which
        // pauses it for missing ingredients.
        reload("", "techreborn:scrap", "techreborn:compressor");
        await(client, () -> count("Job paused: missing ingredients (Workbench)") == 1);
        // Re-reading the unedited recipes lets the paused job go on, shown by one step left.
        reload("", "", "");
        await(client, () -> storage.getRemainingCraftingSteps().size() == 1);

        // While Alex is away the remaining ticks stay frozen; after he rejoins they fall again.
        client.leave();
        long left = storage.getRemainingCraftingTicks();
        client.tick(100);
        assertEquals(left, storage.getRemainingCraftingTicks());
        client.joinPlayer("Alex");
        client.tick(5);
        assertTrue(storage.getRemainingCraftingTicks() < left);

        // Dropping the grinder recipe stops the job; its reserved scrap and the 4 centrifuges
        // already made return to the storage.
        reload("grinder", "", "");
        await(client, () -> count("Job stopped: recipe missing (Workbench)") == 1);
        assertTrue(storage.getCurrentCraftingOutput().method_7960());
        assertEquals(List.of(name(SCRAP) + " x1", name(CENTRIFUGE) + " x4"), stored());
    }

    @Test
    void thePreferencesListEachOutputsOptionsAndTheChosenOneTheSourceOrNoneDecideHowItIsMade() {
        workbench(new class_1799(SCRAP, 2), new class_1799(SWORD));
        // Row -1 chooses none, so this call only reads the options: the source option shows the
        // grinder itself, the other two show their first inputs, sword and centrifuge, in no fixed
        // order.
        List<String> options = prefer(GRINDER, -1);
        assertEquals(3, options.size());
        assertEquals(name(GRINDER), options.get(0));
        assertEquals(Set.of(name(SWORD), name(CENTRIFUGE)), Set.copyOf(options.subList(1, 3)));
        select(PICKAXE);
        // With no choice the sword recipe gives the grinders, so only one scrap is needed for the
        // pickaxe's 3 centrifuges.
        preview("0:03", List.of(name(SCRAP) + " x1", name(SWORD) + " x1"), List.of(name(CENTRIFUGE) + " x4", name(GRINDER) + " x2", name(PICKAXE) + " x1"));

        prefer(GRINDER, options.indexOf(name(CENTRIFUGE)));
        select(PICKAXE);
        // Pinning the centrifuge recipe makes grinders from centrifuges: 5 centrifuges in all need
        // two scrap, four crafts in 0:04.
        preview("0:04", List.of(name(SCRAP) + " x2"), List.of(name(CENTRIFUGE) + " x8", name(GRINDER) + " x4", name(PICKAXE) + " x1"));

        // Row 0 is the source option: grinders are then never crafted and are reported missing, 2
        // for the pickaxe and 4 for a grinder batch.
        prefer(GRINDER, 0);
        select(PICKAXE);
        assertEquals(List.of(name(GRINDER) + " x2"), missing());
        select(GRINDER);
        assertEquals(List.of(name(GRINDER) + " x4"), missing());

        // Row 5 clicks the clear strip, which brings back the default plan seen before.
        prefer(GRINDER, 5);
        select(PICKAXE);
        preview("0:03", List.of(name(SCRAP) + " x1", name(SWORD) + " x1"), List.of(name(CENTRIFUGE) + " x4", name(GRINDER) + " x2", name(PICKAXE) + " x1"));
    }

    @Test
    void aCompactStorageIsCraftedFromStoredIngredientsWithTheModsOwnRecipe() {
        workbench(new class_1799(item("minecraft:iron_ingot"), 4), new class_1799(item("techreborn:electronic_circuit"), 2),
                new class_1799(item("minecraft:redstone"), 2), new class_1799(item("minecraft:chest")));
        select(CompactStorageMod.COMPACT_STORAGE_ITEM);
        start("Estimated time: 0:01");
        await(client, () -> drawn(0, 0).contains("Start Crafting"));
        assertEquals(List.of(name(CompactStorageMod.COMPACT_STORAGE_ITEM) + " x1"), stored());
    }

    // ---- the planner's rules ----

    @Test
    void plansTakeStoredIntermediatesFirstCraftOnlyWhatIsShortAndNeverCountTheTargetsOwnStock() {
        workbench(new class_1799(SCRAP, 1), new class_1799(CENTRIFUGE, 3), new class_1799(GRINDER, 4));
        select(PICKAXE);
        click("+1");
        // Two pickaxes need 6 centrifuges and 4 grinders: the stored grinders cover all four, one
        // scrap craft gives 4 centrifuges and 2 of the 3 stored make up the rest.
        preview("0:03", List.of(name(SCRAP) + " x1", name(CENTRIFUGE) + " x2", name(GRINDER) + " x4"), List.of(name(CENTRIFUGE) + " x4", name(PICKAXE) + " x2"));
        select(GRINDER);
        // For a grinder target the 4 stored grinders are not counted, so two centrifuges are still
        // drawn.
        preview("0:01", List.of(name(CENTRIFUGE) + " x2"), List.of(name(GRINDER) + " x4"));
    }

    @Test
    void whatIsMissingIsTracedToRawMaterialsAndACycleEndsInMissingStockInsteadOfLooping() {
        class_1792 smelter = item("techreborn:alloy_smelter");
        workbench(new class_1799(CENTRIFUGE, 3), new class_1799(smelter, 4));
        select(PICKAXE);
        // Three stored centrifuges fall short of the pickaxe's needs, and the shortfall is
        // reported as raw scrap, not as centrifuges.
        assertEquals(List.of(name(SCRAP) + " x1"), missing());
        // Four alloy smelters come from a compressor, which takes four alloy smelters: the stored
        // ones cannot feed their own recipe round the cycle.
        select(smelter);
        assertEquals(List.of(name(smelter) + " x4"), missing());
        pipe(client, new class_1799(item("techreborn:compressor")));
        click("Storage");
        // Switching tabs reopens the workbench, so the list is planned again with the piped
        // compressor.
        click("Workbench");
        select(smelter);
        assertTrue(drawn(0, 0).contains("Crafts: up to 1"));
    }

    @Test
    void aPinnedRecipeIsUsedEvenWhenAnotherCouldMakeItAndASourceItemEndsTheChain() {
        workbench(new class_1799(SWORD), new class_1799(CENTRIFUGE, 3));
        select(PICKAXE);
        // Without pins the sword recipe makes the grinders, so one pickaxe can be made.
        assertTrue(drawn(0, 0).contains("Crafts: up to 1"));
        List<String> options = prefer(GRINDER, -1);
        // Pinning the centrifuge recipe for grinders leaves the sword unused and asks for scrap.
        prefer(GRINDER, options.indexOf(name(CENTRIFUGE)));
        select(PICKAXE);
        assertEquals(List.of(name(SCRAP) + " x1"), missing());
        // Marking centrifuges as a source ends the chain there: 3 stored, 5 needed, 2 missing.
        prefer(CENTRIFUGE, 0);
        select(PICKAXE);
        assertEquals(List.of(name(CENTRIFUGE) + " x2"), missing());
    }

    @Test
    void theReserveIsWhatTheStepsDrawTakenFromStorageThenInventorySlotsInOrderAndAStopPutsItAllInTheStorage() {
        workbench(new class_1799(CENTRIFUGE, 3));
        give(client, 2, new class_1799(SCRAP, 2));
        give(client, 4, new class_1799(SCRAP, 1));
        select(PICKAXE);
        start("Estimated time: 0:03");
        // Centrifuges, grinders, pickaxe: one scrap and the one centrifuge the pickaxe lacks after the grinders.
        assertEquals(List.of(name(CENTRIFUGE) + " x2"), stored());
        // Slot 2's two scrap give one to the reserve; slot 4 is not reached because one scrap is
        // enough.
        assertEquals(1, inventory(client).get(2).method_7947());
        assertEquals(1, inventory(client).get(4).method_7947());
        click("gui.ozzz_digital_storage.stop_crafting");
        // Stopping puts the whole reserve, the centrifuge and the scrap, into the storage, and
        // slot 2 does not get its scrap back.
        assertEquals(List.of(name(CENTRIFUGE) + " x3", name(SCRAP) + " x1"), stored());
        assertEquals(1, inventory(client).get(2).method_7947());
    }

    // ---- the player's actions ----

    /** A storage with a workbench holding the stacks, its workbench screen open. */
    private void workbench(class_1799... stored) {
        // 20 000 energy is the default, enough for every job the tests start.
        workbench(20_000, stored);
    }

    private void workbench(long energy, class_1799... stored) {
        openTab(energy, CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT, "Workbench", stored);
    }

    /** Shift-clicks the slot of the open screen that holds the item. */
    private void shiftClick(class_1792 item) {
        // Only the open screen's handler slots are searched; the first slot holding the item is
        // used.
        class_1735 slot = ((class_465<?>) client.field_1755).method_17577().field_7761.stream()
                .filter(candidate -> candidate.method_7677().method_31574(item)).findFirst().orElseThrow();
        // The shift flag is raised only around the click, so later clicks are not shift-clicks.
        client.field_1774.shiftDown = true;
        // Adding 8 to the slot's corner aims at its centre, and the two ticks let the server move
        // the item.
        client.field_1755.method_25402(left() + slot.field_7873 + 8, top() + slot.field_7872 + 8, 0);
        client.field_1774.shiftDown = false;
        client.tick(2);
    }

    /**
     * From the workbench: the storage tab, its recipe preferences, the output's options, a click on
     * option row (-1 the output's name above them, which chooses none; 5 the clear strip), back and
     * the workbench tab. Returns what each option shows first: the output for the source option,
     * else the first input.
     */
    private List<String> prefer(class_1792 output, int row) {
        click("Storage");
        click("gui.ozzz_digital_storage.recipe_preferences");
        int cell = 0;
        while (cell < 238 && !hover(20 + cell % 17 * 20 + 8, 64 + cell / 17 * 20 + 8).equals(List.of(name(output)))) cell++;
        client.field_1755.method_25402(left() + 20 + cell % 17 * 20 + 8, top() + 64 + cell / 17 * 20 + 8, 0);
        List<String> options = new ArrayList<>();
        // Option rows are 58 pixels apart from y 98; their tooltip spot is 31 below each row's
        // top, and the first empty tooltip ends the list.
        for (int option = 0; !hover(400, 98 + option * 58 + 31).isEmpty(); option++) options.add(hover(400, 98 + option * 58 + 31).get(0));
        // A row is clicked 10 pixels into it; row -1 clicks y 74, where the output's name sits.
        client.field_1755.method_25402(left() + 400, top() + (row >= 0 ? 98 + row * 58 + 10 : 74), 0);
        client.tick(2);
        click("gui.ozzz_digital_storage.back");
        click("Workbench");
        return options;
    }

    /** Clicks the recipe grid cell that shows the item and waits for its limit. */
    private void select(class_1792 output) {
        await(client, () -> recipeNames().contains(name(output)));
        int cell = recipeNames().indexOf(name(output));
        // The recipe grid is 10 columns of 20-pixel cells from 152, 66, in the order recipeNames()
        // returns.
        client.field_1755.method_25402(left() + 152 + cell % 10 * 20 + 8, top() + 66 + cell / 10 * 20 + 8, 0);
        // The limit text only replaces "Calculating..." once planning has finished.
        await(client, () -> !drawn(0, 0).contains("Calculating..."));
    }

    /** Waits for the preview of the amount set and compares what it shows. */
    private void preview(String time, List<String> materials, List<String> steps) {
        await(client, () -> drawn(0, 0).contains("Estimated time: " + time));
        assertEquals(materials, materials());
        assertEquals(steps, steps());
    }

    private List<String> missing() {
        // Each list is read from its own spot: missing at 454, 130, materials at 336, 304, steps
        // at 336, 350; the last argument differs for steps.
        return entries(454, 130, 20);
    }

    private List<String> materials() {
        return entries(336, 304, 20);
    }

    private List<String> steps() {
        return entries(336, 350, 21);
    }

    /** Starts the selected recipe once the preview for the amount set shows this text. */
    private void start(String preview) {
        // Waiting for the preview first keeps the click from starting an amount still being
        // planned.
        await(client, () -> drawn(0, 0).contains(preview));
        click("gui.ozzz_digital_storage.start_crafting");
        // The stop label appearing shows the server has accepted the job.
        await(client, () -> drawn(0, 0).contains("Stop"));
    }

    /**
     * A data pack reload: the server reads the test recipes again, without the one named dropped
     * and with the item id from replaced by to.
     */
    private void reload(String dropped, String from, String to) {
        Map<class_2960, JsonObject> files = new LinkedHashMap<>();
        for (String recipe : List.of("centrifuge", "grinder", "pickaxe", "grinder_from_sword", "compressor", "alloy_smelter")) {
            // The six test recipes are read from the test resources on each call, so every reload
            // starts from the unedited files.
            try (var in = getClass().getResourceAsStream("/data/workbench_test/recipes/" + recipe + ".json")) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The replace works on the raw JSON text; an empty from keeps each file as it is.
                if (!recipe.equals(dropped)) files.put(new class_2960("workbench_test", recipe), JsonParser.parseString(from.isEmpty() ? json : json.replace(from, to)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The whole map is applied at once, as a data pack reload would apply it.
        client.method_1576().method_3772().apply(files);
    }

    private long count(String message) {
        // Counts exact matches among every message Alex has received, not only the latest.
        return alex().getMessages().stream().filter(text -> text.getString().equals(message)).count();
    }

    private long energyUsedIn20Ticks() {
        // The storage's energy is read directly before and after twenty ticks.
        long before = storage.getEnergyStorage().amount;
        client.tick(20);
        return before - storage.getEnergyStorage().amount;
    }
}
