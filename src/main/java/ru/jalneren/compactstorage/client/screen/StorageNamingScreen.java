/*
 * Lets the player type a name for a storage block and sends it, with the handler's block position,
 * through StorageClientNetworking. Init creates a 32-character text field with a hint and gives it
 * focus, then adds a Done button. Done and Enter both call save, which trims the text and falls
 * back to the translated default block name when nothing is left. Key handling routes typing into
 * the field, so letters and digits edit the name instead of triggering screen shortcuts.
 */
package ru.jalneren.compactstorage.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_465;

import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.screen.StorageNamingScreenHandler;

@Environment(EnvType.CLIENT)
public final class StorageNamingScreen extends class_465<StorageNamingScreenHandler> {
    private class_342 nameField;

    public StorageNamingScreen(final StorageNamingScreenHandler handler, final class_1661 inventory,
                                     final class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 260;
        this.field_2779 = 112;
        this.field_25270 = 10000;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.nameField = this.method_37063(new class_342(this.field_22793,
                this.field_2776 + 20, this.field_2800 + 42, 220, 20,
                class_2561.method_43471("gui.ozzz_digital_storage.storage_name")));
        // Names longer than 32 characters cannot be typed into the field.
        this.nameField.method_1880(32);
        this.nameField.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.storage_name_hint"));
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), ignored -> this.save())
                .method_46434(this.field_2776 + 70, this.field_2800 + 76, 120, 20).method_46431());
        // Initial focus plus the focused flag let typing start without a click, which the focus
        // check in the key handler depends on.
        this.method_48265(this.nameField);
        this.nameField.method_25365(true);
    }

    private void save() {
        // Trimming makes a whitespace-only entry count as empty.
        String name = this.nameField.method_1882().trim();
        if (name.isEmpty()) name = class_2561.method_43471("block.ozzz_digital_storage.compact_storage").getString();
        // Nothing here closes the screen after sending.
        StorageClientNetworking.setStorageName(this.field_2797.getBlockPos(), name);
    }

    @Override
    public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
        // Enter and keypad Enter are checked before super
        // so Enter saves instead of being handled by the field.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            this.save();
            return true;
        }
        // While the field has focus it takes every key but Esc, so a name with an E or a digit is
        // typed instead of closing the screen or acting on a slot.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.nameField.method_25370()) {
            this.nameField.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        // Esc, and any key while the field is unfocused, get the container screen's default
        // handling.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_2389(final class_332 context, final float delta, final int mouseX, final int mouseY) {
        context.method_25294(this.field_2776, this.field_2800,
                this.field_2776 + this.field_2792, this.field_2800 + this.field_2779, 0xFF20242B);
        // Inset box starts 28 px down, leaving the header strip for the heading drawn in the
        // foreground.
        context.method_25294(this.field_2776 + 8, this.field_2800 + 28, this.field_2776 + this.field_2792 - 8,
                this.field_2800 + this.field_2779 - 8, 0xFF15191F);
    }

    @Override
    protected void method_2388(final class_332 context, final int mouseX, final int mouseY) {
        // Heading centred on the panel's width, in panel-relative coordinates.
        context.method_27534(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.name_new_storage"),
                this.field_2792 / 2, 12, 0xFFE9EEF5);
    }
}
