/*
 * Plays the mechanical attacker through as a player would, on a world the test host builds. The
 * tests cover placing it, ownership and access, filling and filtering its slots, card linking, the
 * screen buttons, killing and looting, chunk tickets, the range upgrade, breaking it and the
 * suffering medallion rules. MechanicalAttackerRulesTest shares the static helpers: placeStorage,
 * placeAttacker and bindCard set up the fixed STORAGE and ATTACKER positions, armedAttacker chains
 * them with filling and switching on, and clickSlot and shiftClick turn handler slot indexes into
 * mouse clicks on the open screen. Results come from server block entities, world entities, chunk
 * tickets, chat messages, tooltips and the strings the client draws.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.onServer;
import static ru.jalneren.compactstorage.TestHost.press;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1303;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3988;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5354;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlock;
import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.compat.SufferingMedallionCombat;
import ru.jalneren.compactstorage.remote.AttackerChunkIndex;
import ru.jalneren.compactstorage.screen.MechanicalAttackerScreenHandler;

import techreborn.init.TRContent;

/** The attacker's jobs as a player does them: place, open, fill, link, switch on, let it work, break. */
class MechanicalAttackerTest {
    /**
     * STORAGE and ATTACKER lie five blocks apart along x; every helper here acts on these two
     * positions.
     */
    static final class_2338 STORAGE = new class_2338(-3, 0, 0);
    static final class_2338 ATTACKER = new class_2338(2, 0, 0);
    /** Handler index of hotbar slot k is HOTBAR + k (26 device slots, then 27 main inventory slots). */
    static final int HOTBAR = 53;

    @Test
    void placerOwnsTheAttackerOthersAreTurnedAwayUntilTheStorageAdmitsThemAndTheSlotsTakeWhatTheyShould() {
        class_310 client = TestHost.newWorld("Alex");
        // Bob joins without a client of his own; his messages and open handler are read directly
        // on the server.
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        placeStorage(client, 0);
        placeAttacker(client, new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM));
        TestHost.use(bob, ATTACKER);
        // Bob's use is refused with a chat message, and no handler is opened for him.
        assertEquals("You have no access to this attacker", bob.getMessages().get(0).getString());
        assertNull(bob.field_7512);

        bindCard(client);
        // Hotbar 0 already holds the bound card from bindCard; slots 1 to 3 get a sword, an
        // unbound card and scrap, so shift-clicking 0 to 3 tries each item in turn.
        give(client, 1, new class_1799(class_1802.field_8802));
        give(client, 2, new class_1799(CompactStorageMod.ATTACKER_LINK_CARD));
        give(client, 3, new class_1799(TRContent.SCRAP));
        TestHost.useOn(client, ATTACKER);
        assertInstanceOf(MechanicalAttackerScreenHandler.class, client.field_1724.field_7512);
        for (int k = 0; k < 4; k++) shiftClick(client, HOTBAR + k);
        MechanicalAttackerBlockEntity attacker = attacker(client, ATTACKER);
        assertTrue(attacker.method_5438(0).method_31574(class_1802.field_8802));
        assertTrue(attacker.method_5438(1).method_31574(CompactStorageMod.ATTACKER_LINK_CARD));
        // The unbound card and the scrap fit neither slot and stay where they were.
        assertTrue(onServer(client).method_31548().method_5438(2).method_31574(CompactStorageMod.ATTACKER_LINK_CARD));
        assertTrue(onServer(client).method_31548().method_5438(3).method_31574(TRContent.SCRAP));

        // A click with the scrap on the cursor imprints a filter and keeps the scrap; an empty click clears it.
        clickSlot(client, HOTBAR + 3);
        // Handler slots 2 and 9 both take an imprint from the same scrap on the cursor.
        clickSlot(client, 2);
        clickSlot(client, 9);
        assertTrue(attacker.method_5438(2).method_31574(TRContent.SCRAP) && attacker.method_5438(9).method_31574(TRContent.SCRAP));
        clickSlot(client, HOTBAR + 3);
        // Put back in hotbar slot 3, the scrap count is still 1, so imprinting used none of it.
        assertEquals(1, onServer(client).method_31548().method_5438(3).method_7947());
        // The cursor is now empty, so this click clears slot 2 alone.
        clickSlot(client, 2);
        assertTrue(attacker.method_5438(2).method_7960() && attacker.method_5438(9).method_31574(TRContent.SCRAP));
        // The client's copy of the handler shows the imprint in slot 9 as well.
        assertTrue(client.field_1724.field_7512.method_7611(9).method_7677().method_31574(TRContent.SCRAP));

