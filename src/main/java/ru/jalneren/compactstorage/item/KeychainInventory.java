/*
 * Editable inventory view of a keychain stack. It loads the stack's KeychainItems list into its
 * slots when constructed. Whenever it is marked dirty, it writes every slot back through
 * KeychainItem.writeContents and then marks the owning player inventory dirty too. It uses the
 * same Slot-indexed layout that KeychainItem.readContents expects.
 */
package ru.jalneren.compactstorage.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

public final class KeychainInventory extends class_1277 {
    private static final String ITEMS_KEY = "KeychainItems";

    private final class_1799 container;
    private final class_1661 ownerInventory;
    /**
     * True while load fills the slots, so the markDirty calls made by setting each slot do not
     * write half-loaded contents back to the stack.
     */
    private boolean loading;

    public KeychainInventory(class_1799 container, int capacity, class_1661 ownerInventory) {
        super(capacity);
        this.container = container;
        this.ownerInventory = ownerInventory;
        load();
    }

    private void load() {
        loading = true;
        class_2487 nbt = container.method_7969();
        if (nbt != null) {
            class_2499 list = nbt.method_10554(ITEMS_KEY, 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 entry = list.method_10602(i);
                int slot = entry.method_10550("Slot");
                // Entries whose Slot falls outside 0 to size minus 1 are dropped; for example, a
                // Slot of 9 in a 6-slot inventory is skipped.
                if (slot >= 0 && slot < method_5439()) {
                    method_5447(slot, class_1799.method_7915(entry));
                }
            }
        }
        loading = false;
    }

    @Override
    public void method_5431() {
        super.method_5431();
        if (loading) {
            return;
        }
        // Collects all slots, including empty ones; writeContents drops the empties and replaces
        // the stored list.
        List<class_1799> contents = new ArrayList<>(method_5439());
        for (int slot = 0; slot < method_5439(); slot++) {
            contents.add(method_5438(slot));
        }
        KeychainItem.writeContents(container, contents);
        ownerInventory.method_5431();
    }
}
