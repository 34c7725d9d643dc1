/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.player.PlayerInventory (intermediary class_1661): 36 main slots, 4 armour slots and the off hand. */
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    private final List<class_2371<class_1799>> combined = List.of(field_7547, field_7548, field_7544);
    public int field_7545;
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }

    public int method_18861(class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < method_5439(); slot++) {
            class_1799 stack = method_5438(slot);
            if (stack.method_7909() == item) count += stack.method_7947();
        }
        return count;
    }

    /** Fills stacks of the same item first, then empty main slots; true if any of the stack went in. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int before = stack.method_7947();
        // Scans the main slots only; vanilla tries the selected hotbar stack and the off-hand
        // stack first.
        for (int slot = 0; slot < field_7547.size() && !stack.method_7960(); slot++) {
            class_1799 present = field_7547.get(slot);
            if (!present.method_7960() && class_1799.method_31577(present, stack)) {
                int moved = Math.min(stack.method_7947(), Math.min(present.method_7914(), method_5444()) - present.method_7947());
                if (moved > 0) {
                    present.method_7933(moved);
                    stack.method_7934(moved);
                }
            }
        }
        for (int slot = 0; slot < field_7547.size() && !stack.method_7960(); slot++) {
            if (field_7547.get(slot).method_7960()) {
                field_7547.set(slot, stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
            }
        }
        return stack.method_7947() < before;
    }

    /** Inserts what fits and drops the rest at the player. */
    public void method_7398(class_1799 stack) {
        method_7394(stack);
        if (!stack.method_7960()) field_7546.method_7328(stack, false);
    }

    /** Ticks every held stack, as the player's tick does. */
    public void method_7381() {
        for (class_2371<class_1799> list : combined) {
            for (int slot = 0; slot < list.size(); slot++) {
                // Only the main list's selected slot counts as selected; vanilla passes true for
                // any list's slot at the selected index.
                if (!list.get(slot).method_7960())
                    list.get(slot).method_7917(field_7546.method_37908(), field_7546, slot, list == field_7547 && slot == field_7545);
            }
        }
    }

    /** Each non-empty stack with its Slot: main 0-35, armour 100-103, off hand 150, as the player's save holds them. */
    public class_2499 method_7384(class_2499 list) {
        for (int slot = 0; slot < method_5439(); slot++) {
            if (method_5438(slot).method_7960()) continue;
            class_2487 nbt = new class_2487();
            nbt.method_10567("Slot", (byte) (slot < 36 ? slot : slot < 40 ? slot + 64 : 150));
            list.add(method_5438(slot).method_7953(nbt));
        }
        return list;
    }

    public void method_7397(class_2499 list) {
        method_5448();
        for (int i = 0; i < list.size(); i++) {
            class_2487 nbt = list.method_10602(i);
            int slot = nbt.method_10571("Slot") & 255;
            // Places every entry, empty or not, and sends any Slot from 150 up to the off hand;
            // vanilla skips empty stacks and Slot values outside 0-35, 100-103 and 150.
            method_5447(slot < 36 ? slot : slot < 150 ? slot - 64 : 40, class_1799.method_7915(nbt));
        }
    }

    @Override
    public int method_5439() {
        return field_7547.size() + field_7548.size() + field_7544.size();
    }

    @Override
    public boolean method_5442() {
        return combined.stream().allMatch(list -> list.stream().allMatch(class_1799::method_7960));
    }

    @Override
    public class_1799 method_5438(int slot) {
        for (class_2371<class_1799> list : combined) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        for (class_2371<class_1799> list : combined) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        return stack.method_7960() ? class_1799.field_8037 : stack.method_7971(amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Only the living owner passes; vanilla accepts any player within 8 blocks of an owner
        // that is not removed.
        return player == field_7546 && player.method_5805();
    }

    @Override
    public void method_5448() {
        combined.forEach(List::clear);
    }
}
