package ru.jalneren.compactstorage;

import static ru.jalneren.compactstorage.StorageJobsTest.POS;
import static ru.jalneren.compactstorage.StorageJobsTest.energy;
import static ru.jalneren.compactstorage.StorageJobsTest.open;
import static ru.jalneren.compactstorage.StorageJobsTest.pipe;
import static ru.jalneren.compactstorage.StorageJobsTest.place;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;

/** The workbench and machine tests' storage, which Alex placed in a new world, and its 660x460 crafting screens read as the player sees them. */
abstract class CraftingScreens {
    class_310 client;
    CompactStorageBlockEntity storage;

    /** A new world where Alex has placed a storage (and left the naming screen) and a cable has put the energy in. */
    void placeStorage(long energy) {
        client = TestHost.newWorld("Alex");
        storage = place(client);
        energy(client, energy);
    }

    /** Alex sneak-uses the blueprint on the storage. */
    void install(class_1792 blueprint) {
        RemoteAccessTest.useOnSneaking(client, POS, blueprint);
    }

    /** A storage with the blueprint's workbench or machine holding the stacks, its screen open through the tab. */
    void openTab(long energy, class_1792 blueprint, String tab, class_1799... stored) {
        placeStorage(energy);
        install(blueprint);
        for (class_1799 stack : stored) pipe(client, stack);
        open(client);
        click(tab);
    }

    /** Clicks the visible button with that label (a translation key or the text itself). */
    void click(String label) {
        TestHost.press(client, class_2561.method_43471(label).getString());
    }

    List<String> drawn(int x, int y) {
        return client.renderScreen(left() + x, top() + y).drawnStrings();
    }

    int left() {
        return (client.field_1755.field_22789 - 660) / 2;
    }

    int top() {
        return (client.field_1755.field_22790 - 460) / 2;
    }

    /** The strings drawn with the mouse at (x, y) that are not drawn with it in the corner: the tooltip there. */
    List<String> hover(int x, int y) {
        List<String> strings = drawn(x, y);
        return strings.subList(drawn(0, 0).size(), strings.size());
    }

    /** The names shown in the recipe grid, read from the tooltip of each cell. */
    List<String> recipeNames() {
        List<String> names = new ArrayList<>();
        for (int cell = 0; cell < 80; cell++) {
            List<String> tooltip = hover(152 + cell % 10 * 20 + 8, 66 + cell / 10 * 20 + 8);
            if (tooltip.isEmpty()) break;
            names.add(tooltip.get(0));
        }
        return names;
    }

    /** "name xcount" of each entry of a row of item entries, read from their tooltips. */
    List<String> entries(int x, int y, int spacing) {
        List<String> entries = new ArrayList<>();
        for (int index = 0; index < 14; index++) {
            List<String> tooltip = hover(x + index * spacing + 8, y + 8);
            if (tooltip.isEmpty()) break;
            // An entry with no amount (the recycler's chance of scrap) shows only its name.
            entries.add(tooltip.size() == 1 ? tooltip.get(0) : tooltip.get(0) + " x" + tooltip.get(1).substring("Amount: ".length()));
        }
        return entries;
    }

    List<String> stored() {
        return storage.getEntries().stream().map(entry -> entry.stack().method_7964().getString() + " x" + entry.count()).toList();
    }

    class_3222 alex() {
        return TestHost.onServer(client);
    }

    static String name(class_1792 item) {
        return new class_1799(item).method_7964().getString();
    }
}
