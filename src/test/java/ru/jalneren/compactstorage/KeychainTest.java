/*
 * Exercises the keychain item through a client and server that TestHost runs together. It covers
 * opening its screen from either hand, moving gobber2 rings and medallions in and out by clicks,
 * and keeping the contents across a screen close and a restart. It also covers the ticking of
 * carried accessories and the lookups contains and find. State is checked on the server player
 * from TestHost.onServer, and changes reach the client only after ticks, so open and click each
 * tick once after acting. keychain builds stacks from an NBT list, and assertContents reads them
 * back with KeychainItem.readContents for a given number of slots.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.client.screen.KeychainScreen;
import ru.jalneren.compactstorage.item.KeychainItem;

class KeychainTest {
    private static final class_1792 ATTRACTION = gobber("gobber2_ring_attraction");
    private static final class_1792 HEALING = gobber("gobber2_medallion_healing");
    private static final class_1792 SUFFERING = gobber("gobber2_medallion_suffering");

    @Test
    void rightClickWithAKeychainInEitherHandOpensAsManySlotsAsItsTierHolds() {
        class_310 client = TestHost.newWorld("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.KEYCHAIN_COPPER));
        KeychainScreen screen = open(client, class_1268.field_5808);
        // Copper holds 2; the handler lists those 2 keychain slots before the 36 player slots, so
        // player slots start at index 2 here.
        assertEquals(2, screen.method_17577().getCapacity());
        assertEquals(2 + 36, screen.method_17577().field_7761.size());
        List<String> drawn = client.renderScreen(0, 0).drawnStrings();
        assertTrue(drawn.contains("Copper Keychain") && drawn.contains("Slots: 2"), drawn::toString);
        // Pressing E closes the screen; one tick lets the close go through before the open screen
        // is checked.
        screen.method_25404(GLFW.GLFW_KEY_E, 0, 0);
        client.tick(1);
        assertNull(client.field_1755);

        class_3222 player = TestHost.onServer(client);
        // The main hand is emptied before the metallurgium keychain goes in the off hand; the tick
        // syncs both changes, so the capacity of 25 read next belongs to the off-hand keychain.
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        player.method_6122(class_1268.field_5810, new class_1799(CompactStorageMod.KEYCHAIN_METALLURGIUM));
        client.tick(1);
        assertEquals(25, open(client, class_1268.field_5810).method_17577().getCapacity());
    }

    @Test
    void accessoriesPutInStayInTheKeychainAfterTheScreenClosesAndAfterARestart() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 player = TestHost.onServer(client);
        // Slots 9 and 10 are the first two main-inventory slots; with the gold keychain's six
        // slots listed first, they sit at handler indices 6 and 7.
        player.method_31548().method_5447(9, new class_1799(ATTRACTION));
        player.method_31548().method_5447(10, new class_1799(HEALING));
        TestHost.hold(client, new class_1799(CompactStorageMod.KEYCHAIN_GOLD));
        open(client, class_1268.field_5808);
        // The player's slots follow the six of the keychain: the ring is shift-clicked across, the medallion carried to slot 3.
        click(client, 6, true);
        click(client, 7, false);
        click(client, 3, false);
        client.field_1755.method_25404(GLFW.GLFW_KEY_E, 0, 0);
        client.tick(1);
        assertContents(player.method_6047(), ATTRACTION, null, null, HEALING, null, null);
        // The source slots are empty afterwards, so the accessories were moved, not copied.
        assertTrue(player.method_31548().method_5438(9).method_7960() && player.method_31548().method_5438(10).method_7960());

        client.restart();
        player = TestHost.onServer(client);
        // Reading the same contents after the restart shows they were saved with the keychain
        // stack.
        assertContents(player.method_6047(), ATTRACTION, null, null, HEALING, null, null);
        KeychainScreen screen = open(client, class_1268.field_5808);
        // Index 3 is the keychain's fourth slot, where the medallion was carried before the
        // restart.
        assertTrue(screen.method_17577().method_7611(3).method_7677().method_31574(HEALING));
        // Picked up from its own slot, the keychain closes its screen and keeps what it holds.
        click(client, 6 + 27, false);
        // The click above on 6 + 27 = 33 lands past the 27 main-inventory slots that start at 6,
        // which makes it the first hotbar slot, where the held keychain sits.
        assertNull(client.field_1755);
        assertContents(player.method_6047(), ATTRACTION, null, null, HEALING, null, null);
    }

    @Test
    void aCarriedKeychainTicksItsAccessoriesAndWritesTheirChangesBack() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 player = TestHost.onServer(client);
        // An iron keychain with a healing medallion saved in its slot 1, put in inventory slot 20
        // instead of a hand, so any healing comes from carrying it.
        player.method_31548().method_5447(20, keychain(CompactStorageMod.KEYCHAIN_IRON, "{Slot:1,id:\"gobber2:gobber2_medallion_healing\",Count:1b}"));
        player.method_6033(10.0F);
        client.tick(20);
        // From health 10, twenty ticks heal one point to 11, and the medallion in slot 1 takes 1
        // damage.
        assertEquals(11.0F, player.method_6032());
        class_1799 medallion = KeychainItem.readContents(player.method_31548().method_5438(20), 4).get(1);
        assertEquals(1, medallion.method_7919());
        // The client's copy of the stack shows the same damage, so the change was written back
        // into the keychain and synced.
        assertEquals(1, KeychainItem.readContents(client.field_1724.method_31548().method_5438(20), 4).get(1).method_7919());
    }

    @Test
    void keychainContentsAreFoundForGobbersEquipmentChecks() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 player = TestHost.onServer(client);
        player.method_31548().method_5447(30, keychain(CompactStorageMod.KEYCHAIN_COPPER,
                "{Slot:0,id:\"gobber2:gobber2_medallion_healing\",Count:1b}", "{Slot:2,id:\"gobber2:gobber2_ring_attraction\",Count:1b}"));
        player.method_6122(class_1268.field_5810, new class_1799(SUFFERING));

        // Both lookups, by item and by identifier, find the medallion saved in slot 0.
        assertTrue(KeychainItem.contains(player, HEALING));
        assertTrue(KeychainItem.contains(player, new class_2960("gobber2", "gobber2_medallion_healing")));
        // Only keychains are searched: a loose medallion is Gobber's own check, and an entry past the capacity is dropped.
        assertFalse(KeychainItem.contains(player, SUFFERING));
        // The copper keychain has slots 0 and 1 only, so the ring saved at Slot:2 is not counted.
        assertFalse(KeychainItem.contains(player, ATTRACTION));
        assertFalse(KeychainItem.contains(player, new class_2960("gobber2", "gobber2_ring_nothing")));
        // find gives a copy: changing it leaves the keychain as it was.
        class_1799 found = KeychainItem.find(player, HEALING);
        assertTrue(found.method_31574(HEALING));
        found.method_7974(7);
        assertEquals(0, KeychainItem.find(player, HEALING).method_7919());
        // With no match, find returns an empty stack, not null.
        assertTrue(KeychainItem.find(player, class_1802.field_8074).method_7960());
    }

    @Test
    void onlyGobberRingsAndMedallionsGoIn_EachKindOnce_NoKeychain() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 player = TestHost.onServer(client);
        player.method_31548().method_5447(9, new class_1799(ATTRACTION));
        player.method_31548().method_5447(10, new class_1799(ATTRACTION));
        player.method_31548().method_5447(11, new class_1799(class_1802.field_8074));
        player.method_31548().method_5447(12, new class_1799(CompactStorageMod.KEYCHAIN_COPPER));
        player.method_31548().method_5447(13, new class_1799(HEALING));
        player.method_31548().method_5447(14, new class_1799(HEALING));
        // The second healing medallion gets 5 damage so it can be told apart later, when that
        // damage turns up in keychain slot 0.
        player.method_31548().method_5438(14).method_7974(5);
        TestHost.hold(client, new class_1799(CompactStorageMod.KEYCHAIN_IRON));
        open(client, class_1268.field_5808);
        // The iron keychain has 4 slots at handler indices 0 to 3, and main-inventory slot 9
        // follows at index 4; adding -5 maps slot 9 to 4, 11 to 6, 13 to 8 and 14 to 9.
        int inventory = 4 - 9;

        // Shift-clicks: the flower pot and the other keychain stay; the first ring goes in, its twin does not.
        for (int slot = 9; slot <= 12; slot++) click(client, inventory + slot, true);
        // The loop shift-clicked inventory slots 9 to 12: the ring from 9 went into keychain slot
        // 0, and the other three stayed in their slots.
        assertContents(player.method_6047(), ATTRACTION, null, null, null);
        assertTrue(player.method_31548().method_5438(10).method_31574(ATTRACTION));
        assertTrue(player.method_31548().method_5438(11).method_31574(class_1802.field_8074));
        assertTrue(player.method_31548().method_5438(12).method_31574(CompactStorageMod.KEYCHAIN_COPPER));

        // Placed by hand: the flower pot and the twin ring stay on the cursor.
        click(client, inventory + 11, false);
        // Keychain slot 1 refuses the stack from inventory slot 11, which stays on the cursor and
        // is put back by the next click; the twin ring from slot 10 goes the same way and is
        // checked on the cursor before it returns.
        click(client, 1, false);
        click(client, inventory + 11, false);
        click(client, inventory + 10, false);
        click(client, 1, false);
        assertTrue(player.field_7512.method_34255().method_31574(ATTRACTION));
        click(client, inventory + 10, false);
        assertContents(player.method_6047(), ATTRACTION, null, null, null);

        // The medallion swaps with the ring, and a worn one with it: a slot's own stack does not count as a twin.
        click(client, inventory + 13, false);
        // The fresh medallion from slot 13 swaps the ring out of keychain slot 0, and the ring is
        // set in slot 2; the worn medallion from slot 14 then swaps with the fresh one, which goes
        // back to slot 14.
        click(client, 0, false);
        click(client, 2, false);
        click(client, inventory + 14, false);
        click(client, 0, false);
        click(client, inventory + 14, false);
        assertContents(player.method_6047(), HEALING, null, ATTRACTION, null);
        // Damage 5 in slot 0 shows that the worn medallion from inventory slot 14 is the one kept.
        assertEquals(5, KeychainItem.readContents(player.method_6047(), 4).get(0).method_7919());
        // Shift-clicked out, an accessory goes to the last free player slot.
        click(client, 2, true);
        assertTrue(player.method_31548().method_5438(8).method_31574(ATTRACTION));
        assertContents(player.method_6047(), HEALING, null, null, null);
    }

    @Test
    void eachKindTicksOncePerTick_TheMedallionFromTheOffHand_AttractionInPlace_TheRestFromTheMainHand() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 player = TestHost.onServer(client);
        class_3218 world = player.method_51469();
        // Gold keychain holding two healing medallions at slots 0 and 4, suffering at 1 and
        // attraction at 2.
        player.method_31548().method_5447(20, keychain(CompactStorageMod.KEYCHAIN_GOLD,
                "{Slot:0,id:\"gobber2:gobber2_medallion_healing\",Count:1b}", "{Slot:1,id:\"gobber2:gobber2_medallion_suffering\",Count:1b}",
                "{Slot:2,id:\"gobber2:gobber2_ring_attraction\",Count:1b}", "{Slot:4,id:\"gobber2:gobber2_medallion_healing\",Count:1b}"));
        class_1799 mainHand = new class_1799(class_1802.field_8802);
        class_1799 offHand = new class_1799(class_1802.field_22023);
        // These exact stack objects are compared by identity after the ticks.
        player.method_6122(class_1268.field_5808, mainHand);
        player.method_6122(class_1268.field_5810, offHand);
        player.method_6033(10.0F);
        class_1588 zombie = new class_1588(world) {
        };
        zombie.method_5814(2.5, 0.0, 0.5);
        world.method_8649(zombie);
        // A dropped stack of 3 spawned before the ticks; the attraction ring is judged by whether
        // it ends in the player's inventory.
        class_1542 drop = new class_1542(world, 1.5, 0.0, 1.5, new class_1799(class_1802.field_8074, 3));
        world.method_8649(drop);

        client.tick(20);
        // The mob ends 2 below its maximum health after 20 ticks, the suffering medallion's work.
        assertEquals(zombie.method_6063() - 2.0F, zombie.method_6032());
        assertFalse(drop.method_5805());
        // The drop is gone and its 3 items are in the inventory, pulled in while the ring stays in
        // the keychain.
        assertEquals(3, player.method_31548().method_18861(class_1802.field_8074));
        // Two medallions of healing, but the kind ticks once: one point healed, the first one worn.
        assertEquals(11.0F, player.method_6032());
        // Read with 6 slots, the gold keychain's size, so slot 4 is included; its medallion has no
        // damage because the kind ticked once, through slot 0.
        List<class_1799> contents = KeychainItem.readContents(player.method_31548().method_5438(20), 6);
        assertEquals(1, contents.get(0).method_7919());
        assertEquals(0, contents.get(4).method_7919());
        // The same stack objects set before the ticks are back in both hands.
        assertTrue(player.method_6047() == mainHand && player.method_6079() == offHand);
    }

    private static class_1792 gobber(String path) {
        return TestHost.item("gobber2:" + path);
    }

    /** A keychain holding the given entries, as a give command with NBT makes one. */
    private static class_1799 keychain(class_1792 tier, String... entries) {
        class_1799 stack = new class_1799(tier);
        // Entries are joined by commas into one KeychainItems list, and the parsed compound
        // becomes the stack's tag; each entry's Slot is its keychain slot.
        stack.method_7980(class_2522.method_10718("{KeychainItems:[" + String.join(",", entries) + "]}"));
        return stack;
    }

    /** The client's player uses the keychain in that hand; its screen opens. */
    private static KeychainScreen open(class_310 client, class_1268 hand) {
        client.field_1761.method_2919(client.field_1724, hand);
        // One tick lets the use reach the server and the screen open on the client;
        // assertInstanceOf fails if no keychain screen is open.
        client.tick(1);
        return assertInstanceOf(KeychainScreen.class, client.field_1755);
    }

    /** Clicks the middle of the open keychain screen's slot, with or without Shift. */
    private static void click(class_310 client, int index, boolean shift) {
        KeychainScreen screen = (KeychainScreen) client.field_1755;
        class_1735 slot = screen.method_17577().method_7611(index);
        // Shift is held only for this press and released right after, so the next click is a plain
        // one.
        client.field_1774.shiftDown = shift;
        // The area is taken as 176 by 212 and centred, so its left edge is (width - 176) / 2; slot
        // positions are relative to that edge, and +8 reaches the middle of a 16-pixel slot. For a
        // screen 480 wide and a slot at x 8, the press lands at x 152 + 8 + 8 = 168.
        screen.method_25402((screen.field_22789 - 176) / 2 + slot.field_7873 + 8, (screen.field_22790 - 212) / 2 + slot.field_7872 + 8, 0);
        client.field_1774.shiftDown = false;
        // The tick carries the click to the server before the caller checks the result.
        client.tick(1);
    }

    /** The keychain's saved contents, slot by slot (null for an empty slot). */
    private static void assertContents(class_1799 keychain, class_1792... expected) {
        List<class_1799> contents = KeychainItem.readContents(keychain, expected.length);
        for (int slot = 0; slot < expected.length; slot++) {
            class_1799 stack = contents.get(slot);
            // An empty stack compares as null; the message names the failing slot.
            assertEquals(expected[slot], stack.method_7960() ? null : stack.method_7909(), "slot " + slot);
        }
    }
}
