/* Stand-in for Minecraft 1.20.4's net.minecraft.screen.slot.CraftingResultSlot (intermediary class_1734): taking the result uses up one of each grid stack. */
package net.minecraft;

public class class_1734 extends class_1735 {
    private final class_8566 field_7870;
    private final class_1657 player;

    public class_1734(class_1657 player, class_8566 input, class_1263 inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.player = player;
        this.field_7870 = input;
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return false;
    }

    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        // Remainders come from each ingredient's item, not the matched recipe as in vanilla, and
        // never merge into a matching grid stack.
        for (int slot = 0; slot < field_7870.method_5439(); slot++) {
            class_1799 input = field_7870.method_5438(slot);
            if (input.method_7960()) continue;
            class_1792 remainder = input.method_7909().method_7858();
            field_7870.method_5434(slot, 1);
            if (remainder != null && input.method_7909().method_7857()) {
                class_1799 left = new class_1799(remainder);
                if (field_7870.method_5438(slot).method_7960()) field_7870.method_5447(slot, left);
                else if (!this.player.method_31548().method_7394(left)) this.player.method_7328(left, false);
            }
        }
        super.method_7667(player, stack);
    }
}
