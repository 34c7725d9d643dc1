/* Stand-in for Minecraft 1.20.4's net.minecraft.screen.ScreenHandler (intermediary class_1703): slots, cursor, synced properties and vanilla's click rules for pickup and quick move. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    @Nullable
    private final class_3917<?> type;
    private final List<class_1799> trackedStacks = new ArrayList<>();
    private final List<class_3915> properties = new ArrayList<>();
    private final List<Integer> trackedPropertyValues = new ArrayList<>();
    private class_1799 cursorStack = class_1799.field_8037;
    private class_1799 trackedCursorStack = class_1799.field_8037;
    @Nullable
    private class_5916 syncHandler;

    protected class_1703(@Nullable class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() {
        if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return type;
    }

    protected static void method_17359(class_1263 inventory, int expectedSize) {
        if (inventory.method_5439() < expectedSize)
            throw new IllegalArgumentException("Container size " + inventory.method_5439() + " is smaller than expected " + expectedSize);
    }

    protected static boolean method_17695(class_3914 context, class_1657 player, class_2248 block) {
        return context.method_17396((world, pos) -> world.method_8320(pos).method_27852(block)
                && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0, true);
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        trackedStacks.add(class_1799.field_8037);
        return slot;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    protected class_3915 method_17362(class_3915 property) {
        properties.add(property);
        trackedPropertyValues.add(0);
        return property;
    }

    protected void method_17360(class_3913 delegate) {
        for (int i = 0; i < delegate.method_17389(); i++) method_17362(class_3915.method_17406(delegate, i));
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public boolean method_7604(class_1657 player, int id) {
        return false;
    }

    public class_1799 method_34255() {
        return cursorStack;
    }

    public void method_34254(class_1799 stack) {
        this.cursorStack = stack;
    }

    /** Where the changes go (the player's connection); sends the whole state once. */
    public void method_34248(class_5916 handler) {
        this.syncHandler = handler;
        // Resetting the tracked copies makes the next pass send every slot, the cursor and each
        // property one by one, while vanilla sends them together in a single full-state update.
        for (int i = 0; i < field_7761.size(); i++) trackedStacks.set(i, class_1799.field_8037);
        trackedCursorStack = class_1799.field_8037;
        for (int i = 0; i < properties.size(); i++) trackedPropertyValues.set(i, Integer.MIN_VALUE);
        method_7623();
    }

    /** Sends each slot, the cursor and each property that changed since the last call. */
    public void method_7623() {
        for (int i = 0; i < field_7761.size(); i++) {
            class_1799 stack = field_7761.get(i).method_7677();
            if (!class_1799.method_7973(trackedStacks.get(i), stack)) {
                trackedStacks.set(i, stack.method_7972());
                if (syncHandler != null) syncHandler.updateSlot(this, i, stack.method_7972());
            }
        }
        if (!class_1799.method_7973(trackedCursorStack, cursorStack)) {
            trackedCursorStack = cursorStack.method_7972();
            if (syncHandler != null) syncHandler.updateCursorStack(this, cursorStack.method_7972());
        }
        for (int i = 0; i < properties.size(); i++) {
            int value = properties.get(i).method_17407();
            if (trackedPropertyValues.get(i) != value) {
                trackedPropertyValues.set(i, value);
                if (syncHandler != null) syncHandler.updateProperty(this, i, value);
            }
        }
    }

    /** The client side's copy of a slot the server sent. */
    public void method_7619(int slot, int revision, class_1799 stack) {
        // The revision argument is ignored; vanilla also stores it as the handler's revision.
        method_7611(slot).method_53512(stack);
    }

    /** The client side's copy of a property the server sent. */
    public void method_7606(int id, int value) {
        properties.get(id).method_17404(value);
    }

    /**
     * A click as vanilla handles it: a pickup (button 0 takes or places all, button 1 half or one)
     * or a quick move. Other action types are not simulated.
     */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // Vanilla quick-moves only for buttons 0 and 1; here any button quick-moves.
        if (actionType == class_1713.field_7794) {
            if (slotIndex < 0) return;
            class_1735 slot = field_7761.get(slotIndex);
            if (!slot.method_7674(player)) return;
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && class_1799.method_31577(slot.method_7677(), moved)) moved = method_7601(player, slotIndex);
            return;
        }
        if (actionType != class_1713.field_7790 || button != 0 && button != 1) return;
        boolean left = button == 0;
        if (slotIndex == -999) {
            if (!cursorStack.method_7960()) player.method_7328(left ? cursorStack : cursorStack.method_7971(1), true);
            if (left) cursorStack = class_1799.field_8037;
            return;
        }
        if (slotIndex < 0) return;
        class_1735 slot = field_7761.get(slotIndex);
        class_1799 slotStack = slot.method_7677();
        class_1799 cursor = cursorStack;
        // Vanilla first lets the cursor and slot items handle the click themselves, as bundles do;
        // that step is skipped here.
        if (slotStack.method_7960()) {
            if (!cursor.method_7960()) cursorStack = slot.method_32756(cursor, left ? cursor.method_7947() : 1);
        } else if (slot.method_7674(player)) {
            if (cursor.method_7960()) {
                int amount = left ? slotStack.method_7947() : (slotStack.method_7947() + 1) / 2;
                slot.method_34264(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    cursorStack = taken;
                    slot.method_7667(player, taken);
                });
            } else if (slot.method_7680(cursor)) {
                if (class_1799.method_31577(slotStack, cursor)) {
                    cursorStack = slot.method_32756(cursor, left ? cursor.method_7947() : 1);
                } else if (cursor.method_7947() <= slot.method_7676(cursor)) {
                    cursorStack = slotStack;
                    slot.method_53512(cursor);
                }
            } else if (class_1799.method_31577(slotStack, cursor)) {
                slot.method_34264(slotStack.method_7947(), cursor.method_7914() - cursor.method_7947(), player).ifPresent(taken -> {
                    cursor.method_7933(taken.method_7947());
                    slot.method_7667(player, taken);
                });
            }
        }
        slot.method_7668();
    }

    /** The cursor stack goes back to the player (or is dropped). */
    public void method_7595(class_1657 player) {
        // Vanilla does this only for a server player and drops the stack if that player has
        // disconnected; here it runs for any player and checks only whether it is alive.
        if (!cursorStack.method_7960()) {
            if (player.method_5805()) player.method_31548().method_7398(cursorStack);
            else player.method_7328(cursorStack, false);
            cursorStack = class_1799.field_8037;
        }
    }

    /** Vanilla's merge: first into matching stacks, then into the first empty slot that accepts it. */
    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean inserted = false;
        int i = fromLast ? endIndex - 1 : startIndex;
        if (stack.method_7914() > 1) {
            while (!stack.method_7960() && (fromLast ? i >= startIndex : i < endIndex)) {
                class_1735 slot = field_7761.get(i);
                class_1799 present = slot.method_7677();
                if (!present.method_7960() && class_1799.method_31577(stack, present)) {
                    int total = present.method_7947() + stack.method_7947();
                    if (total <= stack.method_7914()) {
                        stack.method_7939(0);
                        present.method_7939(total);
                        slot.method_7668();
                        inserted = true;
                    } else if (present.method_7947() < stack.method_7914()) {
                        stack.method_7934(stack.method_7914() - present.method_7947());
                        present.method_7939(stack.method_7914());
                        slot.method_7668();
                        inserted = true;
                    }
                }
                i += fromLast ? -1 : 1;
            }
        }
        if (!stack.method_7960()) {
            i = fromLast ? endIndex - 1 : startIndex;
            while (fromLast ? i >= startIndex : i < endIndex) {
                class_1735 slot = field_7761.get(i);
                if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                    slot.method_53512(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                    slot.method_7668();
                    inserted = true;
                    break;
                }
                i += fromLast ? -1 : 1;
            }
        }
        return inserted;
    }
}
