/*
 * Shows a paged guide with one entry per page on a centered 390 by 250 panel. Each entry has an
 * icon, a title, a description and an optional recipe id. The entry list is built once per screen
 * object, and the three buttons created in method_25426 step the page or close the screen.
 * changePage clamps the index and updateButtons enables each arrow only when a page exists that
 * way. Rendering draws the panel, title, icon and wrapped text, and for entries with a recipe id
 * it draws either a grid from the world's recipe lookup or a fixed two-input layout.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1860;
import net.minecraft.class_1869;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import net.minecraft.class_8786;

import ru.jalneren.compactstorage.CompactStorageMod;

@Environment(EnvType.CLIENT)
public final class DigitalStorageGuideScreen extends class_437 {
    /**
     * Both init and render derive the panel origin from these sizes, and the button row sits 28
     * pixels above the bottom edge.
     */
    private static final int PANEL_WIDTH = 390;
    private static final int PANEL_HEIGHT = 250;
    /**
     * The intro entry is always added first, so the list is never empty and entries.size() - 1 is
     * at least zero.
     */
    private final List<GuideEntry> entries = createEntries();
    /**
     * Zero-based index into entries, kept within 0 to size - 1 by changePage; method_25426 does
     * not reset it.
     */
    private int page;
    /**
     * These stay null until method_25426 runs, which is why updateButtons checks them.
     */
    private class_4185 previous;
    private class_4185 next;

    public DigitalStorageGuideScreen() {
        super(class_2561.method_43471("guide.ozzz_digital_storage.title"));
    }

    @Override
    protected void method_25426() {
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = (this.field_22790 - PANEL_HEIGHT) / 2;
        this.previous = this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> changePage(-1))
                .method_46434(left + 16, top + PANEL_HEIGHT - 28, 32, 20)
                .method_46431());
        this.next = this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> changePage(1))
                .method_46434(left + PANEL_WIDTH - 48, top + PANEL_HEIGHT - 28, 32, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(left + PANEL_WIDTH / 2 - 40, top + PANEL_HEIGHT - 28, 80, 20)
                .method_46431());
        // Sets the arrows' state as soon as they exist, so on page 0 the back arrow starts
        // disabled.
        updateButtons();
    }

    private void changePage(int direction) {
        // Clamps at both ends: with 10 entries on page 9, a step of +1 gives min(9, 10) = 9, so
        // the page stays put.
        this.page = Math.max(0, Math.min(entries.size() - 1, this.page + direction));
        updateButtons();
    }

    private void updateButtons() {
        // Each flag is true only when a step that way would change the page, which mirrors the
        // clamp in changePage.
        if (this.previous != null) this.previous.field_22763 = this.page > 0;
        if (this.next != null) this.next.field_22763 = this.page + 1 < entries.size();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        int left = (this.field_22789 - PANEL_WIDTH) / 2;
        int top = (this.field_22790 - PANEL_HEIGHT) / 2;
        context.method_25294(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, -14670805);
        // The inner area stops 36 pixels above the bottom, which leaves a strip for the page
        // counter and the buttons.
        context.method_25294(left + 4, top + 4, left + PANEL_WIDTH - 4, top + PANEL_HEIGHT - 36, -15394529);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + 10, -7346177);
        GuideEntry entry = entries.get(this.page);
        // Centered over the left column across 174 pixels, and shrunk by drawCenteredScaledText
        // when wider.
        drawCenteredScaledText(context, entry.title(), left + 105, top + 36, 174, -1);
        // The intro entry carries an empty stack, so it shows no icon.
        if (!entry.icon().method_7960()) {
            context.method_51448().method_22903();
            // The scale doubles everything drawn until the pop, so the position is halved first:
            // left = 100 gives 197 / 2 = 98, which lands at 196 on screen. The push and pop keep
            // the scale from reaching later drawing.
            context.method_51448().method_22905(2F, 2F, 1F);
            context.method_51427(entry.icon(), (left + 97) / 2, (top + 49) / 2);
            context.method_51448().method_22909();
        }
        // Wraps to 390 / 2 - 20 = 175 pixels for the left column; only the first 14 lines are
        // drawn, 10 pixels apart starting at top + 88.
        List<class_5481> lines = this.field_22793.method_1728(
                entry.description(),
                PANEL_WIDTH / 2 - 20);
        for (int i = 0; i < Math.min(14, lines.size()); i++) {
            context.method_51430(this.field_22793, lines.get(i), left + 18, top + 88 + i * 10, -3616292, false);
        }
        // Only entries made by add carry a recipe id; the hand-built pages pass null and show no
        // recipe area.
        if (entry.recipeId() != null) {
            drawRecipe(context, entry, left + 210, top + 75, mouseX, mouseY);
        }
        context.method_27534(this.field_22793,
                class_2561.method_43469("guide.ozzz_digital_storage.page", this.page + 1, this.entries.size()),
                this.field_22789 / 2,
                top + PANEL_HEIGHT - 47,
                -7432027);
        // Called last so the buttons are drawn over the panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawRecipe(class_332 context, GuideEntry guide, int x, int y, int mouseX, int mouseY) {
        context.method_27534(this.field_22793, class_2561.method_43471("guide.ozzz_digital_storage.recipe"), x + 72, y - 13, -11398);
        // This id skips the recipe lookup and gets the fixed layout in drawAssemblingRecipe.
        if (guide.recipeId().equals(CompactStorageMod.id("interdimensional_remote_control_module"))) {
            drawAssemblingRecipe(context, guide, x, y, mouseX, mouseY);
            return;
        }
        // Looks the recipe up only when both the client and its world are present; in every other
        // case, and when the id has no recipe, the missing-recipe text is shown wrapped to 145
        // pixels.
        class_8786<?> entry = this.field_22787 != null && this.field_22787.field_1687 != null
                ? this.field_22787.field_1687.method_8433().method_8130(guide.recipeId()).orElse(null)
                : null;
        if (entry == null) {
            context.method_51440(this.field_22793,
                    class_2561.method_43471("guide.ozzz_digital_storage.recipe_missing"), x, y + 12, 145, -34953);
            return;
        }
        class_1860<?> recipe = entry.comp_1933();
        List<class_1856> ingredients = recipe.method_8117();
        // Shows at most 9 ingredients in a 3x3 grid with a 20-pixel pitch, a shaped recipe's
        // pattern as wide as it is. For example, i = 5 three wide gives column 2, row 1, at
        // (x + 40, y + 20).
        int columns = recipe instanceof class_1869 shaped ? shaped.method_8150() : 3;
        for (int i = 0; i < Math.min(9, ingredients.size()); i++) {
            int slotX = x + i % columns * 20;
            int slotY = y + i / columns * 20;
            drawSlot(context, slotX, slotY);
            class_1799[] matching = ingredients.get(i).method_8105();
            // An ingredient with no matching stacks leaves its slot drawn but empty.
            if (matching.length != 0) {
                // Cycle through the matching stacks once per second
                int frame = (int) ((System.currentTimeMillis() / 1000L) % matching.length);
                class_1799 stack = matching[frame];
                context.method_51427(stack, slotX + 1, slotY + 1);
                // The hover box is the 18-pixel square of the slot, and only the stack shown this
                // second gets a tooltip.
                if (mouseX >= slotX && mouseX < slotX + 18 && mouseY >= slotY && mouseY < slotY + 18)
                    context.method_51446(this.field_22793, stack, mouseX, mouseY);
            }
        }
        context.method_27535(this.field_22793, class_2561.method_43470("\u2192"), x + 68, y + 22, -1);
        drawSlot(context, x + 88, y + 20);
        class_1799 result = recipe.method_8110(this.field_22787.field_1687.method_30349()).method_7972();
        // When the recipe yields an empty stack, the entry's own icon fills the result slot
        // instead.
        if (result.method_7960()) result = guide.icon();
        context.method_51427(result, x + 89, y + 21);
        context.method_51431(this.field_22793, result, x + 89, y + 21);
        if (mouseX >= x + 88 && mouseX < x + 106 && mouseY >= y + 20 && mouseY < y + 38)
            context.method_51446(this.field_22793, result, mouseX, mouseY);
    }

    /**
     * Draws a fixed layout of two inputs, the mod's remote control module and the
     * interdimensional_su item from the techreborn namespace, joined by a plus and an arrow, with
     * the entry's icon as the result. The three slots at x + 9, x + 39 and x + 88 are each 18 wide
     * and do not overlap, so at most one matches the mouse. When none matches, the empty stack is
     * chosen and no tooltip is drawn.
     */
    private void drawAssemblingRecipe(class_332 context, GuideEntry guide, int x, int y, int mouseX, int mouseY) {
        context.method_27534(this.field_22793,
                class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine.assembling"), x + 72, y + 1, -10103041);
        class_1799 module = new class_1799(class_7923.field_41178.method_10223(CompactStorageMod.id("remote_control_module")));
        class_1799 energy = new class_1799(class_7923.field_41178.method_10223(new class_2960("techreborn", "interdimensional_su")));
        class_1799 result = guide.icon();
        int slotY = y + 25;
        drawSlot(context, x + 9, slotY);
        drawSlot(context, x + 39, slotY);
        context.method_27535(this.field_22793, class_2561.method_43470("+"), x + 29, slotY + 5, -1);
        context.method_27535(this.field_22793, class_2561.method_43470("\u2192"), x + 66, slotY + 5, -1);
        drawSlot(context, x + 88, slotY);
        context.method_51427(module, x + 10, slotY + 1);
        context.method_51427(energy, x + 40, slotY + 1);
        context.method_51427(result, x + 89, slotY + 1);
        class_1799 hovered = mouseX >= x + 9 && mouseX < x + 27 && mouseY >= slotY && mouseY < slotY + 18 ? module :
                mouseX >= x + 39 && mouseX < x + 57 && mouseY >= slotY && mouseY < slotY + 18 ? energy :
                mouseX >= x + 88 && mouseX < x + 106 && mouseY >= slotY && mouseY < slotY + 18 ? result : class_1799.field_8037;
        if (!hovered.method_7960()) context.method_51446(this.field_22793, hovered, mouseX, mouseY);
    }

    /**
     * Shrinks text that is too wide but never below 0.62. For example, width 261 with maxWidth 174
     * gives scale 174 / 261 ≈ 0.667. Dividing the coordinates by the scale puts the scaled text's
     * center back at centerX. Text wider than maxWidth / 0.62 still overflows.
     */
    private void drawCenteredScaledText(class_332 context, class_2561 text, int centerX, int y, int maxWidth, int color) {
        int width = this.field_22793.method_27525(text);
        float scale = width <= maxWidth ? 1.0F : Math.max(0.62F, (float) maxWidth / width);
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_27535(this.field_22793, text,
                Math.round(centerX / scale - width / 2.0F), Math.round(y / scale), color);
        context.method_51448().method_22909();
    }

    /**
     * A 20-pixel frame one pixel outside an 18-pixel fill; callers draw items at x + 1, y + 1.
     */
    private static void drawSlot(class_332 context, int x, int y) {
        context.method_25294(x - 1, y - 1, x + 19, y + 19, -11116435);
        context.method_25294(x, y, x + 18, y + 18, -15855081);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Order sets page order: the intro, the listed items, five hand-built designer pages with no
     * recipe, more items, then one page per keychain, expansion modules 1 to 7, the remaining
     * modules, and one page per upgrade blueprint. For registry items only the path is kept, and
     * add rebuilds the id with CompactStorageMod.id.
     */
    private static List<GuideEntry> createEntries() {
        List<GuideEntry> result = new ArrayList<>();
        result.add(new GuideEntry(class_1799.field_8037, class_2561.method_43471("guide.ozzz_digital_storage.intro_title"),
                class_2561.method_43471("guide.ozzz_digital_storage.intro"), null));
        add(result, "compact_storage");
        add(result, "mechanical_attacker");
        add(result, "attacker_link_card");
        add(result, "storage_receiver");
        add(result, "storage_exporter");
        add(result, "project_designer");
        result.add(new GuideEntry(new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM),
                class_2561.method_43470("Проектировщик: управление"), class_2561.method_43471("guide.ozzz_digital_storage.project_controls"), null));
        result.add(new GuideEntry(new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM),
                class_2561.method_43470("Проектировщик: импорт"), class_2561.method_43471("guide.ozzz_digital_storage.project_limits"), null));
        result.add(new GuideEntry(new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM),
                class_2561.method_43471("guide.ozzz_digital_storage.project_safety_title"),
                class_2561.method_43471("guide.ozzz_digital_storage.project_safety"), null));
        result.add(new GuideEntry(new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM),
                class_2561.method_43471("guide.ozzz_digital_storage.project_clearing_title"),
                class_2561.method_43471("guide.ozzz_digital_storage.project_clearing"), null));
        result.add(new GuideEntry(new class_1799(CompactStorageMod.PROJECT_DESIGNER_ITEM),
                class_2561.method_43471("guide.ozzz_digital_storage.project_compatibility_title"),
                class_2561.method_43471("guide.ozzz_digital_storage.project_compatibility"), null));
        add(result, "receiver_link_card");
        add(result, "attacker_range_optics");
        add(result, "attacker_range_upgrade");
        add(result, "workbench_accelerator_1");
        add(result, "workbench_accelerator_2");
        CompactStorageMod.KEYCHAINS.forEach(item -> add(result, class_7923.field_41178.method_10221(item).method_12832()));
        for (int i = 1; i <= 7; i++) add(result, "expansion_module_" + i);
        add(result, "remote_control_module");
        add(result, "interdimensional_remote_control_module");
        add(result, "solar_panel_module");
        add(result, "solar_panel_module_2");
        add(result, "pocket_black_hole");
        add(result, "multiblock_link_card");
        CompactStorageMod.UPGRADE_BLUEPRINTS.forEach(item -> {
            add(result, class_7923.field_41178.method_10221(item).method_12832());
        });
        // The returned list is unmodifiable, so the page count fixed here holds for the screen's
        // lifetime.
        return List.copyOf(result);
    }

    /**
     * Item id, recipe id and description key all derive from one path: for example,
     * "pocket_black_hole" looks up the item and the recipe under the same id and reads the key
     * "guide.ozzz_digital_storage.description.pocket_black_hole". The title is the item stack's
     * name.
     */
    private static void add(List<GuideEntry> entries, String path) {
        class_2960 id = CompactStorageMod.id(path);
        class_1799 icon = new class_1799(class_7923.field_41178.method_10223(id));
        entries.add(new GuideEntry(icon, icon.method_7964(),
                class_2561.method_43471("guide.ozzz_digital_storage.description." + path), id));
    }

    @Environment(EnvType.CLIENT)
    private record GuideEntry(class_1799 icon, class_2561 title, class_2561 description, class_2960 recipeId) {
    }
}
