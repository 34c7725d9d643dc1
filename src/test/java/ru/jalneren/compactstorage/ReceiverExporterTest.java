/*
 * Integration tests for the storage receiver, the storage exporter and the link card that binds
 * either device to a compact storage, run against a client and server built by TestHost. Each test
 * makes a new world for Alex, places and powers storages, and places devices through placeDevice.
 * placeDevice binds a card with bindCard, puts the device down, opens it and shift-clicks the card
 * in. Ticks are then run, and the contents, log and energy helpers read back the storage's
 * entries, access log and energy. In the device screens, hotbar slot n is handler slot 29 + n and
 * slot 1 is the device's own slot.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.jalneren.compactstorage.RemoteAccessTest.lastMessage;
import static ru.jalneren.compactstorage.RemoteAccessTest.placeStorage;
import static ru.jalneren.compactstorage.RemoteAccessTest.travel;
import static ru.jalneren.compactstorage.RemoteAccessTest.useOnSneaking;
import static ru.jalneren.compactstorage.TestHost.clickSlot;
import static ru.jalneren.compactstorage.TestHost.give;
import static ru.jalneren.compactstorage.TestHost.insert;
import static ru.jalneren.compactstorage.TestHost.power;
import static ru.jalneren.compactstorage.TestHost.press;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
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
import ru.jalneren.compactstorage.block.StorageExporterBlockEntity;
import ru.jalneren.compactstorage.block.StorageReceiverBlockEntity;
import ru.jalneren.compactstorage.client.screen.StorageExporterScreen;
import ru.jalneren.compactstorage.client.screen.StorageReceiverScreen;
import ru.jalneren.compactstorage.screen.StorageExporterScreenHandler;
import ru.jalneren.compactstorage.screen.StorageReceiverScreenHandler;

class ReceiverExporterTest {
    /**
     * Most tests place their main storage here; the tooltip check in the first test expects these
     * coordinates as "2, 0, 0".
     */
    private static final class_2338 HOME = new class_2338(2, 0, 0);

    @Test
    void linkCardBindsToAStorageItMayAccessClaimingAnUnownedOneAndShowsWhereInItsTooltip() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        class_3222 steve = client.method_1576().joinPlayer("Steve");
        class_2338 unowned = new class_2338(-2, 0, 0);
        // Setting the block directly records no placer, so the storage starts unowned; Steve's
        // sneaking use with a card then claims it as well as binding the card.
        world.method_8652(unowned, CompactStorageMod.COMPACT_STORAGE.method_9564(), 3);
        steve.method_6122(class_1268.field_5808, new class_1799(CompactStorageMod.RECEIVER_LINK_CARD));
        steve.method_5660(true);
        TestHost.use(steve, unowned);
        assertTrue(((CompactStorageBlockEntity) world.method_8321(unowned)).isOwner(steve));
        assertTrue(steve.method_6047().method_7985());

        // The storage now belongs to Steve, so Alex is refused and the card in his hand stays
        // without data.
        useOnSneaking(client, unowned, CompactStorageMod.RECEIVER_LINK_CARD);
        assertEquals("You have no access", lastMessage(TestHost.onServer(client)));
        assertFalse(client.field_1724.method_6047().method_7985());

        placeStorage(client, HOME, "Home");
        useOnSneaking(client, HOME, CompactStorageMod.RECEIVER_LINK_CARD);
        assertEquals("Card linked to Home", lastMessage(TestHost.onServer(client)));
        // Using HOME opens its screen so that the render at 303, 379 has the bound card under the
        // mouse, and its tooltip gives the dimension id and the position.
        TestHost.useOn(client, HOME);
        // The mouse rests on the card in the first hotbar slot.
        List<String> drawn = client.renderScreen(303, 379).drawnStrings();
        assertTrue(drawn.contains("Storage: minecraft:overworld 2, 0, 0"), drawn.toString());
    }

    @Test
    void receiverMovesItsInputAndPipedFluidsIntoTheLinkedStorageAndLogsThem() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        placeStorage(client, HOME, "Home");
        // Transfers draw on the linked storage's energy, so HOME is powered before anything moves.
        power(world, HOME, 10000);
        class_2338 pos = new class_2338(0, 0, 2);
        placeDevice(client, pos, CompactStorageMod.STORAGE_RECEIVER_ITEM, HOME);
        assertInstanceOf(StorageReceiverScreen.class, client.field_1755);
        // The panel, arrow included, is drawn once a frame.
        assertEquals(1, client.renderScreen(0, 0).drawnStrings().stream().filter("→"::equals).count());

        // The pots go to hotbar slot 1, which is handler slot 30; the shift-click moves them into
        // the receiver, and one tick later the receiver's slot 1 is empty and all 32 are in HOME.
        give(client, 1, new class_1799(class_1802.field_8074, 32));
        clickSlot(client, 30, class_1713.field_7794);
        client.tick(1);
        assertEquals(List.of("32 minecraft:flower_pot"), contents(world, HOME));
        assertTrue(client.field_1724.field_7512.method_7611(1).method_7677().method_7960());

        class_3611 oil = oil();
        // 162000 droplets is two buckets at Fabric's 81000 per bucket; the storage logs the fluid
        // by its bucket item, which is why oil() gives it one, and the log line reads "2
        // test:oil_bucket".
        try (Transaction transaction = Transaction.openOuter()) {
            FluidStorage.SIDED.find(world, pos, class_2350.field_11036).insert(FluidVariant.of(oil), 162000, transaction);
            transaction.commit();
        }
        client.tick(1);
        assertEquals(List.of(new CompactStorageBlockEntity.StoredFluid(FluidVariant.of(oil), 162000)), ((CompactStorageBlockEntity) world.method_8321(HOME)).getStoredFluids());
        assertEquals(List.of("Приёмщик 32 minecraft:flower_pot", "Приёмщик жидкости 2 test:oil_bucket"), log(world, HOME));
    }

    @Test
    void exporterPushesAStackOfTheFilteredItemFromTheLinkedStorageIntoANeighbour() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        placeStorage(client, HOME, "Home");
        class_2338 shelf = new class_2338(0, 0, 3);
        placeStorage(client, shelf, "Shelf");
        power(world, HOME, 10000);
        power(world, shelf, 10000);
        // Three inserts of 64, 64 and 22 put 150 pots in HOME; the log merges them into one
        // pipe-arrival entry of 150.
        insert(world, HOME, new class_1799(class_1802.field_8074, 64));
        insert(world, HOME, new class_1799(class_1802.field_8074, 64));
        insert(world, HOME, new class_1799(class_1802.field_8074, 22));
        // The exporter sits on top of the shelf storage, which is its only neighbour that takes
        // items.
        placeDevice(client, shelf.method_10084(), CompactStorageMod.STORAGE_EXPORTER_ITEM, HOME);
        assertInstanceOf(StorageExporterScreen.class, client.field_1755);
        // Energy is read after placement, so the later assertion measures only the export's drain,
        // expected as 60 plus three times three.
        long energy = energy(world, HOME);

        // The filter slot keeps a single pot and the other nine go back to hotbar slot 7. Two
        // stacks of 64 leave at once, and the last 22 follow within the 16 ticks below.
        setFilter(client, new class_1799(class_1802.field_8074, 10));
        assertEquals(1, client.field_1724.field_7512.method_7611(1).method_7677().method_7947());
        assertEquals(10, client.field_1724.method_31548().method_5438(7).method_7947());
        assertEquals(List.of("128 minecraft:flower_pot"), contents(world, shelf));
        assertEquals(List.of("22 minecraft:flower_pot"), contents(world, HOME));
        client.tick(16);
        assertEquals(List.of("150 minecraft:flower_pot"), contents(world, shelf));
        assertEquals(List.of("Поступление по трубе 150 minecraft:flower_pot", "Экспортёр 150 minecraft:flower_pot"), log(world, HOME));
        assertEquals(energy - 60 - 3 * 3, energy(world, HOME));
    }

    @Test
    void receiverAndExporterOpenForTheOwnerAndWhomTheLinkedStorageAdmitsAndBreakOnlyForTheOwner() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        class_3222 steve = client.method_1576().joinPlayer("Steve");
        placeStorage(client, HOME, "Home");
        class_2338 receiver = new class_2338(0, 0, 2);
        class_2338 exporter = new class_2338(0, 0, -2);
        placeDevice(client, receiver, CompactStorageMod.STORAGE_RECEIVER_ITEM, HOME);
        placeDevice(client, exporter, CompactStorageMod.STORAGE_EXPORTER_ITEM, HOME);
        // placeDevice leaves the exporter's screen open; it is closed before the client uses
        // anything else.
        client.field_1755.method_25419();

        // Before Steve is on HOME's access list, neither device opens for him.
        for (class_2338 pos : List.of(receiver, exporter)) {
            TestHost.use(steve, pos);
            assertNull(steve.field_7512);
            assertEquals("You have no access", lastMessage(steve));
        }
        // Alex opens HOME and adds Steve. The three ticks let the screen settle before the button
        // press, and the two after Enter let the change reach the server.
        TestHost.useOn(client, HOME);
        client.tick(3);
        press(client, "Add Player");
        // The name field below the access list takes the focus back from the button.
        client.field_1755.method_25402(493, 465, 0);
        TestHost.type(client, "Steve");
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        client.tick(2);
        client.field_1755.method_25419();
        // Access to a device follows its linked storage's list, so both now open for Steve.
        TestHost.use(steve, receiver);
        assertInstanceOf(StorageReceiverScreenHandler.class, steve.field_7512);
        TestHost.use(steve, exporter);
        assertInstanceOf(StorageExporterScreenHandler.class, steve.field_7512);

        // Steve is refused even with access; Alex's break turns the block to air after one tick.
        for (class_2338 pos : List.of(receiver, exporter)) {
            assertFalse(steve.breakBlock(pos));
            assertEquals("Only the owner can break this", lastMessage(steve));
            client.field_1761.breakBlock(pos);
            client.tick(1);
            assertTrue(world.method_8320(pos).method_26215());
        }
        // Each broken device drops its card as an item entity, so two cards lie in the world.
        assertEquals(2, world.getEntities().stream().filter(entity -> entity instanceof class_1542 item && item.method_6983().method_31574(CompactStorageMod.RECEIVER_LINK_CARD)).count());
    }

    @Test
    void transfersCostThreeEnergyATickInTheDimensionAndNineAcrossOnlyWhileTheTargetChunkIsLoaded() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        class_3218 nether = client.method_1576().method_3847(class_1937.field_25180);
        placeStorage(client, HOME, "Home");
        power(world, HOME, 10000);
        // The two storages in the nether are placed while Alex is there. Only "Linked" gets the
        // interdimensional remote control module, and "Plain" is left out of any loaded chunk once
        // he leaves.
        travel(client, class_1937.field_25180);
        class_2338 linked = new class_2338(300, 0, 300);
        class_2338 plain = new class_2338(0, 0, 300);
        placeStorage(client, linked, "Linked", CompactStorageMod.INTERDIMENSIONAL_REMOTE_CONTROL_MODULE);
        placeStorage(client, plain, "Plain");
        power(nether, linked, 10000);
        power(nether, plain, 10000);
        // Cards go to hotbar slots 5, 7 and 8, clear of slot 6, which the storage overload of
        // placeDevice uses for its own card.
        bindCard(client, linked, 5);
        bindCard(client, linked, 7);
        bindCard(client, plain, 8);
        travel(client, class_1937.field_25179);
        // near links HOME in the same dimension, far links the nether storage with the module, and
        // unloaded links the plain one in a chunk nobody keeps loaded.
        class_2338 near = new class_2338(0, 0, 2), far = new class_2338(0, 0, 4), unloaded = new class_2338(0, 0, 6);
        placeDevice(client, near, CompactStorageMod.STORAGE_RECEIVER_ITEM, HOME);
        placeDevice(client, far, CompactStorageMod.STORAGE_RECEIVER_ITEM, 7);
        placeDevice(client, unloaded, CompactStorageMod.STORAGE_RECEIVER_ITEM, 8);
        client.field_1755.method_25419();

        long home = energy(world, HOME), there = energy(nether, linked);
        for (class_2338 pos : List.of(near, far, unloaded)) insert(world, pos, new class_1799(class_1802.field_8074, 4));
        client.tick(20);
        // Each side pays for its own devices: HOME loses 60 plus 3 and the nether storage 600 plus
        // 9, as expected over these 20 ticks.
        assertEquals(home - 60 - 3, energy(world, HOME));
        assertEquals(there - 600 - 9, energy(nether, linked));
        assertEquals(List.of("4 minecraft:flower_pot"), contents(nether, linked));
        // With the plain storage's chunk unloaded, the third receiver still holds its four pots.
        assertFalse(nether.method_22340(plain));
        assertEquals(4, ((StorageReceiverBlockEntity) world.method_8321(unloaded)).method_5438(1).method_7947());
        class_3222 steve = client.method_1576().joinPlayer("Steve");
        // Once Steve stands in the plain storage's chunk, it loads and two ticks deliver the
        // waiting pots.
        steve.changeWorld(nether);
        steve.method_5814(0.5, 0, 300.5);
        client.tick(2);
        assertEquals(List.of("4 minecraft:flower_pot"), contents(nether, plain));

        class_2338 exporter = new class_2338(0, 0, -3);
        // A receiver placed without a card above the exporter gives the exporter a neighbour to
        // fill.
        TestHost.hold(client, new class_1799(CompactStorageMod.STORAGE_RECEIVER_ITEM));
        TestHost.useOn(client, exporter.method_10084());
        // Card slot 5 links the exporter across dimensions to the storage with the module.
        placeDevice(client, exporter, CompactStorageMod.STORAGE_EXPORTER_ITEM, 5);
        there = energy(nether, linked);
        setFilter(client, new class_1799(class_1802.field_8074));
        client.tick(16);
        // Exporting across dimensions costs the nether storage the same 600 plus 9 over 16 ticks,
        // and the four pots reach the receiver above.
        assertEquals(there - 600 - 9, energy(nether, linked));
        assertEquals(4, ((StorageReceiverBlockEntity) world.method_8321(exporter.method_10084())).method_5438(1).method_7947());
    }

    @Test
    void exporterFilterTakesTheExactStackOrTheOnlyStoredVariantOfItsItemAndAnEmptyClickClearsIt() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        placeStorage(client, HOME, "Home");
        class_2338 shelf = new class_2338(0, 0, 3);
        placeStorage(client, shelf, "Shelf");
        power(world, HOME, 10000);
        power(world, shelf, 10000);
        insert(world, HOME, pot("red", 10));
        insert(world, HOME, pot("blue", 10));
        placeDevice(client, shelf.method_10084(), CompactStorageMod.STORAGE_EXPORTER_ITEM, HOME);

        // With red and blue pots stored, a pot without a tag matches neither variant on its own,
        // so nothing moves to the shelf.
        setFilter(client, new class_1799(class_1802.field_8074));
        assertEquals(List.of(), contents(world, shelf));
        setFilter(client, pot("red", 3));
        assertEquals(List.of("10 minecraft:flower_pot{Color:\"red\"}", "10 minecraft:flower_pot{Color:\"blue\"}"), contents(world, shelf));

        // The five new red pots arrive after the filter has already done its work, so they show
        // whether a cleared filter still exports.
        insert(world, HOME, pot("red", 5));
        // Clicking the filter slot with an empty cursor clears it, and two ticks later the five
        // red pots are still in HOME.
        clickSlot(client, 1, class_1713.field_7790);
        assertTrue(client.field_1724.field_7512.method_7611(1).method_7677().method_7960());
        client.tick(2);
        assertEquals(List.of("5 minecraft:flower_pot{Color:\"red\"}"), contents(world, HOME));
    }

    @Test
    void exporterFillsTheFirstNeighbourThatAcceptsInTheOrderDownUpNorthSouthWestEast() {
        class_310 client = TestHost.newWorld("Alex");
        class_3218 world = client.method_1576().method_30002();
        placeStorage(client, HOME, "Home");
        power(world, HOME, 10000);
        for (int i = 0; i < 4; i++) insert(world, HOME, new class_1799(class_1802.field_8074, 64));
        // The exporter gets a storage below that has no energy yet, another exporter above, and
        // receivers to the north and east; the south and west stay empty.
        class_2338 pos = new class_2338(0, 1, 4);
        placeStorage(client, pos.method_10074(), "Unpowered");
        for (class_2338 neighbour : List.of(pos.method_10084(), pos.method_10093(class_2350.field_11043), pos.method_10093(class_2350.field_11034))) {
            TestHost.hold(client, new class_1799(neighbour.equals(pos.method_10084()) ? CompactStorageMod.STORAGE_EXPORTER_ITEM : CompactStorageMod.STORAGE_RECEIVER_ITEM));
            TestHost.useOn(client, neighbour);
        }
        placeDevice(client, pos, CompactStorageMod.STORAGE_EXPORTER_ITEM, HOME);

        setFilter(client, new class_1799(class_1802.field_8074));
        // The storage below has no energy and the exporter above takes nothing, so north is filled
        // first and east next, at 64 each; 128 of the 256 stay in HOME.
        assertEquals(64, ((StorageReceiverBlockEntity) world.method_8321(pos.method_10093(class_2350.field_11043))).method_5438(1).method_7947());
        assertEquals(64, ((StorageReceiverBlockEntity) world.method_8321(pos.method_10093(class_2350.field_11034))).method_5438(1).method_7947());
        assertTrue(((StorageExporterBlockEntity) world.method_8321(pos.method_10084())).method_5438(1).method_7960());
        assertEquals(List.of("128 minecraft:flower_pot"), contents(world, HOME));
        // Once the storage below has energy, it comes first in the order and takes the next 64 on
        // the following tick.
        power(world, pos.method_10074(), 10000);
        client.tick(1);
        assertEquals(List.of("64 minecraft:flower_pot"), contents(world, pos.method_10074()));
    }

    // Helpers.

    /** Places a receiver or exporter, binds a card to the storage and shift-clicks it into the device's screen. */
    private static void placeDevice(class_310 client, class_2338 pos, class_1792 item, class_2338 storage) {
        // The card is bound into hotbar slot 6, so callers that bind their own cards avoid that
        // slot.
        bindCard(client, storage, 6);
        placeDevice(client, pos, item, 6);
    }

    /** Places a receiver or exporter, opens it and shift-clicks the card from that hotbar slot into it. */
    private static void placeDevice(class_310 client, class_2338 pos, class_1792 item, int cardSlot) {
        // The first use places the device, and the second, with an empty hand, opens its screen.
        // The shift-click on 29 + cardSlot then moves the card from that hotbar slot into the
        // device.
        TestHost.hold(client, new class_1799(item));
        TestHost.useOn(client, pos);
        TestHost.hold(client, class_1799.field_8037);
        TestHost.useOn(client, pos);
        clickSlot(client, 29 + cardSlot, class_1713.field_7794);
    }

    /** Binds a card to the storage in the player's world and puts it into that hotbar slot. */
    private static void bindCard(class_310 client, class_2338 storage, int slot) {
        // The sneaking use binds the card in the main hand. The bound card is then put into the
        // hotbar slot and the hand emptied, so later uses act with no item.
        useOnSneaking(client, storage, CompactStorageMod.RECEIVER_LINK_CARD);
        give(client, slot, client.field_1724.method_6047());
        TestHost.hold(client, class_1799.field_8037);
    }

    /** Sets the exporter's filter as a player does: picks the stack up from a hotbar slot, clicks the filter slot with it and puts it back. */
    private static void setFilter(class_310 client, class_1799 stack) {
        // Hotbar slot 7 is handler slot 36. The three clicks pick the stack up, click it onto
        // filter slot 1 and put the rest back where it came from.
        give(client, 7, stack);
        clickSlot(client, 36, class_1713.field_7790);
        clickSlot(client, 1, class_1713.field_7790);
        clickSlot(client, 36, class_1713.field_7790);
    }

    private static List<String> contents(class_3218 world, class_2338 pos) {
        // Each entry prints its count and id, so stacks of one variant show as one line, such as
        // "128 minecraft:flower_pot".
        return ((CompactStorageBlockEntity) world.method_8321(pos)).getEntries().stream().map(entry -> entry.count() + " " + id(entry.stack())).toList();
    }

    private static List<String> log(class_3218 world, class_2338 pos) {
        // Each log line joins the entry's detail text, count and item id, for example "Экспортёр
        // 150 minecraft:flower_pot".
        return ((CompactStorageBlockEntity) world.method_8321(pos)).getAccessLog().stream().map(entry -> entry.detail() + " " + entry.count() + " " + id(entry.item())).toList();
    }

    private static class_1799 pot(String color, int count) {
        class_1799 stack = new class_1799(class_1802.field_8074, count);
        // Writes a Color string into the stack's tag, making the variants distinct, for example
        // minecraft:flower_pot{Color:"red"} in contents.
        stack.method_7948().method_10582("Color", color);
        return stack;
    }

    private static long energy(class_3218 world, class_2338 pos) {
        return ((CompactStorageBlockEntity) world.method_8321(pos)).getEnergyStorage().amount;
    }

    private static String id(class_1799 stack) {
        // Appends the stack's tag text only when it has one, so plain pots print just the registry
        // id.
        return class_7923.field_41178.method_10221(stack.method_7909()) + (stack.method_7985() ? stack.method_7969().toString() : "");
    }

    /** Another mod's fluid, which has a bucket. */
    private static class_3611 oil() {
        // The registries keep the fluid once it is added, so later calls in the same run find it
        // here and return it rather than registering the id again.
        class_2960 id = new class_2960("test", "oil");
        if (class_7923.field_41173.method_10250(id)) return class_7923.field_41173.method_10223(id);
        class_1792 bucket = class_2378.method_10230(class_7923.field_41178, new class_2960("test", "oil_bucket"), new class_1792(new class_1792.class_1793()));
        // The anonymous fluid overrides only the bucket getter, returning the test:oil_bucket item
        // registered just above.
        return class_2378.method_10230(class_7923.field_41173, id, new class_3611() {
            @Override
            public class_1792 method_15774() {
                return bucket;
            }
        });
    }
}
