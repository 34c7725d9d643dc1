/*
 * Draws the receiver container entirely with filled rectangles. A top box holds two framed slots
 * with an arrow pointing from the first to the second, and below it sit four rows of nine
 * player-inventory slot frames. The foreground adds a caption over each framed slot, the title,
 * and the inventory label. The frames are fixed offsets here, independent of where the handler
 * places its slots.
 */
package ru.jalneren.compactstorage.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;

import ru.jalneren.compactstorage.screen.StorageReceiverScreenHandler;

@Environment(EnvType.CLIENT)
public final class StorageReceiverScreen extends class_465<StorageReceiverScreenHandler> {
    public StorageReceiverScreen(final StorageReceiverScreenHandler handler, final class_1661 inventory,
                                        final class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 176;
        this.field_2779 = 166;
        // Inventory label at y 72 falls between the top box, which ends at 70, and the slot grid,
        // which starts at 83.
        this.field_25270 = 72;
    }

    @Override
    protected void method_2389(final class_332 context, final float delta,
                               final int mouseX, final int mouseY) {
        context.method_25294(this.field_2776, this.field_2800,
                this.field_2776 + this.field_2792, this.field_2800 + this.field_2779, 0xFF20242B);
        context.method_25294(this.field_2776 + 7, this.field_2800 + 25,
                this.field_2776 + this.field_2792 - 7, this.field_2800 + 70, 0xFF15191F);
        // Each framed slot is a 20 px grey square with an 18 px dark square inset by one pixel, at
        // x 59 and again at x 115.
        context.method_25294(this.field_2776 + 59, this.field_2800 + 37,
                this.field_2776 + 79, this.field_2800 + 57, 0xFF4A5563);
        context.method_25294(this.field_2776 + 60, this.field_2800 + 38,
                this.field_2776 + 78, this.field_2800 + 56, 0xFF10151B);
        context.method_25294(this.field_2776 + 115, this.field_2800 + 37,
                this.field_2776 + 135, this.field_2800 + 57, 0xFF4A5563);
        context.method_25294(this.field_2776 + 116, this.field_2800 + 38,
                this.field_2776 + 134, this.field_2800 + 56, 0xFF10151B);
        // The arrow sits at x 91, in the gap between the first frame's right edge at 79 and the
        // second's left edge at 115.
        context.method_27535(this.field_22793, class_2561.method_43470("→"),
                this.field_2776 + 91, this.field_2800 + 43, 0xFF65D6FF);
        // Rows sit 18 px apart with no gap, so the fourth row follows the other three directly at
        // y 137.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                final int slotX = this.field_2776 + 7 + column * 18;
                final int slotY = this.field_2800 + 83 + row * 18;
                context.method_25294(slotX, slotY, slotX + 18, slotY + 18, 0xFF4A5563);
                context.method_25294(slotX + 1, slotY + 1, slotX + 17, slotY + 17, 0xFF10151B);
            }
        }
    }

    @Override
    protected void method_2388(final class_332 context, final int mouseX, final int mouseY) {
        context.method_51439(this.field_22793, this.field_22785, 8, 9, 0xFFE9EEF5, false);
        // Captions are centred at x 69 and 125, the middles of the two 20 px frames.
        context.method_27534(this.field_22793,
                class_2561.method_43471("gui.ozzz_digital_storage.receiver_card"), 69, 27, 0xFF65D6FF);
        context.method_27534(this.field_22793,
                class_2561.method_43471("gui.ozzz_digital_storage.receiver_input"), 125, 27, 0xFF65D6FF);
        context.method_51439(this.field_22793, this.field_29347, 8, this.field_25270, 0xFFB8C1CC, false);
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Tooltip drawn after super so it covers the slots and labels beneath the cursor.
        this.method_2380(context, mouseX, mouseY);
    }
}
