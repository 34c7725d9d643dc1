/*
 * Drives a client and its integrated server through remote access with the pocket black hole. The
 * tests cover finding storages in reach, paging the selection list, switching between the storage,
 * workbench and machine tabs, and the chunk tickets that keep a far storage loaded. Each test
 * starts a new world through TestHost and builds its storages with placeStorage, which walks the
 * player to the block and back. After that the tests act only through client input and ticks. The
 * tick counts in the helpers set when server answers are visible to the assertions.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.TestHost.clickSlot;
import static ru.jalneren.compactstorage.TestHost.insert;
import static ru.jalneren.compactstorage.TestHost.power;
import static ru.jalneren.compactstorage.TestHost.press;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4185;
import net.minecraft.class_5321;
import net.minecraft.class_8779;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.client.screen.CompactStorageScreen;
import ru.jalneren.compactstorage.client.screen.MachineScreen;
import ru.jalneren.compactstorage.client.screen.RemoteStorageSelectionScreen;
import ru.jalneren.compactstorage.client.screen.WorkbenchScreen;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

class RemoteAccessTest {
    @Test
    void pocketBlackHoleOpensTheOneStorageInReachOrListsSeveralSevenPerPage() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 alex = TestHost.onServer(client);
        // Looks up the black_hole_used advancement on the integrated server, so its progress can
        // be checked before and after the first successful use.
        class_8779 advancement = client.method_1576().method_3851().method_12896(CompactStorageMod.id("black_hole_used"));
        // With nothing placed, using the black hole opens no screen and the player gets a chat
        // message instead. The advancement stays unearned because nothing was opened.
        useBlackHole(client);
        assertEquals("No storage in reach", lastMessage(alex));
        assertFalse(alex.method_14236().method_12882(advancement).method_740());

        // A single store in reach opens its storage screen directly, with no selection list, and
        // the server handler records that the black hole opened it.
        placeStorage(client, new class_2338(40, 0, 0), "Store 1", CompactStorageMod.REMOTE_CONTROL_MODULE);
        useBlackHole(client);
        assertEquals(new class_2338(40, 0, 0), assertInstanceOf(CompactStorageScreen.class, client.field_1755).method_17577().getBlockPos());
        assertTrue(((CompactStorageScreenHandler) alex.field_7512).isOpenedWithBlackHole());
        assertTrue(alex.method_14236().method_12882(advancement).method_740());
        // Closing here matters because the next use must start with no screen, so that the
        // selection screen can be asserted.
        client.field_1755.method_25419();

        // Stores 2 to 8 are placed at (0, 0, 20) through (0, 0, 80), which gives eight modules in
        // all. That is one more than a page holds, so a list is shown instead of a screen.
        for (int i = 2; i <= 8; i++) placeStorage(client, new class_2338(0, 0, 10 * i), "Store " + i, CompactStorageMod.REMOTE_CONTROL_MODULE);
        useBlackHole(client);
        assertInstanceOf(RemoteStorageSelectionScreen.class, client.field_1755);
        // A resized window builds the list again.
        client.field_1755.method_25423(client, client.field_1755.field_22789 + 20, client.field_1755.field_22790);
        // Seven store buttons stay visible after the rebuild. The paging buttons are left out of
        // the count by the "Store" prefix.
        assertEquals(7, buttons(client).stream().filter(button -> button.field_22764 && button.method_25369().getString().startsWith("Store")).count());
        // Eight stores at seven per page leave only 8 - 7 = 1 button, the eighth store's, on page
        // two.
        press(client, ">");
        assertEquals(List.of("Store 8"), buttons(client).stream().filter(button -> button.field_22764 && button.method_25369().getString().startsWith("Store")).map(button -> button.method_25369().getString()).toList());
        press(client, "Store 8");
        // Store 8 was placed at (0, 0, 10 * 8).
        assertEquals(new class_2338(0, 0, 80), assertInstanceOf(CompactStorageScreen.class, client.field_1755).method_17577().getBlockPos());
    }

    @Test
    void remoteStorageWorkbenchAndMachineScreensSwitchByTabsAndHoldAChunkTicketWhileOpen() {
        class_310 client = TestHost.newWorld("Alex");
        class_2338 pos = new class_2338(40, 0, 0);
        // The store is 40 blocks out. The player walks beside it to fit the workbench and furnace
        // upgrades by sneaking use, then returns to the origin before using the black hole.
        placeStorage(client, pos, "Far", CompactStorageMod.REMOTE_CONTROL_MODULE);
        moveTo(client, 40.5, 1, 1.5);
        useOnSneaking(client, pos, CompactStorageMod.WORKBENCH_UPGRADE_BLUEPRINT);
        useOnSneaking(client, pos, CompactStorageMod.ELECTRIC_FURNACE_UPGRADE_BLUEPRINT);
        moveTo(client, 0.5, 0, 0.5);
        class_3218 world = client.method_1576().method_30002();
        // Energy and five items are put in directly on the server, so the screen has something to
        // take.
        power(world, pos, 10000);
        insert(world, pos, new class_1799(class_1802.field_8074, 5));

        useBlackHole(client);
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
        // While the storage screen is open through the black hole, the store's chunk holds exactly
        // one ticket, of the remote access type.
        assertEquals(List.of("ozzz_digital_storage_remote_access"), tickets(world, pos));
        // A left click on the first cell of the grid takes that stack.
        client.field_1755.method_25402(303, 107, 0);
        // Two ticks let the click reach the server and the stack come back, so all five items are
        // in the inventory.
        client.tick(2);
        assertEquals(5, client.field_1724.method_31548().method_18861(class_1802.field_8074));

        // A tab swaps the screen and replaces the ticket instead of adding a second one, so the
        // list holds only the workbench ticket.
        press(client, "Workbench");
        assertInstanceOf(WorkbenchScreen.class, client.field_1755);
        assertTrue(((WorkbenchScreenHandler) TestHost.onServer(client).field_7512).isOpenedWithBlackHole());
        assertEquals(List.of("ozzz_digital_storage_workbench_access"), tickets(world, pos));
        press(client, "Furnace");
        assertInstanceOf(MachineScreen.class, client.field_1755);
        // A second of ticks checks that the machine screen stays open while used remotely.
        client.tick(20);
        assertInstanceOf(MachineScreen.class, client.field_1755);
        press(client, "Storage");
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
        assertEquals(List.of("ozzz_digital_storage_remote_access"), tickets(world, pos));

        client.field_1755.method_25419();
        client.tick(1);
        // One tick after closing, no ticket is left on the chunk.
        assertEquals(List.of(), tickets(world, pos));
    }

    @Test
    void theInterdimensionalModuleKeepsItsChunkTicketedAndTheServerStartTicketsItAgain() {
        class_310 client = TestHost.newWorld("Alex");
        // The storages are built in the Nether and the player then leaves, so only a ticket can
        // keep their chunks loaded.
        travel(client, class_1937.field_25180);
        class_2338 linked = new class_2338(300, 0, 300);
        class_2338 plain = new class_2338(0, 0, 300);
        placeStorage(client, linked, "Linked", CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
        placeStorage(client, plain, "Plain", CompactStorageMod.REMOTE_CONTROL_MODULE);
        class_3218 nether = client.method_1576().method_3847(class_1937.field_25180);
        // Only the linked store gets energy, and the module's upkeep is drawn from it below.
        power(nether, linked, 100000);
        travel(client, class_1937.field_25179);
        // After 40 ticks in the overworld, the linked store's chunk holds the interdimensional
        // ticket and is loaded. The plain store's chunk at (0, 0, 300) is not loaded.
        client.tick(40);
        assertEquals(List.of("ozzz_digital_storage_interdimensional"), tickets(nether, linked));
        assertTrue(nether.method_22340(linked));
        assertFalse(nether.method_22340(plain));
        long energy = ((CompactStorageBlockEntity) nether.method_8321(linked)).getEnergyStorage().amount;
        // Over 20 ticks the linked store loses exactly 600 energy while it stays loaded from afar.
        client.tick(20);
        assertEquals(energy - 600, ((CompactStorageBlockEntity) nether.method_8321(linked)).getEnergyStorage().amount);

        // After a restart the ticket is placed again within 20 ticks, without the player visiting
        // the Nether.
        client.restart();
        nether = client.method_1576().method_3847(class_1937.field_25180);
        client.tick(20);
        assertEquals(List.of("ozzz_digital_storage_interdimensional"), tickets(nether, linked));
        assertTrue(nether.method_22340(linked));

        travel(client, class_1937.field_25180);
        // The player walks to the linked store and opens it with an empty hand. It then clicks
        // handler slot 0 with the slot action placeStorage uses, which takes the module back out.
        moveTo(client, 300.5, 1, 301.5);
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, linked);
        clickSlot(client, 0, class_1713.field_7794);
        client.field_1755.method_25419();
        travel(client, class_1937.field_25179);
        client.tick(2);
        // With the module gone and the player back in the overworld, the ticket is dropped and the
        // chunk unloads within two ticks.
        assertEquals(List.of(), tickets(nether, linked));
        assertFalse(nether.method_22340(linked));
    }

    @Test
    void reachIsAHundredBlocksInTheDimensionAndEverywhereWithTheInterdimensionalModule() {
        class_310 client = TestHost.newWorld("Alex");
        // Near at z = 99 is expected in reach and Too far at z = 103 is not. Wide is 300 blocks
        // out but has the interdimensional module.
        placeStorage(client, new class_2338(0, 0, 99), "Near", CompactStorageMod.REMOTE_CONTROL_MODULE);
        placeStorage(client, new class_2338(0, 0, 103), "Too far", CompactStorageMod.REMOTE_CONTROL_MODULE);
        placeStorage(client, new class_2338(300, 0, 0), "Wide", CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
        // A store with no module is not listed, even five blocks away.
        placeStorage(client, new class_2338(5, 0, 5), "No module");
        travel(client, class_1937.field_25180);
        // Of the two Nether stores, only the one with the interdimensional module is expected in
        // the overworld list.
        placeStorage(client, new class_2338(0, 0, 5), "Nether near", CompactStorageMod.REMOTE_CONTROL_MODULE);
        placeStorage(client, new class_2338(400, 0, 400), "Nether linked", CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
        travel(client, class_1937.field_25179);

        useBlackHole(client);
        // With the paging buttons filtered out, the list must be exactly Near, Wide and Nether
        // linked, in that order.
        assertEquals(List.of("Near", "Wide", "Nether linked"), buttons(client).stream().map(button -> button.method_25369().getString()).filter(label -> !label.equals("<") && !label.equals(">")).toList());
        press(client, "Nether linked");
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
        // Emptying the main hand closes a screen that was opened through the black hole.
        TestHost.hold(client, class_1799.field_8037);
        assertNull(client.field_1755);

        useBlackHole(client);
        press(client, "Near");
        // Near is at z = 99. From z = 0 its screen stays open, but one block back at z = -1 it
        // passes the 100-block reach and the screen closes.
        moveTo(client, 0.5, 0, 0);
        assertInstanceOf(CompactStorageScreen.class, client.field_1755);
        moveTo(client, 0.5, 0, -1);
        assertNull(client.field_1755);
    }

    @Test
    void aLoneStorageAHundredBlocksAwayByBlockButFartherFromThePlayerIsNotInReach() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 alex = TestHost.onServer(client);
        // By block coordinates this store is exactly 100 away (60² + 80² = 100²). The test still
        // expects it out of reach for a player at (0, 0, 0), so the distance the mod measures must
        // come out above 100 here.
        placeStorage(client, new class_2338(60, 0, 80), "Edge", CompactStorageMod.REMOTE_CONTROL_MODULE);
        moveTo(client, 0, 0, 0);
        useBlackHole(client);
        assertEquals("No storage in reach", lastMessage(alex));
        // No advancement is earned either, because nothing was opened.
        assertFalse(MechanicalAttackerTest.hasAdvancement(alex, "black_hole_used"));
    }

    // Player actions shared by the remote access, receiver and exporter tests.

    /** Places a storage, names it and installs the modules from its screen, walking there and back. */
    static void placeStorage(class_310 client, class_2338 pos, String name, class_1792... modules) {
        // Records the server player's position, so the player ends where it started and later
        // reach checks measure from there.
        class_3222 player = TestHost.onServer(client);
        double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
        // Stands on the block next to the target in +z, close enough to use it.
        moveTo(client, pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 1.5);
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, pos);
        // The name is typed into the naming screen that opens on placement, and Enter saves it.
        // place() in StorageJobsTest uses Esc instead and leaves the storage unnamed.
        TestHost.type(client, name);
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(1);
        // Modules are fitted from the storage screen, which is opened with an empty hand. Each
        // module is held, and slot 46 is clicked with the slot action to move it into the storage.
        if (modules.length > 0) {
            TestHost.hold(client, class_1799.field_8037);
            TestHost.useOn(client, pos);
            for (class_1792 module : modules) {
                TestHost.hold(client, new class_1799(module));
                clickSlot(client, 46, class_1713.field_7794);
            }
            client.field_1755.method_25419();
        }
        moveTo(client, x, y, z);
    }

    /** The player walks to the position (the client tells the server where it is). */
    static void moveTo(class_310 client, double x, double y, double z) {
        // Both sides are moved because positions are set directly instead of being sent by
        // movement. The tick lets the server react, for example by closing a screen that is now
        // out of reach.
        client.field_1724.method_5814(x, y, z);
        TestHost.onServer(client).method_5814(x, y, z);
        client.tick(1);
    }

    /** The player goes into the other dimension, as through a portal. */
    static void travel(class_310 client, class_5321<class_1937> dimension) {
        // Changes the server player's world, then ticks so the client follows.
        TestHost.onServer(client).changeWorld(client.method_1576().method_3847(dimension));
        client.tick(1);
    }

    /** Uses the item on the block while sneaking, so the item acts rather than the block. */
    static void useOnSneaking(class_310 client, class_2338 pos, class_1792 item) {
        TestHost.hold(client, new class_1799(item));
        TestHost.useSneaking(client, pos);
    }

    /** The names of the tickets held on the position's chunk. */
    static List<String> tickets(class_3218 world, class_2338 pos) {
        // Maps the position to its chunk and lists each ticket's type as a string. An empty list
        // means the chunk holds no tickets.
        return world.method_14178().getTickets(new class_1923(pos)).stream().map(ticket -> ticket.type().toString()).toList();
    }

    static void useBlackHole(class_310 client) {
        TestHost.hold(client, new class_1799(CompactStorageMod.POCKET_BLACK_HOLE));
        // Uses the held item in the main hand through the client's interaction path. It then ticks
        // twice, so the server's answer, a screen or a message, has arrived.
        client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
        client.tick(2);
    }

    static List<class_4185> buttons(class_310 client) {
        // Keeps only the button widgets among the screen's children.
        return client.field_1755.method_25396().stream().filter(class_4185.class::isInstance).map(class_4185.class::cast).toList();
    }

    static String lastMessage(class_3222 player) {
        List<class_2561> messages = player.getMessages();
        // Returns null when the player has had no message, otherwise the text of the newest one.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
    }
}