        // The owner lets Bob into the linked storage from its screen; Bob may then open the attacker.
        client.field_1755.method_25419();
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, STORAGE);
        client.tick(2);
        press(client, "Add Player");
        // The name field that the button shows has no label; a click gives it the focus.
        press(client, "");
        TestHost.type(client, "Bob");
        // Enter confirms the name typed into the field.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        TestHost.use(bob, ATTACKER);
        assertInstanceOf(MechanicalAttackerScreenHandler.class, bob.field_7512);
    }

    @Test
    void theCardClaimsAnUnownedStorageBindsToItAndIsRefusedByAStorageOfAnother() {
        class_310 client = TestHost.newWorld("Alex");
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        class_3218 world = client.method_1576().method_30002();
        // The storage is set straight into the world, so nobody owns it yet.
        world.method_8652(STORAGE, CompactStorageMod.COMPACT_STORAGE.method_9564(), 3);
        bob.method_6122(class_1268.field_5808, new class_1799(CompactStorageMod.ATTACKER_LINK_CARD));
        // Bob uses the card sneaking, as bindCard does for Alex.
        bob.method_5660(true);
        TestHost.use(bob, STORAGE);
        assertEquals("Card linked to the storage at -3, 0, 0", bob.getMessages().get(0).getString());
        // Binding to an unowned storage also makes Bob its owner.
        assertEquals("Bob", ((CompactStorageBlockEntity) world.method_8321(STORAGE)).getOwnerName());
        // The second tooltip line of Bob's card names the dimension and position it is bound to.
        assertEquals("Storage: minecraft:overworld -3, 0, 0", tooltip(client, bob.method_6047()).get(1));

        bindCard(client);
        // Alex's card is refused by Bob's storage, and its tooltip still reports it unlinked.
        assertEquals("You have no access", onServer(client).getMessages().get(0).getString());
        assertEquals("Not linked: use on a Compact Storage", tooltip(client, onServer(client).method_6047()).get(1));
    }

    @Test
    void theButtonsSwitchOnOnlyWithEnergyFlipTheFilterModeAndHandOverTheExperience() {
        class_310 client = TestHost.newWorld("Alex");
        placeStorage(client, 0);
        placeAttacker(client, new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM));
        bindCard(client);
        TestHost.useOn(client, ATTACKER);
        // Only the card goes in; no weapon is installed in this test.
        shiftClick(client, HOTBAR);
        client.tick(2);
        assertTrue(shows(client, "Linked to storage") && shows(client, "Off") && shows(client, "Whitelist"));
        // With no energy in the storage, pressing Off leaves the block off.
        press(client, "Off");
        assertTrue(shows(client, "Off"));

        chargeStorage(client, 5_000);
        client.tick(3);
        // After 5,000 units and three ticks the same press switches it on; the labels show the
        // current state, so pressing Whitelist next gives Blacklist.
        press(client, "Off");
        press(client, "Whitelist");
        assertTrue(shows(client, "On") && shows(client, "Blacklist"));

        class_3218 world = client.method_1576().method_30002();
        // A 30-point orb lands in the box and the block collects it.
        world.method_8649(new class_1303(world, 2.5, 1, 3.5, 30));
        client.tick(6);
        assertTrue(shows(client, "XP: 30"));
        // Take XP empties the store into Alex: the block shows 0 and Alex's value reads 30.
        press(client, "Take XP");
        assertTrue(shows(client, "XP: 0"));
        assertEquals(30, onServer(client).field_7495);
        press(client, "On");
        assertTrue(shows(client, "Off"));
    }

    @Test
    void itKillsTheMobInFrontWithTheWeaponAndSendsTheFilteredLootToTheStorageAndTheExperienceToItself() {
        class_310 client = TestHost.newWorld();
        class_3218 world = armedAttacker(client, new class_1799(class_1802.field_8802), 10_000);
        filterScrap(client);
        // One scrap-carrying mob stands in front of the block at z 4.5, another behind it at z
        // -2.5.
        class_1308 mob = mob(world, 2.5, 4.5, new class_1799(TRContent.SCRAP));
        class_1308 behind = mob(world, 2.5, -2.5, new class_1799(TRContent.SCRAP));
        // A flower pot lands in the box while the filter lets scrap through.
        world.method_8649(new class_1542(world, 3.5, 0, 2.5, new class_1799(class_1802.field_8074)));

        client.tick(80);
        assertFalse(mob.method_5805());
        // The mob behind the block is not touched.
        assertEquals(20.0F, behind.method_6032());
        // The sword took 3 points of wear over the 80 ticks.
        assertEquals(3, attacker(client, ATTACKER).method_5438(0).method_7919());
        assertTrue(shows(client, "XP: 5"));
        // Only the scrap reaches storage, as a single entry holding one.
        List<StoredEntry> stored = ((CompactStorageBlockEntity) world.method_8321(STORAGE)).getEntries();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).stack().method_31574(TRContent.SCRAP));
        assertEquals(1, stored.get(0).count());
        // The flower pot does not pass the whitelist and stays where it fell.
        assertEquals(1, world.getEntities().stream().filter(entity -> entity instanceof class_1542 item && item.method_6983().method_31574(class_1802.field_8074)).count());
    }

    @Test
    void whileOnItsWorkAreaChunksHoldLevel31TicketsThatTheServerStartRequestsAgain() {
        class_310 client = TestHost.newWorld();
        class_3218 world = armedAttacker(client, new class_1799(class_1802.field_8802), 10_000);
        // Chunks -1 and 0 on both axes; tickets() reports 33 minus the radius, which is 31 here.
        List<String> workArea = List.of("-1,-1@31", "-1,0@31", "0,-1@31", "0,0@31");
        assertEquals(workArea, tickets(world));
        // Pressing On switches off and releases the tickets; pressing Off switches on and requests
        // them again.
        press(client, "On");
        assertEquals(List.of(), tickets(world));
        press(client, "Off");
        assertEquals(workArea, tickets(world));

        // An attacker the index still lists but that is gone from the world is let go at the start.
        AttackerChunkIndex.get(world).setEnabled(new class_2338(40, 0, 40), true);
        // Leaving and restarting runs the server start-up pass over the index.
        client.leave();
        client.restart();
        world = client.method_1576().method_30002();
        assertEquals(workArea, tickets(world));
        // Only ATTACKER is left; the stale position was dropped from the index.
        assertEquals(Set.of(ATTACKER), AttackerChunkIndex.get(world).getPositions());
    }

    @Test
    void anAttackerItemMarkedRangeUpgradedSaysSoAndPlacesAnAttackerThatReachesFurther() {
        class_310 client = TestHost.newWorld();
        class_1799 upgraded = new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM);
        upgraded.method_7911("BlockStateTag").method_10582("range_upgraded", "true");
        // A copy is placed, so the original item is still on hand for the tooltip check.
        class_3218 world = armedAttacker(client, upgraded.method_7972(), new class_1799(class_1802.field_8802), 10_000);
        assertEquals("Range upgraded", tooltip(client, upgraded).get(1));
        assertTrue(world.method_8320(ATTACKER).method_11654(MechanicalAttackerBlock.RANGE_UPGRADED));
        // 7.3 blocks out from the block centre: beyond the plain box and work area of five, at the
        // edge of the upgraded ones, where the attacker also keeps it from despawning.
        class_1308 far = mob(world, 2.5, 7.8, class_1799.field_8037);
        // The index's despawn rule already covers the far mob before any tick.
        assertTrue(AttackerChunkIndex.get(world).protectsFromDistanceDespawn(world, far));
        client.tick(80);
        // After 80 ticks the far mob is dead, and the 5 points of experience show it was this
        // block's kill.
        assertFalse(far.method_5805());
        assertTrue(shows(client, "XP: 5"));
    }

    @Test
    void whoeverMayUseTheAttackerMayBreakItAndOnlyTheWeaponAndCardDropWithIt() {
        class_310 client = TestHost.newWorld();
        class_3218 world = armedAttacker(client, new class_1799(class_1802.field_8802), 10_000);
        filterScrap(client);
        client.field_1755.method_25419();
        class_3222 bob = client.method_1576().joinPlayer("Bob");
        // Bob has no access, so breaking fails with the same refusal message as using.
        assertFalse(bob.breakBlock(ATTACKER));
        assertEquals("You have no access to this attacker", bob.getMessages().get(0).getString());

        client.field_1761.breakBlock(ATTACKER);
        client.tick(1);
        assertTrue(world.method_8320(ATTACKER).method_26215());
        // The scrap imprint does not drop; only the sword, the card and the block's own item do,
        // sorted by id.
        assertEquals(List.of("minecraft:diamond_sword", "ozzz_digital_storage:attacker_link_card", "ozzz_digital_storage:mechanical_attacker"), drops(world));

        // An attacker nobody owns goes to whoever breaks it first.
        class_2338 unowned = new class_2338(0, 0, 5);
        // Set straight into the world, so no owner is recorded.
        world.method_8652(unowned, CompactStorageMod.MECHANICAL_ATTACKER.method_9564(), 3);
        assertTrue(bob.breakBlock(unowned));
    }

    @Test
    void aSufferingMedallionHitsEveryHostileMobInTheBoxWithItsDamageAndEarnsItsAdvancements() {
        class_310 client = TestHost.newWorld();
        // The knockback-enchanted medallion is installed below, and both advancements must be
        // granted by the time armedAttacker returns.
        class_1799 medallion = enchanted(new class_1799(TestHost.item("gobber2:gobber2_medallion_suffering")), "minecraft:knockback");
        class_3218 world = armedAttacker(client, medallion.method_7972(), 10_000);
        assertTrue(hasAdvancement(onServer(client), "suffering_medallion_installed") && hasAdvancement(onServer(client), "suffering_enchantments"));
        class_1308 first = mob(world, 2.5, 3.5, class_1799.field_8037);
        // The second mob stands two blocks across and two further out, still inside the box; the
        // one at z 8.5 is outside.
        class_1308 second = mob(world, 4.5, 5.5, class_1799.field_8037);
        class_1308 outside = mob(world, 2.5, 8.5, class_1799.field_8037);
        class_1308 merchant = new class_3988(world) {
        };
        merchant.method_5814(1.5, 0, 2.5);
        // The merchant stands in the box and must be spared.
        world.method_8649(merchant);
        // Ticks one at a time until the first hit lands, at most 30, so the health read below
        // reflects the first attack and no later ones.
        for (int tick = 0; tick < 30 && first.method_6032() == 20.0F; tick++) client.tick(1);
        assertEquals(18.0F, first.method_6032());
        assertEquals(18.0F, second.method_6032());
        assertEquals(20.0F, outside.method_6032());
        assertEquals(20.0F, merchant.method_6032());
        // The medallion in slot 0 is compared with the one installed, showing that attacking left
        // it as it was.
        assertTrue(class_1799.method_7973(medallion, attacker(client, ATTACKER).method_5438(0)));
    }

    @Test
    void theRulesTheMixinsCallProtectTargetsInTheBoxKeepTheWorldAwakeAndLetAHeldMedallionHurtHostileMobs() {
        class_310 client = TestHost.newWorld();
        class_3218 world = armedAttacker(client, new class_1799(class_1802.field_8802), 10_000);
        AttackerChunkIndex index = AttackerChunkIndex.get(world);
        class_1308 inBox = mob(world, 2.5, 3.5, class_1799.field_8037);
        class_1308 merchant = new class_3988(world) {
        };
        // The merchant is only positioned, never spawned; the rule checks below read just its type
        // and position.
        merchant.method_5814(3.5, 0, 3.5);
        // While the block is on, the world is kept awake and the hostile mob in the box is
        // protected from distance despawn.
        assertTrue(index.keepsWorldActive(world) && index.protectsFromDistanceDespawn(world, inBox));
        // A non-hostile mob in the box and a hostile mob behind the block are not protected.
        assertFalse(index.protectsFromDistanceDespawn(world, merchant) || index.protectsFromDistanceDespawn(world, mob(world, 2.5, -3.5, class_1799.field_8037)));
        press(client, "On");
        // Switched off, neither rule applies.
        assertFalse(index.keepsWorldActive(world) || index.protectsFromDistanceDespawn(world, inBox));

        // Alex holds a medallion: hostile and angry mobs within six blocks are hurt by 2, the others are spared.
        class_3222 alex = onServer(client);
        class_1799 medallion = new class_1799(TestHost.item("gobber2:gobber2_medallion_suffering"));
        alex.method_6122(class_1268.field_5808, medallion);
        class_1308 hostile = mob(world, -4.5, -3.5, class_1799.field_8037);
        class_1308 far = mob(world, -8.5, -3.5, class_1799.field_8037);
        class_1308 angry = new Angry(world);
        class_1308 calm = new class_1308(world) {
        };
        // Angry, calm and merchant share one spot, so only their types decide who is hurt.
        for (class_1308 mob : List.of(angry, calm, merchant)) {
            mob.method_5814(-2.5, 0, -3.5);
            world.method_8649(mob);
        }
        // A copy is not the stack Alex holds, so this tick hurts nothing.
        SufferingMedallionCombat.tick(medallion.method_7972(), world, alex);
        assertEquals(20.0F, hostile.method_6032());
        SufferingMedallionCombat.tick(medallion, world, alex);
        assertEquals(List.of(18.0F, 18.0F, 20.0F, 20.0F, 20.0F), List.of(hostile.method_6032(), angry.method_6032(), far.method_6032(), calm.method_6032(), merchant.method_6032()));
        // The held medallion is unchanged after the hits.
        assertEquals(medallion, alex.method_6047());
        // The advancement needs an enchanted medallion: the plain one grants nothing, and the
        // knockback copy grants it.
        ModAdvancements.grantSufferingEnchantments(alex, medallion);
        assertFalse(hasAdvancement(alex, "suffering_enchantments"));
        ModAdvancements.grantSufferingEnchantments(alex, enchanted(medallion, "minecraft:knockback"));
        assertTrue(hasAdvancement(alex, "suffering_enchantments"));
    }

    /**
     * Differs from the calm mob only by the extra interface, so that interface is what lets the
     * medallion hurt it.
     */
    static final class Angry extends class_1308 implements class_5354 {
        Angry(class_3218 world) {
            super(world);
        }
    }

    /** From the open attacker screen, scrap picked up from hotbar slot 3 imprints the first filter slot and is put back. */
    static void filterScrap(class_310 client) {
        give(client, 3, new class_1799(TRContent.SCRAP));
        clickSlot(client, HOTBAR + 3);
        clickSlot(client, 2);
        // The last click returns the scrap to hotbar slot 3 so it is not left on the cursor.
        clickSlot(client, HOTBAR + 3);
    }

    /**
     * Uses a plain attacker item without the range upgrade.
     */
    static class_3218 armedAttacker(class_310 client, class_1799 weapon, long energy) {
        return armedAttacker(client, new class_1799(CompactStorageMod.MECHANICAL_ATTACKER_ITEM), weapon, energy);
    }

    /** Alex places a linked attacker at ATTACKER facing south, puts the card and the weapon in from its screen and switches it on; the screen stays open. */
    static class_3218 armedAttacker(class_310 client, class_1799 attackerItem, class_1799 weapon, long energy) {
        // Alex joins first, so Alex places both blocks and owns them.
        client.joinPlayer("Alex");
        placeStorage(client, energy);
        placeAttacker(client, attackerItem);
        bindCard(client);
        give(client, 1, weapon);
        TestHost.useOn(client, ATTACKER);
        // The card comes from hotbar 0, the weapon from hotbar 1.
        shiftClick(client, HOTBAR);
        shiftClick(client, HOTBAR + 1);
        // Three ticks let energy reach the block before the press; the button shows the current
        // state, so pressing Off switches it on, and without energy it would stay off.
        client.tick(3);
        press(client, "Off");
        return client.method_1576().method_30002();
    }

    /** Alex places a storage at STORAGE, names nothing, and another mod's cable pushes the energy in. */
    static void placeStorage(class_310 client, long energy) {
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, STORAGE);
        // The screen the placement opens is closed without giving a name.
        client.field_1755.method_25419();
        client.tick(1);
        chargeStorage(client, energy);
    }

    static void chargeStorage(class_310 client, long energy) {
        // Can be called again; arm calls it once for every block it places.
        TestHost.power(client.method_1576().method_30002(), STORAGE, energy);
    }

    static void placeAttacker(class_310 client, class_1799 stack) {
        TestHost.hold(client, stack);
        TestHost.useOn(client, ATTACKER);
    }

    /** A new card in Alex's hand, used sneaking on the storage; it stays in hotbar slot 0. */
    static void bindCard(class_310 client) {
        // Shares its sneaking use with RemoteAccessTest.
        RemoteAccessTest.useOnSneaking(client, STORAGE, CompactStorageMod.ATTACKER_LINK_CARD);
    }

    static MechanicalAttackerBlockEntity attacker(class_310 client, class_2338 pos) {
        // Reads the server-side block entity at pos; the cast fails if anything else stands there.
        return (MechanicalAttackerBlockEntity) client.method_1576().method_30002().method_8321(pos);
    }

    /** A hostile mob standing at (x, 0, z) that drops the loot when a player kills it. */
    static class_1308 mob(class_3218 world, double x, double z, class_1799 loot) {
        class_1308 mob = new class_1588(world) {
        };
        mob.method_5814(x, 0, z);
        mob.loot = loot;
        world.method_8649(mob);
        return mob;
    }

    /** Clicks the handler's slot where the attacker screen (332 x 244, centred) draws it. */
    static void clickSlot(class_310 client, int index) {
        class_437 screen = client.field_1755;
        var slot = ((class_465<?>) screen).method_17577().method_7611(index);
        // The left edge is (width - 332) / 2; e.g. a 480-wide screen gives 74, and a slot at x 8
        // is clicked at 74 + 8 + 8 = 90, the middle of its 16-pixel square.
        screen.method_25402((screen.field_22789 - 332) / 2 + slot.field_7873 + 8, (screen.field_22790 - 244) / 2 + slot.field_7872 + 8, 0);
        // One tick lets the click reach the server before the next step reads results.
        client.tick(1);
    }

    static void shiftClick(class_310 client, int index) {
        client.field_1774.shiftDown = true;
        clickSlot(client, index);
        // Reset after the click so later clicks are plain ones.
        client.field_1774.shiftDown = false;
    }

    /** The attacker tickets held on the chunks around the origin, as "x,z@level". */
    static List<String> tickets(class_3218 world) {
        List<String> found = new ArrayList<>();
        // Scans chunks -3 to 3 on both axes.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                for (class_3215.Ticket ticket : world.method_14178().getTickets(new class_1923(x, z))) {
                    // Counts only tickets of the attacker's own type; the level is 33 minus the
                    // radius, e.g. radius 2 gives 31.
                    if (ticket.type().toString().equals("ozzz_digital_storage_attacker")) found.add(x + "," + z + "@" + (33 - ticket.radius()));
                }
            }
        }
        return found;
    }

    /** The ids of the item entities lying in the world, sorted. */
    static List<String> drops(class_3218 world) {
        // Sorting makes the list independent of the order the world keeps its entities in.
        return world.getEntities().stream().filter(entity -> entity instanceof class_1542).map(entity -> class_7923.field_41178.method_10221(((class_1542) entity).method_6983().method_7909()).toString()).sorted().toList();
    }

    static class_1799 enchanted(class_1799 stack, String enchantment) {
        // Works on a copy, so the stack passed in keeps its tags; any enchantment list already on
        // the copy is replaced by this single entry at level 1.
        class_1799 copy = stack.method_7972();
        class_2487 entry = new class_2487();
        entry.method_10582("id", enchantment);
        entry.method_10569("lvl", 1);
        class_2499 list = new class_2499();
        list.add(entry);
        copy.method_7948().method_10566("Enchantments", list);
        return copy;
    }

    static boolean hasAdvancement(class_3222 player, String name) {
        // Looks the advancement up by its id in the mod's namespace and reads this player's
        // progress on it.
        return player.method_14236().method_12882(player.method_5682().method_3851().method_12896(CompactStorageMod.id(name))).method_740();
    }

    static boolean shows(class_310 client, String text) {
        // Renders one frame and looks for an exact drawn string, so "XP: 9" does not match "XP:
        // 90".
        return client.renderScreen(0, 0).drawnStrings().contains(text);
    }

    static List<String> tooltip(class_310 client, class_1799 stack) {
        return class_437.method_25408(client, stack).stream().map(class_2561::getString).toList();
    }
}
