/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.screen.ingame.HandledScreen (intermediary class_465): a screen over a screen handler, with its slots, slot clicks and vanilla's close keys. */
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_25267;
    protected int field_25268;
    protected int field_25269;
    protected int field_25270;
    protected final T field_2797;
    protected final class_2561 field_29347;
    protected int field_2776;
    protected int field_2800;
    private class_1735 focusedSlot;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        // The player inventory's display name, as PlayerInventory gives it.
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25267 = 8;
        this.field_25268 = 6;
        this.field_25269 = 8;
        this.field_25270 = field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51448().method_22903();
        context.method_51448().method_46416(field_2776, field_2800, 0.0F);
        focusedSlot = null;
        // Unlike the game, disabled slots are not skipped, the hovered slot gets no highlight, and
        // the stack on the cursor is never drawn.
        for (class_1735 slot : field_2797.field_7761) {
            if (slot.method_7681()) {
                context.method_51427(slot.method_7677(), slot.field_7873, slot.field_7872);
                context.method_51431(field_22793, slot.method_7677(), slot.field_7873, slot.field_7872);
            }
            if (isPointOverSlot(slot, mouseX, mouseY)) focusedSlot = slot;
        }
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        method_2389(context, delta, mouseX, mouseY);
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
        context.method_51439(field_22793, field_29347, field_25269, field_25270, 0x404040, false);
    }

    protected void method_2380(class_332 context, int x, int y) {
        if (field_2797.method_34255().method_7960() && focusedSlot != null && focusedSlot.method_7681()) {
            context.method_51434(field_22793, method_25408(field_22787, focusedSlot.method_7677()), x, y);
        }
    }

    private boolean isPointOverSlot(class_1735 slot, double mouseX, double mouseY) {
        double x = mouseX - field_2776;
        double y = mouseY - field_2800;
        return x >= slot.field_7873 - 1 && x < slot.field_7873 + 17 && y >= slot.field_7872 - 1 && y < slot.field_7872 + 17;
    }

    @Override
    public void method_25393() {
        // The game ticks this only for a living, unremoved player and otherwise closes the screen;
        // here it always runs.
        method_37432();
    }

    protected void method_37432() {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        // Only pickup and quick move on a slot are handled; the game's drags, double-click
        // gathering, middle-click cloning and dropping the cursor stack on a click outside are
        // not.
        for (class_1735 slot : field_2797.field_7761) {
            if (isPointOverSlot(slot, mouseX, mouseY)) {
                // A click with Shift held moves the stack across, as a quick move.
                method_2383(slot, slot.field_7874, button, method_25442() ? class_1713.field_7794 : class_1713.field_7790);
                return true;
            }
        }
        return false;
    }

    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        // The default key bindings: E closes any container screen, 1-9 swap the hovered slot with a
        // hotbar slot and Q throws from it (the whole stack with Control).
        if (keyCode == GLFW.GLFW_KEY_E) {
            method_25419();
            return true;
        }
        // The game also swaps the hovered slot with the offhand on its swap key; this stub has no
        // such branch.
        if (focusedSlot != null && field_2797.method_34255().method_7960() && keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            method_2383(focusedSlot, focusedSlot.field_7874, keyCode - GLFW.GLFW_KEY_1, class_1713.field_7791);
        } else if (focusedSlot != null && focusedSlot.method_7681() && keyCode == GLFW.GLFW_KEY_Q) {
            method_2383(focusedSlot, focusedSlot.field_7874, (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 ? 1 : 0, class_1713.field_7795);
        }
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }

    @Override
    public void method_25432() {
        if (field_22787.field_1724 != null) field_2797.method_7595(field_22787.field_1724);
    }

    @Override
    public T method_17577() {
        return field_2797;
    }
}
