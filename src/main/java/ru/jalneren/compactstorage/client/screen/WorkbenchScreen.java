/*
 * Client-side crafting screen that lists craftable recipes, lets the player pick one and an
 * amount, and shows what a craft needs and how a running craft is progressing. method_25426 builds
 * the widgets and calls requestCraftables. The public setters then bring in the recipe list,
 * per-recipe limits, material and step previews, and the running craft. Clicking a recipe requests
 * its limit. Editing the amount starts a three-tick countdown in method_37432, which then requests
 * a preview. The recipe list and the step list each keep their own scroll row. Each scroll row is
 * clamped against the current list size, and the hover and drag code reads the same scroll rows.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.client.SearchMemory;
import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.screen.CraftableEntry;
import ru.jalneren.compactstorage.screen.WorkbenchScreenHandler;

@Environment(EnvType.CLIENT)
public final class WorkbenchScreen extends class_465<WorkbenchScreenHandler> {
    /**
     * The recipe grid is 10 columns by 8 rows on a 20-pixel pitch. Only the first 18 pixels of
     * each cell are drawn and clickable, which leaves a 2-pixel gap between cells.
     */
    private static final int COLUMNS = 10;
    private static final int ROWS = 8;
    private static final int CELL = 20;
    /**
     * Default number of entries drawn or hit-tested in a single preview row, used when no explicit
     * limit is passed.
     */
    private static final int FIRST_STEP_ROW_SIZE = 14;
    /**
     * The step list is a 14 by 5 grid on a 21-pixel pitch, so 70 steps are visible at once; more
     * rows need the step scrollbar.
     */
    private static final int CONTINUATION_COLUMNS = 14;
    private static final int CONTINUATION_ROWS = 5;

    /**
     * allEntries holds every recipe exactly as received. visibleEntries is the filtered and sorted
     * subset, and its indexes are what entryAt and the grid drawing use.
     */
    private final List<CraftableEntry> allEntries = new ArrayList<>();
    private final List<CraftableEntry> visibleEntries = new ArrayList<>();
    /**
     * Shared between two sources. When a limit of 0 arrives, setCraftLimit fills it with the limit
     * reply's preview. Otherwise it waits for setCraftingPreview.
     */
    private final List<StoredEntry> previewMaterials = new ArrayList<>();
    private final List<StoredEntry> previewSteps = new ArrayList<>();
    /**
     * Drawn and hovered only while the selected recipe has maxCrafts of exactly 0.
     */
    private final List<StoredEntry> missingResources = new ArrayList<>();
    private class_342 search;
    private class_342 amount;
    private class_4185 craftButton;
    private class_4185 minusButton;
    private class_4185 plusButton;
    private class_4185 maxButton;
    /**
     * A recipe's maxCrafts drives the whole panel: below 0 shows "calculating", 0 shows
     * insufficient resources and hides the amount controls, and above 0 enables crafting.
     */
    private CraftableEntry selected;
    /**
     * An empty stack means no craft is known to be running. When it is non-empty, displayedStack
     * shows it instead of the selection.
     */
    private class_1799 currentCraftingOutput = class_1799.field_8037;
    private IntegratedMachine currentCraftingMachine;
    private int scrollRow;
    /**
     * Countdown in ticks until a preview request is sent. 0 means nothing is pending.
     */
    private int previewRequestTicks;
    /**
     * Set when a press lands on a scrollbar and cleared on release. While either flag is set, drag
     * events move that list instead of reaching the parent.
     */
    private boolean draggingScrollbar;
    private boolean draggingStepScrollbar;
    private int stepScrollRow;
    /**
     * Used only for display. 0 or less hides the estimated-time line.
     */
    private long estimatedTicks;
    /**
     * An empty text hides the status line; any other text is drawn scaled to fit.
     */
    private class_2561 pauseReason = class_2561.method_43473();
    private StorageTabHelper.TabSet tabs;

    /**
     * Fixes the background at 660 by 460 and places the label that method_2388 draws at
     * field_25269/field_25270.
     */
    public WorkbenchScreen(final WorkbenchScreenHandler handler, final class_1661 inventory, final class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 660;
        this.field_2779 = 460;
        this.field_25269 = 152;
        this.field_25270 = 250;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.field_25267 = 152;
        this.field_25268 = 10;
        this.tabs = StorageTabHelper.addTabs(
                this.field_2776, this.field_2800, this.field_2792, this.field_22793, this.field_2797.getMachineMask(),
                true, StorageTabHelper.Page.WORKBENCH, null, StorageClientNetworking::openStorage, () -> {},
                StorageClientNetworking::openMachine, tab -> method_37063(tab));
        this.search = new class_342(this.field_22793, this.field_2776 + 152, this.field_2800 + 30, 220, 20,
                class_2561.method_43471("gui.ozzz_digital_storage.search"));
        this.search.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.search")
                .method_27692(class_124.field_1063));
        // Each edit stores the text in SearchMemory, keyed by block position and page, and
        // re-filters the grid. That way the query survives reopening the screen at the same block.
        this.search.method_1863(value -> {
            SearchMemory.put(this.field_2797.getBlockPos(), "workbench", value);
            rebuildVisible();
        });
        // Restores the query saved for this block position and page.
        this.search.method_1852(SearchMemory.get(this.field_2797.getBlockPos(), "workbench"));
        method_37063(this.search);
        this.amount = new class_342(this.field_22793, this.field_2776 + 486, this.field_2800 + 154, 54, 20,
                class_2561.method_43471("gui.ozzz_digital_storage.craft_amount"));
        this.amount.method_1852("1");
        // At most 7 characters, and the filter admits only digits or empty text. The largest
        // value, 9,999,999, fits an int, so parseAmount never overflows. Empty text makes it fall
        // back to 1.
        this.amount.method_1880(7);
        this.amount.method_1890(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        // Any amount change, including the resets to "1" elsewhere, restarts the preview
        // countdown.
        this.amount.method_1863(value -> schedulePreview());
        method_37063(this.amount);
        this.minusButton = method_37063(class_4185.method_46430(class_2561.method_43470("-1"), button -> changeAmount(-1))
                .method_46434(this.field_2776 + 442, this.field_2800 + 154, 40, 20).method_46431());
        this.plusButton = method_37063(class_4185.method_46430(class_2561.method_43470("+1"), button -> changeAmount(1))
                .method_46434(this.field_2776 + 544, this.field_2800 + 154, 40, 20).method_46431());
        this.maxButton = method_37063(class_4185.method_46430(class_2561.method_43470("MAX"), button -> setMaximumAmount())
                .method_46434(this.field_2776 + 588, this.field_2800 + 154, 54, 20).method_46431());
        this.craftButton = class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.start_crafting"),
                        button -> toggleCrafting())
                .method_46434(this.field_2776 + 442, this.field_2800 + 180, 200, 22).method_46431();
        method_37063(this.craftButton);
        // Nothing is listed until the reply comes back through setEntries.
        StorageClientNetworking.requestCraftables();
    }

    /**
     * Keeps the selection across a refresh by matching recipe ids. If the selected recipe is
     * missing from the new list, the selection is dropped. A surviving selection has its limit
     * requested again, because the incoming entries may carry an older value.
     */
    public void setEntries(final List<CraftableEntry> entries) {
        final class_2960 previous = this.selected == null ? null : this.selected.recipeId();
        this.allEntries.clear();
        this.allEntries.addAll(entries);
        this.selected = previous == null ? null : this.allEntries.stream()
                .filter(entry -> entry.recipeId().equals(previous)).findFirst().orElse(null);
        rebuildVisible();
        if (this.selected != null) StorageClientNetworking.requestCraftLimit(this.selected.recipeId());
    }

    /**
     * Only the first entry with this id is replaced, by a copy with the new limit, after which the
     * method returns. An id that is not in allEntries is ignored entirely. The selection is
     * re-pointed to the copy so later maxCrafts checks see the new limit.
     */
    public void setCraftLimit(
            final class_2960 recipeId, final int limit, final List<StoredEntry> missing,
            final List<StoredEntry> preview) {
        for (int index = 0; index < this.allEntries.size(); index++) {
            final CraftableEntry old = this.allEntries.get(index);
            if (!old.recipeId().equals(recipeId)) continue;
            final CraftableEntry updated = new CraftableEntry(old.recipeId(), old.output(), limit);
            this.allEntries.set(index, updated);
            if (this.selected != null && this.selected.recipeId().equals(recipeId)) this.selected = updated;
            this.missingResources.clear();
            this.missingResources.addAll(missing);
            // Nothing reported as missing: show the output itself as the unreachable resource
            if (limit == 0 && this.missingResources.isEmpty())
                this.missingResources.add(new StoredEntry(
                        updated.output().method_46651(1), Math.max(1, updated.output().method_7947())));
            // With a positive limit the materials list is left empty until setCraftingPreview
            // fills it.
            this.previewMaterials.clear();
            if (limit == 0) this.previewMaterials.addAll(preview);
            rebuildVisible();
            // Resets the amount to 1 and schedules a preview. schedulePreview does nothing when
            // the limit is 0, so no preview request follows an insufficient result.
            this.amount.method_1852("1");
            schedulePreview();
            return;
        }
    }

    /**
     * Drops replies that no longer match what the screen shows: a different recipe, or an amount
     * other than the current parsed one. Example: the player types 5 and then 50 (limit at least
     * 50). The reply for 5 arrives when parseAmount already returns 50, so it is ignored.
     */
    public void setCraftingPreview(
            final class_2960 recipeId, final int amount, final List<StoredEntry> materials,
            final List<StoredEntry> steps, final long estimatedTicks) {
        if (this.selected == null || !this.selected.recipeId().equals(recipeId) || parseAmount() != amount) return;
        this.previewMaterials.clear();
        this.previewMaterials.addAll(materials);
        this.previewSteps.clear();
        this.previewSteps.addAll(steps);
        this.estimatedTicks = estimatedTicks;
    }

    /**
     * Replaces the step list and time estimate with the running craft's values. Only the change
     * from a non-empty to an empty stack triggers a refresh of craftables, so a finished or
     * stopped craft updates the limits once.
     */
    public void setCurrentCraftingOutput(
            final class_1799 stack, final IntegratedMachine machine, final List<StoredEntry> steps,
            final long estimatedTicks, final class_2561 pauseReason) {
        final boolean wasCrafting = !this.currentCraftingOutput.method_7960();
        this.currentCraftingOutput = stack.method_7972();
        this.currentCraftingMachine = machine;
        this.previewSteps.clear();
        this.previewSteps.addAll(steps);
        this.estimatedTicks = estimatedTicks;
        this.pauseReason = pauseReason.method_27661();
        if (wasCrafting && this.currentCraftingOutput.method_7960()) StorageClientNetworking.requestCraftables();
    }

    /**
     * The null check allows calls before method_25426 has created the field, with an empty query
     * matching everything. Entries match on their display name or recipe id, case-insensitively.
     */
    private void rebuildVisible() {
        final String query = this.search == null ? "" : this.search.method_1882().trim().toLowerCase(Locale.ROOT);
        this.visibleEntries.clear();
        for (final CraftableEntry entry : this.allEntries) {
            if (query.isEmpty()
                    || entry.output().method_7964().getString().toLowerCase(Locale.ROOT).contains(query)
                    || entry.recipeId().toString().toLowerCase(Locale.ROOT).contains(query))
                this.visibleEntries.add(entry);
        }
        // Sorted by display name, ignoring case, so grid positions follow the name and not the
        // arrival order.
        this.visibleEntries.sort(Comparator.comparing(entry -> entry.output().method_7964().getString(),
                String.CASE_INSENSITIVE_ORDER));
        // Clamps the scroll row so the last row of entries stays reachable. Example: 95 entries
        // give (94 / 10) - 8 + 1 = 2, so rows 0 to 2. With an empty list, Java truncates -1 / 10
        // to 0, and the result is max(0, -7), which is 0.
        this.scrollRow = class_3532.method_15340(this.scrollRow, 0,
                Math.max(0, ((this.visibleEntries.size() - 1) / COLUMNS) - ROWS + 1));
    }

    /**
     * Steps the amount and clamps it to 1 through the selection's limit. Example: limit 5, amount
     * 5, +1 stays at 5. Without a selection, or while the limit is 0 or unknown, the upper bound
     * is 1.
     */
    private void changeAmount(final int delta) {
        final int current = parseAmount();
        final int max = this.selected == null ? 1 : Math.max(1, this.selected.maxCrafts());
        this.amount.method_1852(Integer.toString(Math.max(1, Math.min(max, current + delta))));
    }

    /**
     * Does nothing while the limit is 0 or still being calculated.
     */
    private void setMaximumAmount() {
        if (this.selected != null && this.selected.maxCrafts() > 0)
            this.amount.method_1852(Integer.toString(this.selected.maxCrafts()));
    }

    // Delays the preview request by a few ticks so typing does not send one request per keystroke
    private void schedulePreview() {
        // Each call resets the countdown to 3. Steady typing therefore keeps postponing the
        // request until three ticks pass with no edit.
        if (this.selected != null && this.selected.maxCrafts() > 0) this.previewRequestTicks = 3;
    }

    /**
     * Clamps into 1 through max(1, maxCrafts). Empty or unparsable text gives 1, and so does any
     * value while the limit is 0 or negative.
     */
    private int parseAmount() {
        final int max = this.selected == null ? 1 : Math.max(1, this.selected.maxCrafts());
        try {
            return Math.max(1, Math.min(max, Integer.parseInt(this.amount.method_1882())));
        } catch (final NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Stopping works regardless of the selection. Starting needs a selected recipe with a positive
     * limit and sends the clamped amount.
     */
    private void toggleCrafting() {
        if (this.field_2797.isCrafting()) {
            StorageClientNetworking.stopCrafting();
        } else if (this.selected != null && this.selected.maxCrafts() > 0)
            StorageClientNetworking.startCrafting(this.selected.recipeId(), parseAmount());
    }

    @Override
    public void method_37432() {
        super.method_37432();
        // Tabs get the handler's active process code and the world time, or 0 when no world is
        // loaded.
        if (this.tabs != null && this.field_22787 != null)
            this.tabs.update(
                    this.field_2797.getActiveProcessCode(),
                    this.field_22787.field_1687 == null ? 0L : this.field_22787.field_1687.method_8510());
        this.craftButton.method_25355(class_2561.method_43471(
                this.field_2797.isCrafting() ? "gui.ozzz_digital_storage.stop_crafting"
                        : "gui.ozzz_digital_storage.start_crafting"));
        // && binds tighter than ||. The button is enabled either while crafting, so it can stop,
        // or when nothing is processing and the selection is craftable.
        this.craftButton.field_22763 = this.field_2797.isCrafting() || !this.field_2797.isAnyProcessing()
                && this.selected != null && this.selected.maxCrafts() > 0;
        // Amount controls hide only for the insufficient state (maxCrafts == 0). They stay visible
        // with no selection and while the limit is still being calculated.
        final boolean quantityVisible = this.selected == null || this.selected.maxCrafts() != 0;
        this.amount.field_22764 = quantityVisible;
        this.minusButton.field_22764 = quantityVisible;
        this.plusButton.field_22764 = quantityVisible;
        this.maxButton.field_22764 = quantityVisible;
        // The decrement runs only while the counter is positive, so the request fires exactly
        // once, on the tick the counter reaches 0. The limit is checked again because a new reply
        // may have dropped it to 0 in the meantime.
        if (this.previewRequestTicks > 0 && --this.previewRequestTicks == 0 && this.selected != null
                && this.selected.maxCrafts() > 0) {
            StorageClientNetworking.requestCraftingPreview(this.selected.recipeId(), parseAmount());
        }
    }

    @Override
    protected void method_2389(final class_332 context, final float delta, final int mouseX, final int mouseY) {
        context.method_25294(this.field_2776, this.field_2800, this.field_2776 + this.field_2792,
                this.field_2800 + this.field_2779, -14670805);
        context.method_25294(this.field_2776 + 4, this.field_2800 + 4, this.field_2776 + 142, this.field_2800 + 456,
                -15394529);
        // Recipe list and selected recipe panels
        context.method_25294(this.field_2776 + 146, this.field_2800 + 58, this.field_2776 + 372, this.field_2800 + 232,
                -15394529);
        context.method_25294(this.field_2776 + 378, this.field_2800 + 58, this.field_2776 + 436, this.field_2800 + 232,
                -15394529);
        context.method_25294(this.field_2776 + 442, this.field_2800 + 58, this.field_2776 + 652, this.field_2800 + 232,
                -15262943);
        context.method_25294(this.field_2776 + 146, this.field_2800 + 258, this.field_2776 + 318, this.field_2800 + 352,
                -15394529);
        context.method_25294(this.field_2776 + 146, this.field_2800 + 360, this.field_2776 + 318, this.field_2800 + 456,
                -15394529);
        context.method_25294(this.field_2776 + 326, this.field_2800 + 240, this.field_2776 + 652, this.field_2800 + 456,
                -15394529);
        // Frames for the full 10 by 8 recipe grid, drawn even where no entry exists.
        for (int row = 0; row < ROWS; row++)
            for (int column = 0; column < COLUMNS; column++)
                drawSlotFrame(context, this.field_2776 + 152 + column * CELL, this.field_2800 + 66 + row * CELL,
                        -13354171);
        // A 3 by 9 block and a separate row of 9 frames on an 18-pixel pitch. They share the left
        // edge of the recipe grid but not its cell size.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                drawSlotFrame(context, this.field_2776 + 152 + column * 18, this.field_2800 + 266 + row * 18,
                        -12432811);
        for (int column = 0; column < 9; column++)
            drawSlotFrame(context, this.field_2776 + 152 + column * 18, this.field_2800 + 324, -12432811);

        // Draws only the window of 80 entries starting at scrollRow * 10. Local indexes map to
        // column local % 10 and row local / 10, matching entryAt.
        final int first = this.scrollRow * COLUMNS;
        final int end = Math.min(this.visibleEntries.size(), first + COLUMNS * ROWS);
        for (int index = first; index < end; index++) {
            final int local = index - first;
            final int itemX = this.field_2776 + 152 + (local % COLUMNS) * CELL;
            final int itemY = this.field_2800 + 66 + (local / COLUMNS) * CELL;
            final CraftableEntry entry = this.visibleEntries.get(index);
            if (this.selected != null && this.selected.recipeId().equals(entry.recipeId()))
                context.method_25294(itemX - 1, itemY - 1, itemX + 18, itemY + 18, -13256984);
            context.method_51427(entry.output(), itemX, itemY);
            context.method_51431(this.field_22793, entry.output(), itemX, itemY);
        }
        final class_1799 displayed = displayedStack();
        if (!displayed.method_7960()) context.method_51427(displayed, this.field_2776 + 454, this.field_2800 + 72);
        // The missing-resource row holds up to 9 entries, a shorter limit than the default 14.
        if (this.selected != null && this.selected.maxCrafts() == 0)
            drawPreviewEntries(context, this.missingResources, this.field_2776 + 454, this.field_2800 + 130, false, 9);
        drawPreviewEntries(context, this.previewMaterials, this.field_2776 + 336, this.field_2800 + 304, false);
        drawStepContinuation(context);

        context.method_25294(this.field_2776 + 442, this.field_2800 + 210, this.field_2776 + 642, this.field_2800 + 218,
                -15986409);
        // Fills up to 200 pixels in proportion to progress. max(1, ...) avoids dividing by zero.
        // Example: 50 of 100 ticks fills 100 pixels.
        final int progressWidth = this.field_2797.isCrafting()
                ? this.field_2797.getProgress() * 200 / Math.max(1, this.field_2797.getNeededTicks()) : 0;
        context.method_25294(
                this.field_2776 + 442, this.field_2800 + 210, this.field_2776 + 442 + progressWidth,
                this.field_2800 + 218, -13256984);
        // The multiplication uses long so large energy values cannot overflow. The result is
        // clamped to 0 through 136 and the bar fills upward from y + 213. Example: half of
        // ENERGY_CAPACITY gives 68 pixels.
        final int energyHeight = class_3532.method_15340(
                (int) (136L * this.field_2797.getEnergy() / CompactStorageBlockEntity.ENERGY_CAPACITY), 0, 136);
        context.method_25294(this.field_2776 + 396, this.field_2800 + 72, this.field_2776 + 420, this.field_2800 + 216,
                -11840157);
        context.method_25294(this.field_2776 + 398, this.field_2800 + 74, this.field_2776 + 418, this.field_2800 + 214,
                -15986409);
        context.method_25294(
                this.field_2776 + 399, this.field_2800 + 213 - energyHeight, this.field_2776 + 417,
                this.field_2800 + 213, -13256984);
        // Five marks at 34-pixel steps, from y + 74 to y + 210, spanning the 136-pixel bar height.
        for (int tick = 0; tick <= 4; tick++) {
            final int tickY = this.field_2800 + 74 + tick * 34;
            context.method_25294(this.field_2776 + 397, tickY, this.field_2776 + 403, tickY + 1, -8681579);
        }
        drawRecipeScrollbar(context);
    }

    /**
     * Draws a 19-pixel border square with a 17-pixel inner square, which frames an 18-pixel cell
     * placed at x, y.
     */
    private static void drawSlotFrame(final class_332 context, final int x, final int y, final int border) {
        context.method_25294(x - 1, y - 1, x + 18, y + 18, border);
        context.method_25294(x, y, x + 17, y + 17, -15657959);
    }

    @Override
    protected void method_2388(final class_332 context, final int mouseX, final int mouseY) {
        context.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, -1446155, false);
        context.method_27534(this.field_22793, class_2561.method_43470("Разделы"), 75, 14, -6301462);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.craftable"),
                152, 236, -4668980, false);
        context.method_51439(this.field_22793, this.field_29347, this.field_25269,
                this.field_25270, -4668980, false);
        final class_2561 status = this.field_2797.isPowered()
                ? class_2561.method_43471("gui.ozzz_digital_storage.power_on").method_27692(class_124.field_1060)
                : class_2561.method_43471("gui.ozzz_digital_storage.power_off").method_27692(class_124.field_1061);
        context.method_51433(this.field_22793, formatCount(this.field_2797.getEnergy()) + " E", 386, 220, -4668980,
                false);
        context.method_27534(this.field_22793, status, 408, 232, -1);
        final class_1799 displayed = displayedStack();
        if (!displayed.method_7960()) {
            // The item name is wrapped to 164 pixels and at most two lines are drawn. Longer names
            // are cut, with no ellipsis.
            final List<class_5481> nameLines = this.field_22793.method_1728(displayed.method_7964(), 164);
            for (int line = 0; line < Math.min(2, nameLines.size()); line++)
                context.method_51430(this.field_22793, nameLines.get(line), 478, 72 + line * 10, -1446155, false);
        }
        if (this.field_2797.isCrafting()) {
            // Names the integrated machine by its id when one is set, otherwise the workbench
            // itself. The text is wrapped to 188 pixels and limited to two lines.
            final class_2561 location = this.currentCraftingMachine == null
                    ? class_2561.method_43471("gui.ozzz_digital_storage.workbench_tab")
                    : class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine."
                            + this.currentCraftingMachine.id());
            final List<class_5481> locationLines = this.field_22793.method_1728(class_2561.method_43469(
                    "gui.ozzz_digital_storage.processing_at", location), 188);
            for (int line = 0; line < Math.min(2, locationLines.size()); line++)
                context.method_51430(this.field_22793, locationLines.get(line), 454, 98 + line * 10, -4668980, false);
        } else if (this.selected != null) {
            if (this.selected.maxCrafts() < 0)
                context.method_51439(this.field_22793,
                        class_2561.method_43471("gui.ozzz_digital_storage.calculating"), 454, 108, -11442, false);
            else if (this.selected.maxCrafts() == 0) {
                context.method_51439(this.field_22793,
                        class_2561.method_43471("gui.ozzz_digital_storage.insufficient_resources"), 454, 108, -38037,
                        false);
                context.method_51439(this.field_22793, class_2561.method_43470("Не хватает:"), 454, 120, -24416,
                        false);
            } else {
                // Total output is crafts times stack count, computed in long. Example: 64 crafts
                // of a recipe yielding 4 shows 256.
                context.method_51439(this.field_22793,
                        class_2561.method_43469("gui.ozzz_digital_storage.max_output",
                                (long) this.selected.maxCrafts() * this.selected.output().method_7947()), 454, 102,
                        -4668980, false);
                context.method_51439(this.field_22793,
                        class_2561.method_43469("gui.ozzz_digital_storage.max_crafts", this.selected.maxCrafts()), 454,
                        114, -4668980, false);
            }
        }
        if (this.field_2797.isCrafting())
            context.method_51439(this.field_22793,
                    class_2561.method_43469("gui.ozzz_digital_storage.crafting_remaining",
                            this.field_2797.getRemaining()),
                    442, 220, -11442, false);
        if (!this.pauseReason.getString().isEmpty()) {
            drawFittedStatus(context, this.pauseReason, 336, 250, 306);
        }
        if (this.estimatedTicks > 0)
            context.method_51439(this.field_22793,
                    class_2561.method_43469("gui.ozzz_digital_storage.estimated_time",
                            formatDuration(this.estimatedTicks)),
                    336, 268, -7350808, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.craft_chain"),
                336, 282, -1446155, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.material_cost"),
                336, 294, -4668980, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.craft_steps"),
                336, 338, -4668980, false);
    }

    @Override
    public boolean method_25402(final double mouseX, final double mouseY, final int button) {
        if (this.search != null && !this.search.method_25405(mouseX, mouseY)) this.search.method_25365(false);
        if (button == 0 && beginStepScrollbarDrag(mouseX, mouseY)) return true;
        if (button == 0 && beginScrollbarDrag(mouseX, mouseY)) return true;
        // entryAt can point past the list end on a partly filled last row, hence the size check.
        final int index = entryAt(mouseX, mouseY);
        if (index >= 0 && index < this.visibleEntries.size()) {
            // Selecting a recipe resets everything tied to the old one: amount, missing list,
            // preview lists, estimate and status text. New values arrive through setCraftLimit and
            // the later preview.
            this.selected = this.visibleEntries.get(index);
            this.amount.method_1852("1");
            this.missingResources.clear();
            StorageClientNetworking.requestCraftLimit(this.selected.recipeId());
            this.previewMaterials.clear();
            this.previewSteps.clear();
            this.estimatedTicks = 0;
            this.pauseReason = class_2561.method_43473();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
        // While the search box has focus, every key except Escape is handled here and returns true,
        // so it never reaches the parent handler. Enter and keypad Enter drop focus instead of being
        // typed.
        if (this.search != null && this.search.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) this.search.method_25365(false);
            else this.search.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        final int hovered = entryAt(mouseX, mouseY);
        if (hovered >= 0 && hovered < this.visibleEntries.size())
            context.method_51446(this.field_22793, this.visibleEntries.get(hovered).output(), mouseX, mouseY);
        else if (missingEntryAt(mouseX, mouseY) != null) {
            final StoredEntry entry = missingEntryAt(mouseX, mouseY);
            context.method_51434(this.field_22793, List.of(
                    entry.stack().method_7964(), class_2561.method_43469(
                            "gui.ozzz_digital_storage.preview_count", entry.count())
                            .method_27692(class_124.field_1061)), mouseX, mouseY);
        } else if (previewEntryAt(mouseX, mouseY) != null) {
            final StoredEntry entry = previewEntryAt(mouseX, mouseY);
            context.method_51434(this.field_22793, List.of(
                    entry.stack().method_7964(), class_2561.method_43469(
                            "gui.ozzz_digital_storage.preview_count", entry.count())
                            .method_27692(class_124.field_1080)), mouseX, mouseY);
        } else if (isEnergyHovered(mouseX, mouseY))
            context.method_51434(this.field_22793,
                    EnergyTooltip.create(this.field_2797.getEnergy(), this.field_2797.getSolarGeneration(),
                            this.field_2797.getExternalEnergyInput(), this.field_2797.getTotalEnergyUse()),
                    mouseX, mouseY);
        else method_2380(context, mouseX, mouseY);
    }

    @Override
    public boolean method_25401(
            final double mouseX, final double mouseY, final double horizontal,
            final double vertical) {
        if (mouseX >= this.field_2776 + 146 && mouseX < this.field_2776 + 372 && mouseY >= this.field_2800 + 58
                && mouseY < this.field_2800 + 232) {
            final int maxRow = Math.max(0, ((this.visibleEntries.size() - 1) / COLUMNS) - ROWS + 1);
            this.scrollRow = class_3532.method_15340(this.scrollRow - (int) Math.signum(vertical), 0, maxRow);
            return true;
        }
        if (mouseX >= this.field_2776 + 326 && mouseX < this.field_2776 + 652 && mouseY >= this.field_2800 + 338
                && mouseY < this.field_2800 + 456) {
            this.stepScrollRow = class_3532.method_15340(this.stepScrollRow - (int) Math.signum(vertical),
                    0, maxStepScrollRow());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25403(
            final double mouseX, final double mouseY, final int button, final double deltaX, final double deltaY) {
        if (button == 0 && this.draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && this.draggingStepScrollbar) {
            updateStepScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(final double mouseX, final double mouseY, final int button) {
        if (button == 0 && this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        if (button == 0 && this.draggingStepScrollbar) {
            this.draggingStepScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Drawn only when there are more than 8 rows, which also guarantees maxRow > 0 for the
     * division. Example: 20 rows give a thumb of max(12, 158 * 8 / 20) = 63 pixels and maxRow 12.
     * At row 6 the thumb top is y + 67 + 95 * 6 / 12 = y + 114.
     */
    private void drawRecipeScrollbar(final class_332 context) {
        final int totalRows = (this.visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        if (totalRows <= ROWS) return;
        final int trackHeight = ROWS * CELL - 2;
        final int thumbHeight = Math.max(12, trackHeight * ROWS / totalRows);
        final int maxRow = totalRows - ROWS;
        final int thumbY = this.field_2800 + 67 + (trackHeight - thumbHeight) * this.scrollRow / maxRow;
        context.method_25294(this.field_2776 + 362, this.field_2800 + 66, this.field_2776 + 367, this.field_2800 + 226,
                -13617343);
        context.method_25294(this.field_2776 + 362, thumbY, this.field_2776 + 367, thumbY + thumbHeight, -8878441);
    }

    /**
     * The hit band, x + 358 to x + 372, is wider than the 5-pixel drawn track so the thumb is
     * easier to grab. A press starts the drag and jumps to that position at once.
     */
    private boolean beginScrollbarDrag(final double mouseX, final double mouseY) {
        final int totalRows = (this.visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        if (totalRows <= ROWS || mouseX < this.field_2776 + 358 || mouseX >= this.field_2776 + 372
                || mouseY < this.field_2800 + 62 || mouseY >= this.field_2800 + 230) return false;
        this.draggingScrollbar = true;
        updateScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Centres the thumb on the cursor and maps its top across the free travel onto rows. Example:
     * with 20 rows the thumb is 63 pixels and the travel 95. A thumb top 47 pixels down gives
     * round(47 / 95 * 12) = 6.
     */
    private void updateScrollFromMouse(final double mouseY) {
        final int totalRows = (this.visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        final int maxRow = Math.max(0, totalRows - ROWS);
        final int thumbHeight = Math.max(12, (ROWS * CELL - 2) * ROWS / Math.max(1, totalRows));
        final double thumbTop = mouseY - (this.field_2800 + 67) - thumbHeight / 2.0;
        this.scrollRow = class_3532.method_15340((int)Math.round(thumbTop / ((ROWS * CELL - 2) - thumbHeight) * maxRow),
                0, maxRow);
    }

    /**
     * Returns an absolute index into visibleEntries, or -1 outside the grid or in a 2-pixel gap.
     * Example: local point (45, 25) is column 2, row 1, and 45 % 20 = 5 is inside the cell, giving
     * scrollRow * 10 + 12. Callers must still compare the result with the list size.
     */
    private int entryAt(final double mouseX, final double mouseY) {
        final double localX = mouseX - (this.field_2776 + 152);
        final double localY = mouseY - (this.field_2800 + 66);
        if (localX < 0 || localY < 0 || localX >= COLUMNS * CELL || localY >= ROWS * CELL) return -1;
        final int column = (int) localX / CELL;
        final int row = (int) localY / CELL;
        if (localX % CELL >= 18 || localY % CELL >= 18) return -1;
        return this.scrollRow * COLUMNS + row * COLUMNS + column;
    }

    /**
     * Covers the outer frame of the energy bar drawn in method_2389.
     */
    private boolean isEnergyHovered(final double mouseX, final double mouseY) {
        return mouseX >= this.field_2776 + 396 && mouseX < this.field_2776 + 420
                && mouseY >= this.field_2800 + 72 && mouseY < this.field_2800 + 216;
    }

    /**
     * A running craft takes precedence over the selection. With neither, an empty stack is
     * returned, which the callers skip.
     */
    private class_1799 displayedStack() {
        if (!this.currentCraftingOutput.method_7960()) return this.currentCraftingOutput;
        return this.selected == null ? class_1799.field_8037 : this.selected.output();
    }

    private void drawPreviewEntries(
            final class_332 context, final List<StoredEntry> entries, final int startX, final int itemY,
            final boolean arrows) {
        drawPreviewEntries(context, entries, startX, itemY, arrows, FIRST_STEP_ROW_SIZE);
    }

    /**
     * Draws a single row of at most limit entries. Spacing is 21 pixels with arrows and 20
     * without, and the hover code assumes the same spacing. Each count is right-aligned to the
     * cell's right edge.
     */
    private void drawPreviewEntries(
            final class_332 context, final List<StoredEntry> entries, final int startX, final int itemY,
            final boolean arrows, final int limit) {
        final int shown = Math.min(limit, entries.size());
        final int spacing = arrows ? 21 : 20;
        for (int index = 0; index < shown; index++) {
            final int itemX = startX + index * spacing;
            context.method_51427(entries.get(index).stack(), itemX, itemY);
            final String count = formatCount(entries.get(index).count());
            final int countX = itemX + 17 - this.field_22793.method_1727(count);
            // The count and its dark backdrop are lifted to depth 300 so they cover the item icon.
            // Push and pop keep that offset out of later drawing.
            context.method_51448().method_22903();
            context.method_51448().method_46416(0.0F, 0.0F, 300.0F);
            context.method_25294(countX - 1, itemY + 8, itemX + 18, itemY + 18, -1610612736);
            context.method_25303(this.field_22793, count, countX, itemY + 9, -1);
            context.method_51448().method_22909();
            if (arrows && index + 1 < entries.size()) {
                context.method_51433(this.field_22793, ">", itemX + 16, itemY + 4, -8681579, false);
            }
        }
    }

    private void drawFittedStatus(
            final class_332 context, final class_2561 text, final int textX, final int textY,
            final int maximumWidth) {
        // Text wider than maximumWidth is shrunk, but never below 0.62. Coordinates are divided by
        // the scale so the text still starts at textX, textY. Example: 400 pixels into 306 scales
        // by 0.765, drawing at about x 439 in scaled space.
        final int width = this.field_22793.method_27525(text);
        final float scale = width <= maximumWidth ? 1.0F : Math.max(0.62F, maximumWidth / (float) width);
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51439(this.field_22793, text, Math.round(textX / scale), Math.round(textY / scale), -38037,
                false);
        context.method_51448().method_22909();
    }

    private void drawStepContinuation(final class_332 context) {
        // Clamped every frame because previewSteps can be replaced with a shorter list between
        // frames.
        this.stepScrollRow = class_3532.method_15340(this.stepScrollRow, 0, maxStepScrollRow());
        final int first = this.stepScrollRow * CONTINUATION_COLUMNS;
        final int maximum = Math.min(this.previewSteps.size(), first + CONTINUATION_COLUMNS * CONTINUATION_ROWS);
        for (int index = first; index < maximum; index++) {
            final int local = index - first;
            final int itemX = this.field_2776 + 336 + (local % CONTINUATION_COLUMNS) * 21;
            final int itemY = this.field_2800 + 350 + (local / CONTINUATION_COLUMNS) * 21;
            final StoredEntry entry = this.previewSteps.get(index);
            context.method_51427(entry.stack(), itemX, itemY);
            final String count = formatCount(entry.count());
            final int countX = itemX + 17 - this.field_22793.method_1727(count);
            context.method_51448().method_22903();
            context.method_51448().method_46416(0.0F, 0.0F, 300.0F);
            context.method_25294(countX - 1, itemY + 8, itemX + 18, itemY + 18, -1610612736);
            context.method_25303(this.field_22793, count, countX, itemY + 9, -1);
            context.method_51448().method_22909();
            // Arrows link consecutive steps, but none is drawn after the last entry or at the end
            // of a 14-entry row.
            if (index + 1 < this.previewSteps.size() && local % CONTINUATION_COLUMNS + 1 < CONTINUATION_COLUMNS)
                context.method_51433(this.field_22793, ">", itemX + 16, itemY + 4, -8681579, false);
        }
        drawStepScrollbar(context);
    }

    /**
     * Checks the materials row before the step grid. The two areas do not overlap, so at most one
     * can match.
     */
    private StoredEntry previewEntryAt(final double mouseX, final double mouseY) {
        final StoredEntry material = previewEntryAt(
                this.previewMaterials, mouseX, mouseY, this.field_2776 + 336, this.field_2800 + 304, 20);
        return material != null ? material : continuationEntryAt(mouseX, mouseY);
    }

    /**
     * The same mapping as entryAt, on a 21-pixel pitch with 18-pixel cells, offset by the step
     * scroll row. Indexes past the list end give null.
     */
    private StoredEntry continuationEntryAt(final double mouseX, final double mouseY) {
        final double localX = mouseX - (this.field_2776 + 336);
        final double localY = mouseY - (this.field_2800 + 350);
        if (localX < 0 || localY < 0 || localX >= CONTINUATION_COLUMNS * 21
                || localY >= CONTINUATION_ROWS * 21
                || localX % 21 >= 18 || localY % 21 >= 18) return null;
        final int index = this.stepScrollRow * CONTINUATION_COLUMNS
                + ((int) localY / 21) * CONTINUATION_COLUMNS + ((int) localX / 21);
        return index < this.previewSteps.size() ? this.previewSteps.get(index) : null;
    }

    /**
     * Example: 75 steps fill 6 rows of 14, and with 5 visible rows the maximum is 1. Fewer than 71
     * steps give 0.
     */
    private int maxStepScrollRow() {
        final int totalRows = (this.previewSteps.size() + CONTINUATION_COLUMNS - 1)
                / CONTINUATION_COLUMNS;
        return Math.max(0, totalRows - CONTINUATION_ROWS);
    }

    /**
     * Drawn only with more than 5 rows, which makes maximum positive for the division. The track
     * is 103 pixels tall.
     */
    private void drawStepScrollbar(final class_332 context) {
        final int totalRows = (this.previewSteps.size() + CONTINUATION_COLUMNS - 1) / CONTINUATION_COLUMNS;
        if (totalRows <= CONTINUATION_ROWS) return;
        final int trackHeight = CONTINUATION_ROWS * 21 - 2;
        final int thumbHeight = Math.max(12, trackHeight * CONTINUATION_ROWS / totalRows);
        final int maximum = maxStepScrollRow();
        final int thumbY = this.field_2800 + 350 + (trackHeight - thumbHeight) * this.stepScrollRow / maximum;
        context.method_25294(this.field_2776 + 644, this.field_2800 + 350, this.field_2776 + 649, this.field_2800 + 453,
                -13617343);
        context.method_25294(this.field_2776 + 644, thumbY, this.field_2776 + 649, thumbY + thumbHeight, -8878441);
    }

    /**
     * Refused when the steps fit without scrolling. The band x + 640 to x + 652 is wider than the
     * drawn 5-pixel track.
     */
    private boolean beginStepScrollbarDrag(final double mouseX, final double mouseY) {
        if (maxStepScrollRow() <= 0 || mouseX < this.field_2776 + 640 || mouseX >= this.field_2776 + 652
                || mouseY < this.field_2800 + 346 || mouseY >= this.field_2800 + 456) return false;
        this.draggingStepScrollbar = true;
        updateStepScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Uses the same thumb sizing as drawStepScrollbar. max(1, ...) keeps the travel non-zero, so
     * the division stays finite even when the thumb would fill the track.
     */
    private void updateStepScrollFromMouse(final double mouseY) {
        final int totalRows = (this.previewSteps.size() + CONTINUATION_COLUMNS - 1) / CONTINUATION_COLUMNS;
        final int thumbHeight = Math.max(12, (CONTINUATION_ROWS * 21 - 2) * CONTINUATION_ROWS
                / Math.max(1, totalRows));
        final double top = mouseY - (this.field_2800 + 350) - thumbHeight / 2.0;
        final int travel = Math.max(1, CONTINUATION_ROWS * 21 - 2 - thumbHeight);
        this.stepScrollRow = class_3532.method_15340((int) Math.round(top / travel * maxStepScrollRow()),
                0, maxStepScrollRow());
    }

    /**
     * Active only in the same state in which method_2389 draws the missing row, with the same
     * position, spacing and 9-entry limit.
     */
    private StoredEntry missingEntryAt(final double mouseX, final double mouseY) {
        if (this.selected == null || this.selected.maxCrafts() != 0) return null;
        return previewEntryAt(this.missingResources, mouseX, mouseY, this.field_2776 + 454, this.field_2800 + 130, 20,
                9);
    }

    private StoredEntry previewEntryAt(
            final List<StoredEntry> entries, final double mouseX, final double mouseY, final int startX,
            final int startY, final int spacing) {
        return previewEntryAt(entries, mouseX, mouseY, startX, startY, spacing, FIRST_STEP_ROW_SIZE);
    }

    /**
     * A single row 18 pixels tall. The index comes from the horizontal offset divided by spacing,
     * and the gap after each 18-pixel cell misses. Example: spacing 20 and an offset of 47 give
     * index 2, whose cell spans 40 to 58, so it hits.
     */
    private StoredEntry previewEntryAt(
            final List<StoredEntry> entries, final double mouseX, final double mouseY, final int startX,
            final int startY, final int spacing, final int limit) {
        if (mouseY < startY || mouseY >= startY + 18 || mouseX < startX) return null;
        final int index = (int) ((mouseX - startX) / spacing);
        if (index < 0 || index >= Math.min(limit, entries.size())) return null;
        return mouseX < startX + index * spacing + 18 ? entries.get(index) : null;
    }

    /**
     * Below 1000 the count is printed as is, negatives included. Larger values get one decimal and
     * a K, M or B suffix, for example 1,234,567 becomes "1.2M".
     */
    private static String formatCount(final long count) {
        if (count < 1000L) return Long.toString(count);
        if (count < 1_000_000L) return compact(count, 1000L, "K");
        if (count < 1_000_000_000L) return compact(count, 1_000_000L, "M");
        return compact(count, 1_000_000_000L, "B");
    }

    private static String formatDuration(final long ticks) {
        // Converts at 20 ticks per second, rounding up, with a minimum of one second. Example:
        // 1250 ticks becomes 63 seconds, "1:03"; 90000 ticks becomes 4500 seconds, "1:15:00".
        final long seconds = Math.max(1L, (ticks + 19L) / 20L);
        final long hours = seconds / 3600L;
        final long minutes = (seconds % 3600L) / 60L;
        final long remainingSeconds = seconds % 60L;
        if (hours > 0L)
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds);
        return String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds);
    }

    private static String compact(final long value, final long divisor, final String suffix) {
        final long whole = value / divisor;
        // The tenth digit is truncated, not rounded, and a zero tenth is dropped. Example: 1999
        // with divisor 1000 gives 1 and 999 * 10 / 1000 = 9, so "1.9K"; 2000 gives "2K".
        final long tenths = value % divisor * 10L / divisor;
        return tenths == 0L ? whole + suffix : whole + "." + tenths + suffix;
    }
}
