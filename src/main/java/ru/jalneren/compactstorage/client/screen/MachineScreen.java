/*
 * Client screen for an integrated machine linked to a storage block: it lists the recipes the
 * server reports, lets the player pick one and a run count, and sends start, stop or recycle
 * requests. Data arrives in stages through the public setters: setEntries fills the recipe list,
 * setCraftLimit fills in the run limit and shortages for the selected recipe, setCraftingPreview
 * fills material and step previews, and setCurrentOutput reports a running job. Clicking a recipe
 * or editing the amount starts this chain again through StorageClientNetworking requests. The tick
 * handler sends preview requests after a short delay, updates button states and hides the recycle
 * confirmation once processing starts. The rendering and hit-test methods share the same fixed
 * grid offsets from field_2776 and field_2800, so any layout change must be made in both places.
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

import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.client.SearchMemory;
import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.machine.IntegratedMachine;
import ru.jalneren.compactstorage.screen.CraftableEntry;
import ru.jalneren.compactstorage.screen.MachineScreenHandler;

@Environment(EnvType.CLIENT)
public final class MachineScreen extends class_465<MachineScreenHandler> {
    /**
     * The recipe grid is COLUMNS by ROWS cells, each CELL pixels apart, with an 18-pixel hit area
     * inside each cell. entryAt, the scroll clamps and the scrollbar math all rely on these three
     * values.
     */
    private static final int COLUMNS = 10;
    private static final int ROWS = 8;
    private static final int CELL = 20;
    /**
     * Default number of entries that a single preview row draws and hit-tests. The shortage row
     * overrides it with 7.
     */
    private static final int FIRST_STEP_ROW_SIZE = 14;
    /**
     * The step grid is 14 columns by 5 rows at a 21-pixel pitch. drawStepContinuation,
     * continuationEntryAt and the step scrollbar must agree on these values.
     */
    private static final int CONTINUATION_COLUMNS = 14;
    private static final int CONTINUATION_ROWS = 5;
    /**
     * Every recipe the server sent, in server order. visibleEntries is the search-filtered,
     * name-sorted view of it that the grid and entryAt index into.
     */
    private final List<CraftableEntry> allEntries = new ArrayList<>();
    private final List<CraftableEntry> visibleEntries = new ArrayList<>();
    private final List<StoredEntry> previewMaterials = new ArrayList<>();
    /**
     * Shared by the planned chain from setCraftingPreview and the remaining steps of a running job
     * from setCurrentOutput, so the later of the two updates wins.
     */
    private final List<StoredEntry> previewSteps = new ArrayList<>();
    /**
     * Shortages shown only while the selected recipe has a limit of zero. When the server sends
     * none, setCraftLimit adds the output itself.
     */
    private final List<StoredEntry> missingResources = new ArrayList<>();
    private class_342 search;
    private class_342 amount;
    private class_4185 actionButton;
    private class_4185 minusButton;
    private class_4185 plusButton;
    private class_4185 maxButton;
    private class_4185 fillCellButton;
    private class_4185 confirmRecycleButton;
    private class_4185 cancelRecycleButton;
    private boolean recycleConfirmation;
    /**
     * The chosen recipe entry. It is replaced, not changed in place, whenever new limits arrive,
     * so matching is done by recipe id plus output stack, not by reference.
     */
    private CraftableEntry selected;
    /**
     * Output of the job in progress. It stays empty while idle, so the display falls back to the
     * selected recipe's output.
     */
    private class_1799 currentOutput = class_1799.field_8037;
    private IntegratedMachine currentStepMachine;
    private int scrollRow;
    /**
     * Debounce counter. Each amount edit resets it to 3, and the tick handler sends one preview
     * request when it reaches zero.
     */
    private int previewRequestTicks;
    private boolean draggingScrollbar;
    private boolean draggingStepScrollbar;
    private int stepScrollRow;
    /**
     * Estimated duration in ticks. It is only drawn when positive, and a new click on a recipe
     * resets it to 0.
     */
    private long estimatedTicks;
    private class_2561 pauseReason = class_2561.method_43473();
    private StorageTabHelper.TabSet tabs;

    /**
     * The 660 by 460 values set here are the panel extent that the background fill uses. The next
     * two values place the text drawn from field_29347 at 152,250, which is under the recipe grid.
     */
    public MachineScreen(MachineScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 660;
        this.field_2779 = 460;
        this.field_25269 = 152;
        this.field_25270 = 250;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Moves the title text to 152,10, to the right of the 142-pixel-wide tab column on the
        // left.
        this.field_25267 = 152;
        this.field_25268 = 10;
        // Builds the section tabs with the current machine marked active. The last argument passes
        // each tab button back so it is registered like the other widgets.
        this.tabs = StorageTabHelper.addTabs(
                this.field_2776,
                this.field_2800,
                this.field_2792,
                this.field_22793,
                this.field_2797.getMachineMask(),
                this.field_2797.hasWorkbench(),
                StorageTabHelper.Page.MACHINE,
                this.field_2797.getMachine(),
                StorageClientNetworking::openStorage,
                StorageClientNetworking::openWorkbench,
                StorageClientNetworking::openMachine,
                button -> this.method_37063(button)
        );
        this.search = new class_342(this.field_22793, this.field_2776 + 152, this.field_2800 + 30, 220, 20, class_2561.method_43473());
        this.search.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.search").method_27692(class_124.field_1063));
        // Every change to the search text is saved under the block position plus "machine_" and
        // the machine id, so each machine at each block keeps its own search. The list is then
        // filtered again.
        this.search.method_1863(text -> {
            SearchMemory.put(this.field_2797.getBlockPos(), "machine_" + this.field_2797.getMachine().id(), text);
            rebuildVisible();
        });
        this.search.method_1852(SearchMemory.get(this.field_2797.getBlockPos(), "machine_" + this.field_2797.getMachine().id()));
        this.method_37063(this.search);
        // Run-count field beside the -1 and +1 buttons. The filter below accepts only digits or an
        // empty string, so parseAmount only has to handle empty or out-of-range text.
        this.amount = new class_342(this.field_22793, this.field_2776 + 528, this.field_2800 + 154, 40, 20, class_2561.method_43473());
        this.amount.method_1852("1");
        this.amount.method_1880(7);
        this.amount.method_1890(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        // An edit does not send a request right away. It only arms the 3-tick debounce, so typing
        // a number with several digits causes one preview request.
        this.amount.method_1863(text -> schedulePreview());
        this.method_37063(this.amount);

        this.minusButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("-1"), button -> changeAmount(-1)).method_46434(this.field_2776 + 492, this.field_2800 + 154, 32, 20).method_46431());
        this.plusButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("+1"), button -> changeAmount(1)).method_46434(this.field_2776 + 572, this.field_2800 + 154, 32, 20).method_46431());
        this.maxButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("MAX"), button -> setMaximum()).method_46434(this.field_2776 + 608, this.field_2800 + 154, 34, 20).method_46431());
        // A single button that both starts and stops processing. Its label and enabled state are
        // reset on every tick from the handler's crafting flag.
        this.actionButton = class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.start_processing"), button -> toggle())
                .method_46434(this.field_2776 + 492, this.field_2800 + 180, 150, 22)
                .method_46431();
        this.method_37063(this.actionButton);
        // The recycler puts yes and no buttons over the same area as the action button. They start
        // hidden, and show/hideRecycleConfirmation swaps which of them is visible.
        if (this.field_2797.getMachine() == IntegratedMachine.RECYCLER) {
            this.confirmRecycleButton = this.method_37063(class_4185.method_46430(
                            class_2561.method_43471("gui.ozzz_digital_storage.confirm_yes"),
                            button -> confirmRecycling())
                    .method_46434(this.field_2776 + 492, this.field_2800 + 180, 72, 22)
                    .method_46431());
            this.cancelRecycleButton = this.method_37063(class_4185.method_46430(
                            class_2561.method_43471("gui.ozzz_digital_storage.confirm_no"),
                            button -> hideRecycleConfirmation())
                    .method_46434(this.field_2776 + 570, this.field_2800 + 180, 72, 22)
                    .method_46431());
            this.confirmRecycleButton.field_22764 = false;
            this.cancelRecycleButton.field_22764 = false;
            this.actionButton.method_25355(class_2561.method_43471("gui.ozzz_digital_storage.recycle"));
        }
        // Only the fluid replicator gets this extra button. Tick code checks for null before using
        // it, because other machines never create it.
        if (this.field_2797.getMachine() == IntegratedMachine.FLUID_REPLICATOR) {
            this.fillCellButton = this.method_37063(class_4185.method_46430(
                            class_2561.method_43471("gui.ozzz_digital_storage.fill_cell"),
                            button -> StorageClientNetworking.fillReplicatorCell())
                    .method_46434(this.field_2776 + 152, this.field_2800 + 374, 156, 22)
                    .method_46431());
        }
        // Asks for the recipe list; the reply arrives later through setEntries.
        StorageClientNetworking.requestMachineRecipes();
    }

    /**
     * Replaces the recipe list and keeps the selection when an entry with the same recipe id and
     * an equal output stack still exists. Otherwise the selection is cleared. When it survives, a
     * fresh limit is requested, because the limit carried in the new list may be stale.
     */
    public void setEntries(List<CraftableEntry> entries) {
        CraftableEntry previousSelection = selected;
        allEntries.clear();
        allEntries.addAll(entries);
        selected = previousSelection == null
                ? null
                : allEntries.stream()
                        .filter(entry -> sameRecipeOutput(entry, previousSelection))
                        .findFirst()
                        .orElse(null);
        rebuildVisible();
        if (selected != null) {
            StorageClientNetworking.requestMachineLimit(selected.recipeId());
        }
    }

    /**
     * Applies a limit reply to every entry with that recipe id, keeping each entry's own output.
     * Example: two entries share recipe X and the player picked the second one; both get the new
     * max, and selected becomes the updated second one.
     */
    public void setCraftLimit(class_2960 id, int max, List<StoredEntry> missing, List<StoredEntry> availableMaterials) {
        CraftableEntry previousSelection = selected;
        // Several visual variants/output counts can share the same recipe id. Update all of
        // them and keep the one the player actually selected.
        CraftableEntry updatedSelection = null;
        for (int i = 0; i < allEntries.size(); i++) {
            CraftableEntry entry = allEntries.get(i);
            if (entry.recipeId().equals(id)) {
                CraftableEntry updated = new CraftableEntry(id, entry.output(), max);
                allEntries.set(i, updated);
                if (previousSelection != null && sameRecipeOutput(entry, previousSelection)) {
                    updatedSelection = updated;
                }
            }
        }
        // When the reply does not match the current selection (none selected, or the player has
        // since clicked another recipe), the entries are still updated but the shortage and
        // preview state are left as they are.
        if (updatedSelection == null) return;
        selected = updatedSelection;
        missingResources.clear();
        missingResources.addAll(missing);
        // A limit of zero with no listed shortage still has to show something, so the output
        // itself is listed with its stack count, at least 1.
        if (max == 0 && missingResources.isEmpty()) {
            missingResources.add(new StoredEntry(selected.output().method_46651(1), Math.max(1, selected.output().method_7947())));
        }
        previewMaterials.clear();
        // Available materials are shown only in the zero-limit case. Otherwise the list stays
        // empty until the debounced preview reply fills it.
        if (max == 0) previewMaterials.addAll(availableMaterials);
        rebuildVisible();
        // The amount is reset to 1 because the old value could exceed the new limit. The preview
        // is then scheduled, which only happens when max is positive.
        amount.method_1852("1");
        schedulePreview();
    }

    /**
     * Two entries count as the same choice only when both the recipe id and the output stack
     * match; a shared recipe id alone is not enough.
     */
    private static boolean sameRecipeOutput(CraftableEntry left, CraftableEntry right) {
        return left.recipeId().equals(right.recipeId()) && class_1799.method_31577(left.output(), right.output());
    }

    public void setCraftingPreview(class_2960 recipeId, int requestedAmount, List<StoredEntry> materials, List<StoredEntry> steps, long estimatedTicks) {
        // Drops stale replies: the recipe must still be selected and the amount must still equal
        // what the field parses to now. Example: the player typed 5, then 6 before the reply for 5
        // arrived; that reply is ignored.
        if (selected == null || !selected.recipeId().equals(recipeId) || parseAmount() != requestedAmount) return;
        previewMaterials.clear();
        previewMaterials.addAll(materials);
        previewSteps.clear();
        previewSteps.addAll(steps);
        this.estimatedTicks = estimatedTicks;
    }

    public void setCurrentOutput(class_1799 output, IntegratedMachine machine, List<StoredEntry> remainingSteps, long estimatedTicks, class_2561 pauseReason) {
        // A change from a non-empty to an empty output means a job just ended. Stored counts have
        // changed, so the recipe list is requested again to refresh limits.
        boolean finished = !currentOutput.method_7960() && output.method_7960();
        // The incoming stack and text are copied before storing, so later changes to the caller's
        // objects do not alter what this screen draws.
        currentOutput = output.method_7972();
        currentStepMachine = machine;
        previewSteps.clear();
        previewSteps.addAll(remainingSteps);
        this.estimatedTicks = estimatedTicks;
        this.pauseReason = pauseReason.method_27661();
        if (finished) StorageClientNetworking.requestMachineRecipes();
    }

    private void rebuildVisible() {
        // Runs during init before search exists, so a null search field is treated as an empty
        // query that shows all entries.
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        visibleEntries.clear();
        for (CraftableEntry entry : allEntries) {
            // Case-insensitive substring match on the output's display name. An empty query keeps
            // every entry.
            if (!query.isEmpty() && !entry.output().method_7964().getString().toLowerCase(Locale.ROOT).contains(query)) continue;
            visibleEntries.add(entry);
        }
        visibleEntries.sort(Comparator.comparing(entry -> entry.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER));
        // Clamps the scroll after filtering. Example: 81 entries give (80/10) - 8 + 1 = 1
        // scrollable row; 0 entries give -1/10 = 0 in Java, then -7, which is raised to 0.
        scrollRow = class_3532.method_15340(scrollRow, 0, Math.max(0, (visibleEntries.size() - 1) / COLUMNS - ROWS + 1));
    }

    /**
     * Clamps the typed amount to 1..max(1, maxCrafts). Example: "12" with a limit of 5 gives 5.
     * Empty text throws and gives 1. A still-calculating limit (negative) caps the amount at 1.
     */
    private int parseAmount() {
        int max = selected == null ? 1 : Math.max(1, selected.maxCrafts());
        try { return Math.max(1, Math.min(max, Integer.parseInt(amount.method_1882()))); }
        catch (NumberFormatException ignored) { return 1; }
    }

    private void changeAmount(int delta) {
        // Steps from the clamped value, not the raw text, and clamps again. For example, pressing
        // -1 at 1 stays at 1 and pressing +1 at the limit stays at the limit.
        amount.method_1852(Integer.toString(Math.max(1, Math.min(selected == null ? 1 : Math.max(1, selected.maxCrafts()), parseAmount() + delta))));
    }

    private void setMaximum() {
        // Does nothing while the limit is zero or still being calculated.
        if (selected != null && selected.maxCrafts() > 0) amount.method_1852(Integer.toString(selected.maxCrafts()));
    }

    private void schedulePreview() {
        if (selected != null && selected.maxCrafts() > 0) previewRequestTicks = 3;
    }

    /**
     * When a job is running this only stops it. Otherwise it starts only if there is a positive
     * limit, and the recycler first asks for confirmation instead of starting.
     */
    private void toggle() {
        if (this.field_2797.isCrafting()) StorageClientNetworking.stopMachine();
        else if (selected != null && selected.maxCrafts() > 0) {
            if (this.field_2797.getMachine() == IntegratedMachine.RECYCLER) showRecycleConfirmation();
            else StorageClientNetworking.startMachine(selected.recipeId(), parseAmount());
        }
    }

    /**
     * The recycler buttons exist whenever this path runs, because toggle only calls it for the
     * recycler and init creates them for that machine.
     */
    private void showRecycleConfirmation() {
        recycleConfirmation = true;
        actionButton.field_22764 = false;
        confirmRecycleButton.field_22764 = true;
        cancelRecycleButton.field_22764 = true;
    }

    private void hideRecycleConfirmation() {
        recycleConfirmation = false;
        actionButton.field_22764 = true;
        confirmRecycleButton.field_22764 = false;
        cancelRecycleButton.field_22764 = false;
    }

    /**
     * Checks the limit again, because it can change between showing the prompt and the click; the
     * prompt is closed either way.
     */
    private void confirmRecycling() {
        if (selected != null && selected.maxCrafts() > 0) StorageClientNetworking.startMachine(selected.recipeId(), parseAmount());
        hideRecycleConfirmation();
    }

    @Override
    public void method_37432() {
        super.method_37432();
        // The tabs get the handler's active process code and the world time, or 0 when there is no
        // world.
        if (tabs != null && this.field_22787 != null) {
            tabs.update(this.field_2797.getActiveProcessCode(), this.field_22787.field_1687 == null ? 0L : this.field_22787.field_1687.method_8510());
        }
        this.actionButton.method_25355(class_2561.method_43471(this.field_2797.isCrafting()
                ? "gui.ozzz_digital_storage.stop_crafting"
                : this.field_2797.getMachine() == IntegratedMachine.RECYCLER
                ? "gui.ozzz_digital_storage.recycle"
                : "gui.ozzz_digital_storage.start_processing"));
        if (this.field_2797.isCrafting() && recycleConfirmation) hideRecycleConfirmation();
        // Precedence groups this as crafting OR (operational AND idle AND has selection AND
        // positive limit), so a running job can always be stopped.
        this.actionButton.field_22763 = this.field_2797.isCrafting()
                || this.field_2797.isLinkedOperational()
                && !this.field_2797.isAnyProcessing()
                && selected != null
                && selected.maxCrafts() > 0;
        // Quantity controls are hidden only for a limit of exactly zero. A negative (still
        // calculating) limit and having no selection both keep them visible.
        boolean showQuantity = selected == null || selected.maxCrafts() != 0;
        this.amount.field_22764 = showQuantity;
        this.minusButton.field_22764 = showQuantity;
        this.plusButton.field_22764 = showQuantity;
        this.maxButton.field_22764 = showQuantity;
        if (fillCellButton != null) {
            fillCellButton.field_22763 = this.field_2797.isLinkedOperational() && !this.field_2797.isAnyProcessing();
        }
        // The pre-decrement means a request goes out exactly once when the counter moves from 1 to
        // 0, and only if the limit is still positive then.
        if (previewRequestTicks > 0 && --previewRequestTicks == 0 && selected != null && selected.maxCrafts() > 0) {
            StorageClientNetworking.requestMachinePreview(selected.recipeId(), parseAmount());
        }
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        // Background panels, drawn at offsets from field_2776/field_2800: the tab column, the
        // recipe grid, the gauge column, the upgrade column, the action panel, the inventory area
        // and the preview area.
        context.method_25294(this.field_2776, this.field_2800, this.field_2776 + this.field_2792, this.field_2800 + this.field_2779, 0xFF20242B);
        context.method_25294(this.field_2776 + 4, this.field_2800 + 4, this.field_2776 + 142, this.field_2800 + 456, 0xFF15191F);
        context.method_25294(this.field_2776 + 146, this.field_2800 + 58, this.field_2776 + 372, this.field_2800 + 232, 0xFF15191F);
        context.method_25294(this.field_2776 + 378, this.field_2800 + 58, this.field_2776 + 436, this.field_2800 + 232, 0xFF15191F);
        // The alloy forgery has no upgrade column, so its action panel starts 50 pixels further
        // left, at 442 instead of 492.
        if (!this.field_2797.getMachine().isAlloyForgery()) context.method_25294(this.field_2776 + 442, this.field_2800 + 58, this.field_2776 + 486, this.field_2800 + 166, 0xFF15191F);
        int actionPanelLeft = this.field_2797.getMachine().isAlloyForgery() ? 442 : 492;
        context.method_25294(this.field_2776 + actionPanelLeft, this.field_2800 + 58, this.field_2776 + 652, this.field_2800 + 232, 0xFF171B21);
        context.method_25294(this.field_2776 + 146, this.field_2800 + 258, this.field_2776 + 318, this.field_2800 + 352, 0xFF15191F);
        context.method_25294(this.field_2776 + 146, this.field_2800 + 360, this.field_2776 + 318, this.field_2800 + 456, 0xFF15191F);
        context.method_25294(this.field_2776 + 326, this.field_2800 + 240, this.field_2776 + 652, this.field_2800 + 456, 0xFF15191F);

        for (int r = 0; r < ROWS; r++) {
            for (int col = 0; col < COLUMNS; col++) {
                drawSlot(context, this.field_2776 + 152 + col * CELL, this.field_2800 + 66 + r * CELL);
            }
        }
        if (!this.field_2797.getMachine().isAlloyForgery()) for (int i = 0; i < 4; i++) {
            drawSlot(context, this.field_2776 + 456, this.field_2800 + 72 + i * 22);
        }
        for (int r = 0; r < 3; r++) for (int col = 0; col < 9; col++) drawSlot(context, this.field_2776 + 152 + col * 18, this.field_2800 + 266 + r * 18);
        for (int col = 0; col < 9; col++) drawSlot(context, this.field_2776 + 152 + col * 18, this.field_2800 + 324);
        // Only the window of 80 entries starting at scrollRow*COLUMNS is drawn. The selected entry
        // gets a highlight frame one pixel larger than the slot.
        int first = scrollRow * COLUMNS;
        for (int i = first; i < Math.min(visibleEntries.size(), first + COLUMNS * ROWS); i++) {
            int local = i - first;
            int ix = this.field_2776 + 152 + (local % COLUMNS) * CELL;
            int iy = this.field_2800 + 66 + (local / COLUMNS) * CELL;
            if (selected != null && sameRecipeOutput(selected, visibleEntries.get(i))) {
                context.method_25294(ix - 1, iy - 1, ix + 18, iy + 18, 0xFF35B6E8);
            }
            context.method_51427(visibleEntries.get(i).output(), ix, iy);
        }

        // A running job's output takes priority over the selected recipe's output; the same choice
        // is repeated in the label pass.
        class_1799 shown = !currentOutput.method_7960() ? currentOutput : selected == null ? class_1799.field_8037 : selected.output();
        if (!shown.method_7960()) {
            context.method_51427(shown, this.field_2776 + 502, this.field_2800 + 72);
        }
        if (selected != null && selected.maxCrafts() == 0) {
            drawPreviewEntries(context, missingResources, this.field_2776 + 502, this.field_2800 + 130, false, 7);
        }
        drawPreviewEntries(context, previewMaterials, this.field_2776 + 336, this.field_2800 + 304, false);
        drawStepContinuation(context);

        context.method_25294(this.field_2776 + 492, this.field_2800 + 210, this.field_2776 + 642, this.field_2800 + 218, 0xFF0C1117);
        // needed is kept at least 1 so the division cannot fail. Example: progress 30 of 60 gives
        // a 75-pixel fill out of 150.
        int needed = Math.max(1, this.field_2797.getNeededTicks());
        context.method_25294(this.field_2776 + 492, this.field_2800 + 210, this.field_2776 + 492 + class_3532.method_15340(this.field_2797.getProgress() * 150 / needed, 0, 150), this.field_2800 + 218, 0xFF35B6E8);
        // Gauge kind 2 shows a single orange gauge at 396 in place of energy. Kind 1 moves energy
        // to 382 and adds a second gauge at 410. Any other kind shows energy alone at 396. The
        // hover tests below use the same positions.
        if (this.field_2797.getLinkedGaugeKind() == 2) {
            drawVerticalGauge(context, this.field_2776 + 396, 0xFFFF9F35, this.field_2797.getLinkedGaugeAmount(), this.field_2797.getLinkedGaugeCapacity());
        } else {
            int energyX = this.field_2797.getLinkedGaugeKind() == 1 ? this.field_2776 + 382 : this.field_2776 + 396;
            drawVerticalGauge(context, energyX, 0xFF35B6E8, this.field_2797.getEnergy(), this.field_2797.getEnergyCapacity());
            if (this.field_2797.getLinkedGaugeKind() == 1) drawVerticalGauge(context, this.field_2776 + 410, 0xFF38C9E8,
                    this.field_2797.getLinkedGaugeAmount(), this.field_2797.getLinkedGaugeCapacity());
        }

        drawRecipeScrollbar(context);
    }

    /**
     * Draws an 18-pixel outer frame with a 17-pixel dark inner square, so each slot is 18 pixels
     * wide, which matches the 18-pixel hit tests.
     */
    private static void drawSlot(class_332 context, int sx, int sy) {
        context.method_25294(sx - 1, sy - 1, sx + 18, sy + 18, 0xFF424A55);
        context.method_25294(sx, sy, sx + 17, sy + 17, 0xFF111419);
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // The label pass uses coordinates relative to the panel, so the origin offsets added in
        // the background pass are left out here.
        context.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, 0xFFE9EEF5, false);
        context.method_27534(this.field_22793, class_2561.method_43470("Разделы"), 75, 14, 0xFF9FD8EA);
        context.method_51439(this.field_22793, this.field_29347, this.field_25269, this.field_25270, 0xFFB8C1CC, false);
        if (this.field_2797.isLinkedOperational()) {
            context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.machine_recipes"), 152, 236, 0xFFB8C1CC, false);
        } else {
            // Status codes 2 and 3 have their own messages; any other code not marked operational
            // shows the generic invalid message.
            String key = switch (this.field_2797.getLinkedStatus()) {
                case 2 -> "gui.ozzz_digital_storage.linked_machine_unloaded";
                case 3 -> "gui.ozzz_digital_storage.linked_machine_missing";
                default -> "gui.ozzz_digital_storage.linked_machine_invalid";
            };
            context.method_51439(this.field_22793, class_2561.method_43471(key), 152, 236, 0xFFFF6B6B, false);
        }
        if (!this.field_2797.getMachine().isAlloyForgery()) drawFittedText(context, class_2561.method_43471("gui.ozzz_digital_storage.machine_upgrades"), 442, 48, 44, 0xFFB8C1CC);
        if (this.field_2797.getLinkedGaugeKind() == 2) {
            context.method_51433(this.field_22793, abbreviated(this.field_2797.getLinkedGaugeAmount()), 386, 220,
                    0xFFFFB65C, false);
        } else {
            context.method_51433(this.field_22793, abbreviated(this.field_2797.getEnergy()) + " E", 386, 220, 0xFFB8C1CC, false);
        }

        class_1799 shown = !currentOutput.method_7960() ? currentOutput : selected == null ? class_1799.field_8037 : selected.output();
        if (!shown.method_7960()) {
            // The name is wrapped at 116 pixels and at most two lines are drawn, so long names are
            // cut off rather than running into the lines below.
            List<class_5481> lines = this.field_22793.method_1728(shown.method_7964(), 116);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                context.method_51430(this.field_22793, lines.get(i), 526, 72 + i * 10, 0xFFE9EEF5, false);
            }
        }
        if (this.field_2797.isCrafting()) {
            // A null step machine is shown as the workbench tab. Otherwise the machine id selects
            // a tooltip translation key.
            class_2561 location = currentStepMachine == null
                    ? class_2561.method_43471("gui.ozzz_digital_storage.workbench_tab")
                    : class_2561.method_43471("tooltip.ozzz_digital_storage.integrated_machine." + currentStepMachine.id());
            List<class_5481> locationLines = this.field_22793.method_1728(class_2561.method_43469(
                    "gui.ozzz_digital_storage.processing_at", location), 138);
            for (int line = 0; line < Math.min(2, locationLines.size()); line++) {
                context.method_51430(this.field_22793, locationLines.get(line), 502, 98 + line * 10,
                        0xFFB8C1CC, false);
            }
        } else if (selected != null) {
            // A negative limit means the server is still calculating, zero means shortages, and a
            // positive limit shows total output as runs times stack count, widened to long so it
            // cannot overflow.
            if (selected.maxCrafts() < 0) {
                context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.calculating"), 502, 108, 0xFFFFD34E, false);
            } else if (selected.maxCrafts() == 0) {
                context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.insufficient_resources"), 502, 108, 0xFFFF6B6B, false);
                context.method_51439(this.field_22793, class_2561.method_43470("Не хватает:"), 502, 120, 0xFFFFA0A0, false);
            } else {
                context.method_51439(this.field_22793, class_2561.method_43469("gui.ozzz_digital_storage.max_output", (long) selected.maxCrafts() * selected.output().method_7947()), 502, 102, 0xFFB8C1CC, false);
                context.method_51439(this.field_22793, class_2561.method_43469("gui.ozzz_digital_storage.max_crafts", selected.maxCrafts()), 502, 114, 0xFFB8C1CC, false);
            }
        }
        if (this.field_2797.isCrafting()) context.method_51439(this.field_22793, class_2561.method_43469("gui.ozzz_digital_storage.operations_remaining", this.field_2797.getRemaining()), 492, 220, 0xFFFFD34E, false);
        // The pause reason is shrunk to fit 306 pixels in red, with a floor of 0.62 scale from
        // drawFittedText.
        if (!pauseReason.getString().isEmpty()) drawFittedStatus(context, pauseReason, 336, 250, 306);
        if (estimatedTicks > 0L) {
            context.method_51439(this.field_22793, class_2561.method_43469("gui.ozzz_digital_storage.estimated_time", formatDuration(estimatedTicks)), 336, 268, 0xFF8FD5E8, false);
        }
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.craft_chain"), 336, 282, 0xFFE9EEF5, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.material_cost"), 336, 294, 0xFFB8C1CC, false);
        context.method_51439(this.field_22793, class_2561.method_43471("gui.ozzz_digital_storage.craft_steps"), 336, 338, 0xFFB8C1CC, false);
        if (this.field_2797.getMachine() == IntegratedMachine.FLUID_REPLICATOR) {
            List<class_5481> hintLines = this.field_22793.method_1728(class_2561.method_43471("gui.ozzz_digital_storage.fluid_replicator_hint"), 156);
            for (int line = 0; line < Math.min(4, hintLines.size()); line++) {
                context.method_51430(this.field_22793, hintLines.get(line), 152, 406 + line * 10,
                        0xFF65D6FF, false);
            }
        }
        // The confirmation backdrop is drawn over the action panel, and the question includes the
        // clamped amount that confirmRecycling will send.
        if (recycleConfirmation && selected != null) {
            context.method_25294(486, 88, 648, 150, 0xF0181C22);
            class_2561 question = class_2561.method_43469("gui.ozzz_digital_storage.recycle_confirm",
                    selected.output().method_7964(), parseAmount());
            List<class_5481> lines = this.field_22793.method_1728(question, 150);
            for (int line = 0; line < Math.min(4, lines.size()); line++) {
                context.method_35719(this.field_22793, lines.get(line), 567, 96 + line * 11, 0xFFFFD7A3);
            }
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // A click anywhere outside the search box removes its focus, so later key presses reach
        // the screen again.
        if (search != null && !search.method_25405(mx, my)) search.method_25365(false);
        // The step scrollbar is tested before the recipe scrollbar, and both before the grid. The
        // first hit takes the click.
        if (button == 0 && beginStepScrollbarDrag(mx, my)) return true;
        if (button == 0 && beginScrollbarDrag(mx, my)) return true;
        int index = entryAt(mx, my);
        if (index >= 0 && index < visibleEntries.size()) {
            // Picking another recipe cancels a pending recycle prompt, so the confirmation cannot
            // apply to a different recipe than the one it named.
            if (recycleConfirmation) hideRecycleConfirmation();
            selected = visibleEntries.get(index);
            // Clears all per-selection state and asks for the limit. The preview follows only
            // after setCraftLimit reports a positive limit.
            amount.method_1852("1");
            missingResources.clear();
            previewMaterials.clear();
            previewSteps.clear();
            estimatedTicks = 0L;
            pauseReason = class_2561.method_43473();
            StorageClientNetworking.requestMachineLimit(selected.recipeId());
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While search has focus, every key except Escape is handled by the field or, for Enter,
        // removes focus. Returning true keeps the key from reaching other screen bindings, while
        // Escape still closes the screen.
        if (search != null && search.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) search.method_25365(false);
            else search.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        super.method_25394(context, mx, my, delta);
        int hovered = entryAt(mx, my);
        // Tooltip priority: recipe cell, shortage row, preview or step entry, linked gauge, energy
        // gauge, and otherwise the default slot tooltip. Only the first match is shown.
        if (hovered >= 0 && hovered < visibleEntries.size()) {
            context.method_51446(this.field_22793, visibleEntries.get(hovered).output(), mx, my);
        } else if (missingEntryAt(mx, my) != null) {
            StoredEntry entry = missingEntryAt(mx, my);
            context.method_51434(this.field_22793, List.of(entry.stack().method_7964(),
                    class_2561.method_43469("gui.ozzz_digital_storage.preview_count", entry.count())
                            .method_27692(class_124.field_1061)), mx, my);
        } else if (previewEntryAt(mx, my) != null) {
            StoredEntry entry = previewEntryAt(mx, my);
            // Entries with a count of zero or below show only the name. Others add a gray count
            // line, while shortages above use red.
            if (entry.count() <= 0) context.method_51438(this.field_22793, entry.stack().method_7964(), mx, my);
            else context.method_51434(this.field_22793, List.of(entry.stack().method_7964(),
                    class_2561.method_43469("gui.ozzz_digital_storage.preview_count", entry.count())
                            .method_27692(class_124.field_1080)), mx, my);
        } else if (isLinkedGaugeHovered(mx, my)) {
            // For gauge kind 1, 81,000 units make 1,000 in the tooltip. For example, 40,500 units
            // show as 500.
            if (this.field_2797.getLinkedGaugeKind() == 1) {
                // Fluid amounts arrive in droplets; shown in millibuckets
                long amount = this.field_2797.getLinkedGaugeAmount() * 1000L / 81_000L;
                long capacity = this.field_2797.getLinkedGaugeCapacity() * 1000L / 81_000L;
                context.method_51438(this.field_22793,
                        class_2561.method_43469("gui.ozzz_digital_storage.fluid_gauge",
                                amount, capacity), mx, my);
            } else {
                context.method_51438(this.field_22793,
                        class_2561.method_43469("gui.ozzz_digital_storage.fuel_gauge",
                                this.field_2797.getLinkedGaugeAmount(), this.field_2797.getLinkedGaugeCapacity()), mx, my);
            }
        } else if (isEnergyHovered(mx, my)) {
            // Linked multiblocks report a single signed change per tick. It is scaled by 20 and
            // split by sign into input (positive part) and use (negative part), so one of the two
            // is always zero.
            context.method_51434(this.field_22793,
                    this.field_2797.getMachine().isLinkedMultiblock()
                            ? EnergyTooltip.create(
                            this.field_2797.getEnergy(),
                            this.field_2797.getEnergyCapacity(),
                            0L,
                            Math.max(0, this.field_2797.getLinkedPowerChange() * 20),
                            Math.max(0, -this.field_2797.getLinkedPowerChange() * 20)
                    )
                            : EnergyTooltip.create(
                            this.field_2797.getEnergy(),
                            this.field_2797.getSolarGeneration(),
                            this.field_2797.getExternalEnergyInput(),
                            this.field_2797.getTotalEnergyUse()
                    ),
                    mx,
                    my
            );
        } else method_2380(context, mx, my);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Scrolling over the recipe panel moves one row per notch; a positive wheel value moves
        // toward the top. The clamp is the same one rebuildVisible uses.
        if (mx >= this.field_2776 + 146 && mx < this.field_2776 + 372 && my >= this.field_2800 + 58 && my < this.field_2800 + 232) {
            scrollRow = class_3532.method_15340(scrollRow - (int) Math.signum(v), 0, Math.max(0, (visibleEntries.size() - 1) / COLUMNS - ROWS + 1));
            return true;
        }
        // Scrolling over the lower preview area moves the step grid, limited by maxStepScrollRow.
        if (mx >= this.field_2776 + 326 && mx < this.field_2776 + 652
                && my >= this.field_2800 + 338 && my < this.field_2800 + 456) {
            stepScrollRow = class_3532.method_15340(
                    stepScrollRow - (int) Math.signum(v), 0, maxStepScrollRow());
            return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // While a drag is active, only the y coordinate drives the scroll position.
        if (button == 0 && draggingScrollbar) { updateScrollFromMouse(my); return true; }
        if (button == 0 && draggingStepScrollbar) {
            updateStepScrollFromMouse(my);
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && draggingScrollbar) { draggingScrollbar = false; return true; }
        if (button == 0 && draggingStepScrollbar) {
            draggingStepScrollbar = false;
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    /**
     * Thumb size is proportional to the visible fraction with a 12-pixel minimum. Example: 16
     * total rows give 158*8/16 = 79 pixels. maxRow is positive here because of the early return,
     * so the division is valid.
     */
    private void drawRecipeScrollbar(class_332 context) {
        int totalRows = (visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        if (totalRows <= ROWS) return;
        int thumbHeight = Math.max(12, (ROWS * CELL - 2) * ROWS / totalRows);
        int maxRow = totalRows - ROWS;
        int thumbY = this.field_2800 + 67 + (ROWS * CELL - 2 - thumbHeight) * scrollRow / maxRow;
        context.method_25294(this.field_2776 + 362, this.field_2800 + 66, this.field_2776 + 367,
                this.field_2800 + 226, 0xFF303741);
        context.method_25294(this.field_2776 + 362, thumbY, this.field_2776 + 367,
                thumbY + thumbHeight, 0xFF788697);
    }

    /**
     * The hit strip runs from 358 to 372, a few pixels wider than the drawn track at 362 to 367,
     * which makes it easier to grab.
     */
    private boolean beginScrollbarDrag(double mx, double my) {
        int totalRows = (visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        if (totalRows <= ROWS || mx < this.field_2776 + 358 || mx >= this.field_2776 + 372
                || my < this.field_2800 + 62 || my >= this.field_2800 + 230) return false;
        draggingScrollbar = true;
        updateScrollFromMouse(my);
        return true;
    }

    /**
     * Centers the thumb on the cursor, maps the result to a row and clamps it. A click above the
     * track gives a negative fraction and ends at row 0.
     */
    private void updateScrollFromMouse(double my) {
        int totalRows = (visibleEntries.size() + COLUMNS - 1) / COLUMNS;
        int maxRow = Math.max(0, totalRows - ROWS);
        int thumbHeight = Math.max(12, (ROWS * CELL - 2) * ROWS / Math.max(1, totalRows));
        double fraction = (my - (this.field_2800 + 67) - thumbHeight / 2.0)
                / (ROWS * CELL - 2 - thumbHeight);
        scrollRow = class_3532.method_15340((int) Math.round(fraction * maxRow), 0, maxRow);
    }

    /**
     * Gaps between slots return -1. Example: lx 45 gives 45%20 = 5, which is column 2; lx 38 gives
     * 38%20 = 18, which is a gap. The result can exceed the list size, so callers check the
     * bounds.
     */
    private int entryAt(double mx, double my) {
        double lx = mx - (this.field_2776 + 152), ly = my - (this.field_2800 + 66);
        if (lx < 0 || ly < 0 || lx >= COLUMNS * CELL || ly >= ROWS * CELL) return -1;
        if (lx % CELL >= 18 || ly % CELL >= 18) return -1;
        return scrollRow * COLUMNS + (int) ly / CELL * COLUMNS + (int) lx / CELL;
    }

    private boolean isEnergyHovered(double mx, double my) {
        // With gauge kind 2 no energy gauge is drawn, so there is nothing to hover.
        if (this.field_2797.getLinkedGaugeKind() == 2) return false;
        int gaugeX = this.field_2797.getLinkedGaugeKind() == 1
                ? this.field_2776 + 382
                : this.field_2776 + 396;
        return mx >= gaugeX && mx < gaugeX + 16 && my >= this.field_2800 + 72 && my < this.field_2800 + 216;
    }

    private boolean isLinkedGaugeHovered(double mx, double my) {
        int kind = this.field_2797.getLinkedGaugeKind();
        // Kind 0 has no linked gauge; -1000 only keeps the x value defined, and the kind != 0 test
        // rejects it.
        int gaugeX = kind == 1 ? this.field_2776 + 410 : kind == 2 ? this.field_2776 + 396 : -1000;
        return kind != 0 && mx >= gaugeX && mx < gaugeX + 16
                && my >= this.field_2800 + 72 && my < this.field_2800 + 216;
    }

    private void drawVerticalGauge(class_332 context, int gaugeX, int color, long amount, long capacity) {
        // Fill height is amount/capacity of 136 pixels, with negative amounts and zero capacity
        // guarded. Example: 500 of 1000 gives 68 pixels, filled up from the bottom.
        int height = class_3532.method_15340((int) (136L * Math.max(0L, amount)
                / Math.max(1L, capacity)), 0, 136);
        context.method_25294(gaugeX, this.field_2800 + 72, gaugeX + 16, this.field_2800 + 216, 0xFF4B5563);
        context.method_25294(gaugeX + 2, this.field_2800 + 74, gaugeX + 14, this.field_2800 + 214,
                0xFF0C1117);
        context.method_25294(gaugeX + 3, this.field_2800 + 213 - height, gaugeX + 13,
                this.field_2800 + 213, color);
    }

    private void drawPreviewEntries(class_332 context, List<StoredEntry> entries, int startX, int itemY, boolean arrows) {
        drawPreviewEntries(context, entries, startX, itemY, arrows, FIRST_STEP_ROW_SIZE);
    }

    /**
     * Draws up to limit entries in one row. Counts are drawn 300 units forward on a translucent
     * box so they appear above the item icons, and each push has a matching pop.
     */
    private void drawPreviewEntries(class_332 context, List<StoredEntry> entries, int startX, int itemY, boolean arrows, int limit) {
        int shown = Math.min(limit, entries.size());
        int spacing = arrows ? 21 : 20;
        for (int index = 0; index < shown; index++) {
            int itemX = startX + index * spacing;
            context.method_51427(entries.get(index).stack(), itemX, itemY);
            String count = abbreviated(entries.get(index).count());
            int countX = itemX + 17 - this.field_22793.method_1727(count);
            context.method_51448().method_22903();
            context.method_51448().method_46416(0.0F, 0.0F, 300.0F);
            context.method_25294(countX - 1, itemY + 8, itemX + 18, itemY + 18, 0xA0000000);
            context.method_25303(this.field_22793, count, countX, itemY + 9, 0xFFFFFFFF);
            context.method_51448().method_22909();
            // The arrow separator is drawn only between entries, never after the last one shown.
            if (arrows && index + 1 < entries.size()) {
                context.method_51433(this.field_22793, ">", itemX + 16, itemY + 4, 0xFF7B8795, false);
            }
        }
    }

    private void drawFittedStatus(class_332 context, class_2561 text, int textX, int textY, int maxWidth) {
        drawFittedText(context, text, textX, textY, maxWidth, 0xFFFF6B6B);
    }

    private void drawFittedText(class_332 context, class_2561 text, int textX, int textY, int maxWidth, int color) {
        int width = this.field_22793.method_27525(text);
        // Only text wider than maxWidth is shrunk, and never below 0.62. Example: 400 pixels into
        // 306 gives 0.765. The position is divided by the scale because the scaled pose would also
        // scale it.
        float scale = width <= maxWidth ? 1.0F : Math.max(0.62F, maxWidth / (float) width);
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51439(this.field_22793, text, Math.round(textX / scale),
                Math.round(textY / scale), color, false);
        context.method_51448().method_22909();
    }

    private void drawStepContinuation(class_332 context) {
        // Clamped here on every frame because previewSteps can shrink when a reply arrives, which
        // would otherwise leave the scroll row past the end.
        stepScrollRow = class_3532.method_15340(stepScrollRow, 0, maxStepScrollRow());
        int first = stepScrollRow * CONTINUATION_COLUMNS;
        int maximum = Math.min(previewSteps.size(),
                first + CONTINUATION_COLUMNS * CONTINUATION_ROWS);
        for (int index = first; index < maximum; index++) {
            int local = index - first;
            int itemX = this.field_2776 + 336
                    + (local % CONTINUATION_COLUMNS) * 21;
            int itemY = this.field_2800 + 350
                    + (local / CONTINUATION_COLUMNS) * 21;
            StoredEntry entry = previewSteps.get(index);
            context.method_51427(entry.stack(), itemX, itemY);
            // Steps with a zero count draw only the icon, matching the name-only tooltip.
            if (entry.count() > 0L) {
                String count = abbreviated(entry.count());
                int countX = itemX + 17 - this.field_22793.method_1727(count);
                context.method_51448().method_22903();
                context.method_51448().method_46416(0.0F, 0.0F, 300.0F);
                context.method_25294(countX - 1, itemY + 8, itemX + 18, itemY + 18, 0xA0000000);
                context.method_25303(this.field_22793, count, countX, itemY + 9, 0xFFFFFFFF);
                context.method_51448().method_22909();
            }
            // No arrow after the last step or after the last column of a row, because the next
            // step wraps onto the next row.
            if (index + 1 < previewSteps.size()
                    && local % CONTINUATION_COLUMNS + 1 < CONTINUATION_COLUMNS) {
                context.method_51433(this.field_22793, ">", itemX + 16, itemY + 4,
                        0xFF7B8795, false);
            }
        }
        drawStepScrollbar(context);
    }

    /**
     * Checks the material row first, then the step grid.
     */
    private StoredEntry previewEntryAt(double mouseX, double mouseY) {
        StoredEntry material = previewEntryAt(previewMaterials, mouseX, mouseY,
                this.field_2776 + 336, this.field_2800 + 304, 20);
        if (material != null) return material;
        return continuationEntryAt(mouseX, mouseY);
    }

    private StoredEntry continuationEntryAt(double mouseX, double mouseY) {
        double localX = mouseX - (this.field_2776 + 336);
        double localY = mouseY - (this.field_2800 + 350);
        if (localX < 0 || localY < 0 || localX >= CONTINUATION_COLUMNS * 21
                || localY >= CONTINUATION_ROWS * 21 || localX % 21 >= 18
                || localY % 21 >= 18) {
            return null;
        }
        // The stored scroll offset is added, so the index points into the full step list and is
        // checked against its size.
        int index = stepScrollRow * CONTINUATION_COLUMNS
                + (int) localY / 21 * CONTINUATION_COLUMNS + (int) localX / 21;
        return index < previewSteps.size() ? previewSteps.get(index) : null;
    }

    /**
     * Example: 30 steps need 3 rows, which fit in 5, so the result is 0 and there is no scrollbar.
     */
    private int maxStepScrollRow() {
        int totalRows = (previewSteps.size() + CONTINUATION_COLUMNS - 1)
                / CONTINUATION_COLUMNS;
        return Math.max(0, totalRows - CONTINUATION_ROWS);
    }

    private void drawStepScrollbar(class_332 context) {
        int totalRows = (previewSteps.size() + CONTINUATION_COLUMNS - 1)
                / CONTINUATION_COLUMNS;
        if (totalRows <= CONTINUATION_ROWS) return;
        int thumbHeight = Math.max(12,
                (CONTINUATION_ROWS * 21 - 2) * CONTINUATION_ROWS / totalRows);
        // maxStepScrollRow is positive here because totalRows exceeds CONTINUATION_ROWS.
        int thumbY = this.field_2800 + 350 + (CONTINUATION_ROWS * 21 - 2 - thumbHeight)
                * stepScrollRow / maxStepScrollRow();
        context.method_25294(this.field_2776 + 644, this.field_2800 + 350,
                this.field_2776 + 649, this.field_2800 + 453, 0xFF303741);
        context.method_25294(this.field_2776 + 644, thumbY,
                this.field_2776 + 649, thumbY + thumbHeight, 0xFF788697);
    }

    private boolean beginStepScrollbarDrag(double mx, double my) {
        // Starts a drag only when the steps overflow and the press is within the strip at the
        // right edge of the lower area.
        if (maxStepScrollRow() <= 0 || mx < this.field_2776 + 640
                || mx >= this.field_2776 + 652 || my < this.field_2800 + 346
                || my >= this.field_2800 + 456) return false;
        draggingStepScrollbar = true;
        updateStepScrollFromMouse(my);
        return true;
    }

    private void updateStepScrollFromMouse(double my) {
        int totalRows = (previewSteps.size() + CONTINUATION_COLUMNS - 1)
                / CONTINUATION_COLUMNS;
        int thumbHeight = Math.max(12,
                (CONTINUATION_ROWS * 21 - 2) * CONTINUATION_ROWS / Math.max(1, totalRows));
        // Both divisors are kept at least 1 so an empty or short list cannot divide by zero.
        double fraction = (my - (this.field_2800 + 350) - thumbHeight / 2.0)
                / Math.max(1, CONTINUATION_ROWS * 21 - 2 - thumbHeight);
        stepScrollRow = class_3532.method_15340((int) Math.round(fraction * maxStepScrollRow()),
                0, maxStepScrollRow());
    }

    private StoredEntry missingEntryAt(double mouseX, double mouseY) {
        // Shortages are only drawn and hit-tested while the selected limit is exactly zero.
        if (selected == null || selected.maxCrafts() != 0) return null;
        return previewEntryAt(missingResources, mouseX, mouseY, this.field_2776 + 502,
                this.field_2800 + 130, 20, 7);
    }

    private StoredEntry previewEntryAt(List<StoredEntry> entries, double mouseX, double mouseY, int startX, int startY, int spacing) {
        return previewEntryAt(entries, mouseX, mouseY, startX, startY, spacing,
                FIRST_STEP_ROW_SIZE);
    }

    private StoredEntry previewEntryAt(List<StoredEntry> entries, double mouseX, double mouseY, int startX, int startY, int spacing, int limit) {
        // Single-row hit test, 18 pixels tall. Example with start 336 and spacing 20: x 377 gives
        // index 2 and is a hit because 377 < 394.
        if (mouseY < startY || mouseY >= startY + 18 || mouseX < startX) return null;
        int index = (int) ((mouseX - startX) / spacing);
        if (index < 0 || index >= Math.min(limit, entries.size())) return null;
        return mouseX < startX + index * spacing + 18 ? entries.get(index) : null;
    }

    /**
     * Truncates to one decimal place rather than rounding. For example, 1999 becomes 1.9K and
     * 2,500,000 becomes 2.5M.
     */
    private static String abbreviated(long n) {
        if (n < 1000L) return Long.toString(n);
        if (n < 1_000_000L) return n / 100L / 10.0 + "K";
        return n / 100_000L / 10.0 + "M";
    }

    private static String formatDuration(long ticks) {
        // Ticks are rounded up to whole seconds at 20 per second, with a minimum of 1. Example:
        // 1201 ticks give 61 seconds, shown as "1:01"; 72,000 ticks give "1:00:00".
        long seconds = Math.max(1L, (ticks + 19L) / 20L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long remainder = seconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }
}
