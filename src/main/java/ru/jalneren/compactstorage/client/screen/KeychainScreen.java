/*
 * Draws the keychain container screen: a 5 by 5 grid whose first getCapacity() cells use the
 * bright slot colors and the rest dimmed ones, above the player's three inventory rows and hotbar.
 * The labels show the title, a capacity count and the inventory title. Render runs the normal
 * container render and then method_2380.
 */
package ru.jalneren.compactstorage.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

import ru.jalneren.compactstorage.screen.KeychainScreenHandler;

@Environment(EnvType.CLIENT)
public final class KeychainScreen extends class_465<KeychainScreenHandler> {
    public KeychainScreen(KeychainScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        // Used below as the panel's width and height; field_25270 is the y of the inventory label
        // drawn in method_2388.
        this.field_2792 = 176;
        this.field_2779 = 212;
        this.field_25270 = 119;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        context.method_25294(this.field_2776, this.field_2800, this.field_2776 + field_2792, this.field_2800 + field_2779, -14670547);
        context.method_25294(this.field_2776 + 34, this.field_2800 + 14, this.field_2776 + 142, this.field_2800 + 112, -15591651);
        context.method_25294(this.field_2776 + 7, this.field_2800 + 124, this.field_2776 + 169, this.field_2800 + 211, -15591651);
        for (int slot = 0; slot < 25; slot++) {
            // Five cells per row at an 18-pixel pitch: slot 7 is column 2, row 1, at (left + 79,
            // top + 37).
            int sx = field_2776 + 43 + slot % 5 * 18;
            int sy = field_2800 + 19 + slot / 5 * 18;
            // A capacity of 25 or more lights every cell, and zero lights none.
            boolean available = slot < field_2797.getCapacity();
            context.method_25294(sx, sy, sx + 18, sy + 18, available ? -11773849 : -14341325);
            context.method_25294(sx + 1, sy + 1, sx + 17, sy + 17, available ? -15920616 : -15262944);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Rows sit at y 129, 147 and 165, and the hotbar at 187, four pixels below the
                // last row's end at 183.
                drawSlot(context, field_2776 + 7 + column * 18, field_2800 + 129 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) drawSlot(context, field_2776 + 7 + column * 18, field_2800 + 187);
    }

    private static void drawSlot(class_332 context, int x, int y) {
        context.method_25294(x, y, x + 18, y + 18, -11773849);
        context.method_25294(x + 1, y + 1, x + 17, y + 17, -15920616);
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(this.field_22793, this.field_22785, 8, 6, -1378305, false);
        context.method_51439(this.field_22793,
                class_2561.method_43469("gui.ozzz_digital_storage.keychain_slots", field_2797.getCapacity()),
                8, 103, -10036737, false);
        context.method_51439(this.field_22793, this.field_29347, 8, this.field_25270, -5258541, false);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Called after super so what it draws lies on top of the slots and items.
        method_2380(context, mouseX, mouseY);
    }
}
