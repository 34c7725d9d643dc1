/*
 * Client-side screen for a compact storage block. The main view shows stored entries as a
 * searchable, sortable, scrollable grid with click-to-withdraw, an energy bar and an access list
 * the owner can edit. Three sub-views replace it for stored fluids, recipe preferences and the
 * owner's access log. The public set* methods copy each incoming list, rebuild any filtered list
 * and clamp the matching scroll offset, while method_25426 creates the widgets of every view and
 * the open/close methods flip their field_22764 flags along with the mode booleans. The render,
 * click, key and scroll overrides check accessLogMode, then storedFluidsMode, then preferenceMode,
 * and the storage view runs only when none is set; player actions go out through
 * StorageClientNetworking and leave the local lists untouched.
 */
package ru.jalneren.compactstorage.client.screen;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.AccessLogEntry;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.RecipePreferenceOption;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.RecipePreferenceView;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity.StoredFluid;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.client.SearchMemory;
import ru.jalneren.compactstorage.client.StorageClientNetworking;
import ru.jalneren.compactstorage.screen.CompactStorageScreenHandler;

import techreborn.items.DynamicCellItem;

/**
 * Generic over CompactStorageScreenHandler. field_2797 is read throughout for the block position,
 * energy, power state, type counts and machine mask. field_2776 and field_2800 act as the left and
 * top of the panel in every absolute coordinate below.
 */
@Environment(EnvType.CLIENT)
public final class CompactStorageScreen extends class_465<CompactStorageScreenHandler> {
    /**
     * The storage grid is GRID_COLUMNS by GRID_ROWS cells of CELL pixels, a 280 by 160 area
     * starting at (152, 66) from the panel origin. entryAt, the scroll clamps and the scrollbar
     * all derive from these three values.
     */
    private static final int GRID_COLUMNS = 14;
    private static final int GRID_ROWS = 8;
    private static final int CELL = 20;
    /**
     * The recipe grid uses a 20-pixel pitch like the storage grid, so 17 columns by 14 rows cover
     * 340 by 280 pixels from (20, 64) and show at most 238 views at once.
     */
    private static final int PREFERENCE_COLUMNS = 17;
    private static final int PREFERENCE_ROWS = 14;
    /**
     * Five option boxes fit per page. Each takes 58 pixels of height, of which the drawn box and
     * its click area use the first 54.
     */
    private static final int PREFERENCE_OPTION_ROWS = 5;
    private static final int PREFERENCE_OPTION_HEIGHT = 58;
    /**
     * Access log rows are 28 pixels high, so 13 rows span 364 pixels from top + 82; the scrollbar
     * track uses 13 * 28 - 8 = 356 of them.
     */
    private static final int ACCESS_LOG_VISIBLE_ROWS = 13;
    /**
     * allEntries holds the last list passed to setEntries, and visibleEntries is its filtered,
     * sorted copy. Grid positions and click indices refer to visibleEntries, so it must be rebuilt
     * whenever allEntries, the query or sortMode changes.
     */
    private final List<StoredEntry> allEntries = new ArrayList<>();
    private final List<StoredEntry> visibleEntries = new ArrayList<>();
    private class_342 search;
    private class_4185 sortButton;
    private class_4185 workbenchTab;
    private class_4185 addPlayerButton;
    private class_4185 confirmPlayerButton;
    private class_4185 recipePreferencesButton;
    private class_4185 recipePreferencesBackButton;
    private class_4185 storedFluidsButton;
    private class_4185 storedFluidsBackButton;
    private class_4185 accessLogButton;
    private class_4185 accessLogBackButton;
    private class_4185 accessLogFilterButton;
    private class_342 accessLogSearch;
    /**
     * Kept outside the widget so the log query survives method_25426 running again, which builds a
     * new accessLogSearch seeded with this text.
     */
    private String accessLogQuery = "";
    private class_342 accessPlayer;
    private final List<String> accessNames = new ArrayList<>();
    private final List<String> onlineNames = new ArrayList<>();
    private String ownerName = "";
    /**
     * The part of a matching online name that is still untyped, or null when nothing matches; Tab
     * appends it to the field.
     */
    private String accessSuggestion;
    private boolean ownerView;
    /**
     * Set when a left press starts on the matching scrollbar and cleared on the left release, so
     * the drags in between move the scroll offset.
     */
    private boolean draggingScrollbar;
    private boolean draggingAccessLogScrollbar;
    private SortMode sortMode = SortMode.NAME;
    /**
     * Index of the first grid row shown, kept between 0 and the row count minus GRID_ROWS.
     */
    private int scrollRow;
    private StorageTabHelper.TabSet tabs;
    private final List<RecipePreferenceView> preferenceViews = new ArrayList<>();
    private final List<RecipePreferenceView> visiblePreferenceViews = new ArrayList<>();
    /**
     * Stays null until a recipe grid cell is clicked; setRecipePreferences looks it up again by
     * outputKey in each new list.
     */
    private RecipePreferenceView selectedPreference;
    private boolean preferenceMode;
    private boolean storedFluidsMode;
    private final List<StoredFluid> storedFluids = new ArrayList<>();
    /**
     * Used as the divisor for the fill bars, which is why setStoredFluids never lets it fall below
     * 1.
     */
    private long storedFluidCapacity = CompactStorageBlockEntity.PIPED_FLUID_CAPACITY;
    /**
     * Index of the first fluid row shown; the view has room for eight rows.
     */
    private int storedFluidScroll;
    private int preferenceScrollRow;
    private int preferenceOptionScroll;
    private boolean accessLogMode;
    private final List<AccessLogEntry> accessLog = new ArrayList<>();
    private int accessLogScroll;
    /**
     * Index into ACCESS_LOG_FILTERS, advanced cyclically by the filter button.
     */
    private int accessLogFilter;
    /**
     * Counts tick calls while the log is open; a new log request goes out when it reaches 40.
     */
    private int accessLogRefreshTicks;
    /**
     * The storage query saved while the recipe view borrows the search field, restored when that
     * view closes.
     */
    private String storageSearchBeforeSubmenu = "";
    /**
     * "all" passes every entry, and each other value must equal the entry's category. Every value
     * also ends the translation key of the filter button's label.
     */
    private static final String[] ACCESS_LOG_FILTERS = {"all", "items", "crafting", "automation"};

    /**
     * Fixes the panel at 660 by 460 pixels, the size every full-panel draw below uses. It also
     * moves the text that method_2388 draws at field_25269/field_25270 to (152, 258), below the
     * storage grid.
     */
    public CompactStorageScreen(CompactStorageScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 660;
        this.field_2779 = 460;
        this.field_25269 = 152;
        this.field_25270 = 258;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.field_25267 = 152;
        this.field_25268 = 10;
        // The tab column is built by StorageTabHelper with STORAGE as the current page. The
        // storage tab callback does nothing, while the workbench and machine tabs go through
        // StorageClientNetworking.
        this.tabs = StorageTabHelper.addTabs(this.field_2776, this.field_2800, this.field_2792, this.field_22793,
                this.field_2797.getMachineMask(), this.field_2797.hasWorkbench(), StorageTabHelper.Page.STORAGE, null,
                () -> {
                }, StorageClientNetworking::openWorkbench, StorageClientNetworking::openMachine,
                element -> method_37063(element));

        // In the storage view the field sits left of the sort button, which starts 10 pixels after
        // its 220-pixel width ends.
        this.search = new class_342(this.field_22793, this.field_2776 + 152, this.field_2800 + 30, 220, 20,
                class_2561.method_43471("gui.ozzz_digital_storage.search"));
        this.search.method_1880(80);
        this.search.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.search").method_27692(class_124.field_1063));
        // One field serves both views. In recipe mode a change only refilters the recipe grid; in
        // storage mode it saves the query in SearchMemory under this block position and the key
        // "storage", then refilters the item grid.
        this.search.method_1863(value -> {
            if (preferenceMode)
                rebuildPreferenceViews();
            else {
                SearchMemory.put(field_2797.getBlockPos(), "storage", value);
                rebuildVisible();
            }
        });
        // Restores the query last saved for this block position, so reopening the screen keeps its
        // filter.
        this.search.method_1852(SearchMemory.get(field_2797.getBlockPos(), "storage"));
        method_37063(search);

        // Each press moves NAME to COUNT to TYPE and back to NAME, relabels the button and
        // re-sorts visibleEntries at once.
        this.sortButton = class_4185
                .method_46430(this.sortMode.text(), button -> {
                    this.sortMode = this.sortMode.next();
                    button.method_25355(this.sortMode.text());
                    rebuildVisible();
                }).method_46434(this.field_2776 + 382, this.field_2800 + 30, 100, 20).method_46431();
        method_37063(sortButton);

        this.addPlayerButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("gui.ozzz_digital_storage.add_player"), button -> showAccessEditor())
                .method_46434(this.field_2776 + 522, this.field_2800 + 424, 120, 20).method_46431());
        // field_22763 stays false here until setAccessInfo sets it to ownerView.
        this.addPlayerButton.field_22763 = false;
        this.accessPlayer = new class_342(this.field_22793, this.field_2776 + 342, this.field_2800 + 424, 158, 20,
                class_2561.method_43473());
        this.accessPlayer.method_1880(32);
        this.accessPlayer
                .method_47404(class_2561.method_43471("gui.ozzz_digital_storage.player_name").method_27692(class_124.field_1063));
        // Every edit recomputes the completion suggestion from the typed prefix.
        this.accessPlayer.method_1863(value -> updateAccessSuggestion());
        this.accessPlayer.field_22764 = false;
        method_37063(this.accessPlayer);
        this.confirmPlayerButton = method_37063(
                class_4185.method_46430(class_2561.method_43470("OK"), button -> submitAccessPlayer())
                        .method_46434(this.field_2776 + 504, this.field_2800 + 424, 44, 20).method_46431());
        this.confirmPlayerButton.field_22764 = false;

        this.recipePreferencesButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("gui.ozzz_digital_storage.recipe_preferences"),
                        button -> openRecipePreferences())
                .method_46434(this.field_2776 + 152, this.field_2800 + 374, 166, 22).method_46431());
        // All three back buttons share the position (566, 12); each view turns on only its own.
        this.recipePreferencesBackButton = method_37063(
                class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.back"), button -> closeRecipePreferences())
                        .method_46434(this.field_2776 + 566, this.field_2800 + 12, 72, 20).method_46431());
        this.recipePreferencesBackButton.field_22764 = false;
        this.storedFluidsButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("gui.ozzz_digital_storage.stored_fluids"), button -> openStoredFluids())
                .method_46434(this.field_2776 + 152, this.field_2800 + 400, 166, 20).method_46431());
        this.storedFluidsBackButton = method_37063(
                class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.back"), button -> closeStoredFluids())
                        .method_46434(this.field_2776 + 566, this.field_2800 + 12, 72, 20).method_46431());
        this.storedFluidsBackButton.field_22764 = false;
        this.accessLogButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("gui.ozzz_digital_storage.access_log"), button -> openAccessLog())
                .method_46434(this.field_2776 + 522, this.field_2800 + 398, 120, 20).method_46431());
        // As with the add button, only setAccessInfo sets field_22763 for the owner, and
        // openAccessLog also returns early for non-owners.
        this.accessLogButton.field_22763 = false;
        this.accessLogBackButton = method_37063(
                class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.back"), button -> closeAccessLog())
                        .method_46434(this.field_2776 + 566, this.field_2800 + 12, 72, 20).method_46431());
        this.accessLogBackButton.field_22764 = false;
        this.accessLogFilterButton = method_37063(
                class_4185.method_46430(accessLogFilterText(), button -> {
                    // Cycles all, items, crafting, automation and back to all. The scroll is reset
                    // because the filtered list changes, and with it the valid scroll range.
                    accessLogFilter = (accessLogFilter + 1) % ACCESS_LOG_FILTERS.length;
                    accessLogScroll = 0;
                    button.method_25355(accessLogFilterText());
                }).method_46434(this.field_2776 + 404, this.field_2800 + 48, 164, 20).method_46431());
        this.accessLogFilterButton.field_22764 = false;
        // The log search field spans x + 22 to x + 390, leaving room for the filter button that
        // starts at x + 404.
        this.accessLogSearch = new class_342(this.field_22793, this.field_2776 + 22, this.field_2800 + 48, 368, 20,
                class_2561.method_43470("Поиск в журнале"));
        this.accessLogSearch.method_1880(128);
        this.accessLogSearch.method_47404(class_2561.method_43470("Поиск в журнале…"));
        this.accessLogSearch.method_1852(accessLogQuery);
        // Stores the text in accessLogQuery, which filteredAccessLog reads on every use, and jumps
        // back to the newest entries.
        this.accessLogSearch.method_1863(value -> {
            accessLogQuery = value;
            accessLogScroll = 0;
        });
        this.accessLogSearch.field_22764 = false;
        method_37063(this.accessLogSearch);
        // A resize runs this again while a view may be open, so that view is laid out anew.
        if (preferenceMode)
            openRecipePreferences();
        if (storedFluidsMode)
            openStoredFluids();
        if (accessLogMode)
            openAccessLog();
        // Issued after every widget exists, with the block position from field_2797.
        StorageClientNetworking.requestSync(field_2797.getBlockPos());
    }

    /**
     * Replaces the full list and re-applies the current query, sort mode and scroll clamp.
     */
    public void setEntries(List<StoredEntry> entries) {
        allEntries.clear();
        allEntries.addAll(entries);
        rebuildVisible();
    }

    /**
     * The selection is looked up again by outputKey because the new list holds new view objects.
     * If no view with that key came back, the selection becomes null and the right panel shows its
     * prompt again.
     */
    public void setRecipePreferences(List<RecipePreferenceView> views) {
        preferenceViews.clear();
        preferenceViews.addAll(views);
        if (selectedPreference != null)
            selectedPreference = preferenceViews.stream().filter(view -> view.outputKey().equals(selectedPreference.outputKey()))
                    .findFirst().orElse(null);
        rebuildPreferenceViews();
    }

    public void setStoredFluids(List<StoredFluid> fluids, long capacity) {
        storedFluids.clear();
        storedFluids.addAll(fluids);
        storedFluidCapacity = Math.max(1, capacity);
        // Clamps the first shown row so the last page fills eight rows when it can: with 10 fluids
        // the scroll stays within 0 to 2, and with 8 or fewer it is 0.
        storedFluidScroll = class_3532.method_15340(storedFluidScroll, 0, Math.max(0, storedFluids.size() - 8));
    }

    /**
     * Starts at the first fluid row and asks the server for the fluid list.
     */
    private void openStoredFluids() {
        storedFluidsMode = true;
        storedFluidScroll = 0;
        search.field_22764 = false;
        sortButton.field_22764 = false;
        addPlayerButton.field_22764 = false;
        recipePreferencesButton.field_22764 = false;
        storedFluidsButton.field_22764 = false;
        storedFluidsBackButton.field_22764 = true;
        hideAccessEditor();
        StorageClientNetworking.requestStoredFluids();
    }

    /**
     * Turns the storage widgets back on. The fluid list is kept, and the next open resets its
     * scroll.
     */
    private void closeStoredFluids() {
        storedFluidsMode = false;
        search.field_22764 = true;
        sortButton.field_22764 = true;
        addPlayerButton.field_22764 = true;
        recipePreferencesButton.field_22764 = true;
        storedFluidsButton.field_22764 = true;
        storedFluidsBackButton.field_22764 = false;
    }

    /**
     * The recipe view reuses the storage search field. The storage query is saved first, then the
     * field is cleared, moved to x + 20 and widened to 354 pixels so it sits over the recipe grid
     * panel spanning x + 14 to x + 374.
     */
    private void openRecipePreferences() {
        storageSearchBeforeSubmenu = search.method_1882();
        // Set before the text is cleared, so any listener call caused by clearing goes to
        // rebuildPreferenceViews rather than writing an empty query into SearchMemory.
        preferenceMode = true;
        // Each opening starts with no recipe selected and the grid at its first row.
        selectedPreference = null;
        preferenceScrollRow = 0;
        search.method_1852("");
        search.method_46421(field_2776 + 20);
        search.method_25358(354);
        search.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.search_recipe").method_27692(class_124.field_1063));
        sortButton.field_22764 = false;
        addPlayerButton.field_22764 = false;
        recipePreferencesButton.field_22764 = false;
        storedFluidsButton.field_22764 = false;
        recipePreferencesBackButton.field_22764 = true;
        hideAccessEditor();
        StorageClientNetworking.requestRecipePreferences();
    }

    /**
     * Reverses openRecipePreferences. preferenceMode is cleared before the saved query is put
     * back, so the listener treats that text as a storage query again; rebuildVisible then
     * refilters the grid with it explicitly.
     */
    private void closeRecipePreferences() {
        preferenceMode = false;
        selectedPreference = null;
        search.method_1852(storageSearchBeforeSubmenu);
        search.method_46421(field_2776 + 152);
        search.method_25358(220);
        search.method_47404(class_2561.method_43471("gui.ozzz_digital_storage.search").method_27692(class_124.field_1063));
        sortButton.field_22764 = true;
        addPlayerButton.field_22764 = true;
        recipePreferencesButton.field_22764 = true;
        storedFluidsButton.field_22764 = true;
        recipePreferencesBackButton.field_22764 = false;
        rebuildVisible();
    }

    /**
     * Keeps views whose display name or outputKey contains the trimmed, lower-cased query, sorts
     * them by display name ignoring case, and clamps the scroll. With 300 matches, (300 - 1) / 17
     * - 14 + 1 = 4, so rows 4 to 17 form the last page of the 18 rows needed.
     */
    private void rebuildPreferenceViews() {
        // search is null when setRecipePreferences arrives before method_25426 has built the
        // field; every view then passes.
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        visiblePreferenceViews.clear();
        preferenceViews.stream()
                .filter(view -> query.isEmpty() || view.output().method_7964().getString().toLowerCase(Locale.ROOT).contains(query)
                        || view.outputKey().toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing(view -> view.output().method_7964().getString(), String.CASE_INSENSITIVE_ORDER))
                .forEach(visiblePreferenceViews::add);
        preferenceScrollRow = class_3532.method_15340(preferenceScrollRow, 0, Math
                .max(0, (visiblePreferenceViews.size() - 1) / PREFERENCE_COLUMNS - PREFERENCE_ROWS + 1));
    }

    /**
     * May run before method_25426 has created the buttons, hence the null checks. The add and log
     * buttons get field_22763 only for the owner, and a player who is no longer the owner has the
     * name editor closed.
     */
    public void setAccessInfo(String owner, boolean isOwner, List<String> allowed, List<String> online) {
        ownerName = owner;
        ownerView = isOwner;
        accessNames.clear();
        accessNames.addAll(allowed);
        onlineNames.clear();
        onlineNames.addAll(online);
        if (addPlayerButton != null)
            addPlayerButton.field_22763 = ownerView;
        if (accessLogButton != null)
            accessLogButton.field_22763 = ownerView;
        if (!ownerView)
            hideAccessEditor();
    }

    /**
     * The size under the current filter and query is taken before the list is replaced, so the
     * difference below counts only entries that became visible.
     */
    public void setAccessLog(List<AccessLogEntry> entries) {
        int previousFilteredSize = filteredAccessLog().size();
        accessLog.clear();
        accessLog.addAll(entries);
        int filteredSize = filteredAccessLog().size();
        // New entries arrive at the end of the list. When scrolled back into older
        // history, shift the scroll by the number of new rows so the same entries stay in view.
        if (accessLogScroll > 0 && filteredSize > previousFilteredSize)
            accessLogScroll += filteredSize - previousFilteredSize;
        // Worked case: scrolled 5 rows back, a refresh that grows the filtered list from 100 to
        // 103 moves the offset to 8, inside the limit of 103 - 13 = 90. At offset 0 the view stays
        // on the newest rows.
        accessLogScroll = class_3532.method_15340(accessLogScroll, 0, Math.max(0, filteredSize - ACCESS_LOG_VISIBLE_ROWS));
    }

    private class_2561 accessLogFilterText() {
        return class_2561.method_43471("gui.ozzz_digital_storage.log_filter_" + ACCESS_LOG_FILTERS[accessLogFilter]);
    }

    /**
     * Rebuilt on every call, so render, wheel and drag code always see the current filter and
     * query. The query is matched against actor, detail, item name and item registry id joined by
     * spaces, and the result keeps the list's order, newest last.
     */
    private List<AccessLogEntry> filteredAccessLog() {
        String filter = ACCESS_LOG_FILTERS[accessLogFilter];
        String query = accessLogQuery.strip().toLowerCase(Locale.ROOT);
        return accessLog.stream()
                .filter(entry -> "all".equals(filter) || entry.category().equals(filter))
                .filter(entry -> query.isEmpty()
                        || (entry.actor() + " " + entry.detail() + " " + entry.item().method_7964().getString() + " "
                                + class_7923.field_41178.method_10221(entry.item().method_7909())).toLowerCase(Locale.ROOT)
                                        .contains(query))
                .toList();
    }

    /**
     * Non-owners return here with the log still closed. For the owner every storage widget is
     * turned off and the log starts at the newest entries with its refresh counter at zero.
     */
    private void openAccessLog() {
        if (!ownerView)
            return;
        accessLogMode = true;
        accessLogScroll = 0;
        accessLogRefreshTicks = 0;
        recipePreferencesButton.field_22764 = false;
        addPlayerButton.field_22764 = false;
        sortButton.field_22764 = false;
        search.field_22764 = false;
        storedFluidsButton.field_22764 = false;
        accessLogButton.field_22764 = false;
        accessLogFilterButton.field_22764 = true;
        accessLogBackButton.field_22764 = true;
        accessLogSearch.field_22764 = true;
        search.method_25365(false);
        hideAccessEditor();
        // hideAccessEditor shows the add button again.
        addPlayerButton.field_22764 = false;
        // While the log is open it is also refreshed periodically from the tick handler.
        StorageClientNetworking.requestAccessLog();
    }

    private void closeAccessLog() {
        accessLogMode = false;
        accessLogRefreshTicks = 0;
        storedFluidsButton.field_22764 = true;
        recipePreferencesButton.field_22764 = true;
        sortButton.field_22764 = true;
        search.field_22764 = true;
        accessLogButton.field_22764 = true;
        addPlayerButton.field_22764 = true;
        accessLogFilterButton.field_22764 = false;
        accessLogBackButton.field_22764 = false;
        accessLogSearch.field_22764 = false;
        accessLogSearch.method_25365(false);
    }

    /**
     * Ignored for non-owners; otherwise swaps the add button for the name field and its OK button.
     */
    private void showAccessEditor() {
        if (!ownerView)
            return;
        addPlayerButton.field_22764 = false;
        accessPlayer.field_22764 = true;
        confirmPlayerButton.field_22764 = true;
        method_25395(accessPlayer);
        accessPlayer.method_25365(true);
        accessPlayer.method_1872(false);
    }

    /**
     * accessPlayer is null until method_25426 has built the editor, and setAccessInfo can run
     * before that.
     */
    private void hideAccessEditor() {
        if (accessPlayer == null)
            return;
        accessPlayer.method_25365(false);
        accessPlayer.field_22764 = false;
        confirmPlayerButton.field_22764 = false;
        addPlayerButton.field_22764 = true;
    }

    /**
     * Names are trimmed and blank ones are not sent. The field is cleared and the editor closed in
     * either case, and accessNames stays as it is until setAccessInfo replaces it.
     */
    private void submitAccessPlayer() {
        String name = accessPlayer.method_1882().trim();
        if (!name.isEmpty())
            StorageClientNetworking.addAccess(name);
        accessPlayer.method_1852("");
        hideAccessEditor();
    }

    /**
     * Picks the first online name that is neither the owner nor already on the access list and
     * that starts with the typed text, comparing without case throughout. The suggestion is the
     * untyped remainder: typing "sa" with "Sam" online gives "m", so Tab produces "sam". An empty
     * field suggests the whole first eligible name, and an exact match gives null.
     */
    private void updateAccessSuggestion() {
        String typed = accessPlayer.method_1882();
        String match = onlineNames.stream().filter(name -> !name.equalsIgnoreCase(ownerName))
                .filter(name -> accessNames.stream().noneMatch(existing -> existing.equalsIgnoreCase(name)))
                .filter(name -> name.regionMatches(true, 0, typed, 0, typed.length())).findFirst().orElse(null);
        accessSuggestion = match == null || match.length() == typed.length() ? null : match.substring(typed.length());
        accessPlayer.method_1887(accessSuggestion);
    }

    /**
     * On each tick call the tabs get the handler's active process code and
     * field_1687.method_8510(), or 0 while field_1687 is null. While the log is open, every 40th
     * call requests it again.
     */
    @Override
    public void method_37432() {
        super.method_37432();
        if (tabs != null && field_22787 != null)
            tabs.update(field_2797.getActiveProcessCode(), field_22787.field_1687 == null ? 0 : field_22787.field_1687.method_8510());
        if (workbenchTab != null)
            workbenchTab.field_22763 = field_2797.hasWorkbench();
        if (accessLogMode && ++accessLogRefreshTicks >= 40) {
            accessLogRefreshTicks = 0;
            StorageClientNetworking.requestAccessLog();
        }
    }

    /**
     * Keeps entries whose lower-cased display name or registry id contains the trimmed,
     * lower-cased query, sorts them with the current mode, then clamps scrollRow. For 120 matches,
     * (120 - 1) / 14 - 8 + 1 = 1, one row of scroll across 9 rows. For an empty list, -1 / 14
     * truncates to 0 and Math.max turns -7 into 0.
     */
    private void rebuildVisible() {
        String query = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        visibleEntries.clear();
        for (StoredEntry entry : allEntries) {
            String name = entry.stack().method_7964().getString().toLowerCase(Locale.ROOT);
            String id = class_7923.field_41178.method_10221(entry.stack().method_7909()).toString().toLowerCase(Locale.ROOT);
            if (query.isEmpty() || name.contains(query) || id.contains(query))
                visibleEntries.add(entry);
        }
        visibleEntries.sort(sortMode.comparator());
        int maxRow = Math.max(0, (visibleEntries.size() - 1) / GRID_COLUMNS - GRID_ROWS + 1);
        scrollRow = class_3532.method_15340(scrollRow, 0, maxRow);
    }

    /**
     * Draws the storage view's panels, slot frames, storage grid, the stored items with
     * abbreviated counts, the energy bar and, when needed, the grid scrollbar. Every position here
     * adds field_2776 and field_2800 itself.
     */
    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        int left = field_2776, top = field_2800;
        context.method_25294(left, top, left + field_2792, top + field_2779, 0xFF20242B);
        context.method_25294(left + 4, top + 4, left + 142, top + 456, 0xFF15191F);
        context.method_25294(left + 146, top + 58, left + 446, top + 238, 0xFF15191F);
        context.method_25294(left + 452, top + 58, left + 510, top + 238, 0xFF15191F);
        context.method_25294(left + 516, top + 58, left + 652, top + 150, 0xFF171B21);
        context.method_25294(left + 516, top + 156, left + 652, top + 246, 0xFF171B21);
        context.method_25294(left + 146, top + 272, left + 318, top + 366, 0xFF15191F);
        context.method_25294(left + 326, top + 254, left + 652, top + 452, 0xFF171B21);
        // Two frame groups on the right side, 20 pixels apart: ten frames in two rows of five,
        // then nine in a 3 by 3 block.
        for (int i = 0; i < 10; i++)
            drawSlotFrame(context, left + 526 + (i % 5) * 20, top + 82 + (i / 5) * 20, 0xFF59616D);
        for (int i = 0; i < 9; i++)
            drawSlotFrame(context, left + 526 + (i % 3) * 20, top + 180 + (i / 3) * 20, 0xFF39778A);
        for (int row = 0; row < GRID_ROWS; row++)
            for (int column = 0; column < GRID_COLUMNS; column++) {
                int cellX = left + 152 + column * CELL, cellY = top + 66 + row * CELL;
                context.method_25294(cellX - 1, cellY - 1, cellX + 18, cellY + 18, 0xFF343B45);
                context.method_25294(cellX, cellY, cellX + 17, cellY + 17, 0xFF111419);
            }
        // Three rows of nine plus a separate row of nine at top + 338, at an 18-pixel pitch rather
        // than the grid's 20.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                drawSlotFrame(context, left + 152 + column * 18, top + 280 + row * 18, 0xFF424A55);
        for (int column = 0; column < 9; column++)
            drawSlotFrame(context, left + 152 + column * 18, top + 338, 0xFF424A55);

        // Only the GRID_COLUMNS * GRID_ROWS = 112 entries from the first shown row on are drawn;
        // with scrollRow 2 that is indexes 28 to 139.
        int first = scrollRow * GRID_COLUMNS;
        int end = Math.min(visibleEntries.size(), first + GRID_COLUMNS * GRID_ROWS);
        for (int index = first; index < end; index++) {
            int local = index - first, itemX = left + 152 + (local % GRID_COLUMNS) * CELL,
                    itemY = top + 66 + (local / GRID_COLUMNS) * CELL;
            StoredEntry entry = visibleEntries.get(index);
            context.method_51427(entry.stack(), itemX, itemY);
            String amount = abbreviated(entry.count());
            int width = field_22793.method_1727(amount);
            // The count is shrunk only when wider than 17 pixels, so a 34-pixel string gets scale
            // 0.5. The pose is moved to the cell's right edge at itemX + 17 and depth 300, so
            // drawing from x = -width right-aligns the text there.
            float scale = Math.min(1F, 17F / Math.max(1, width));
            context.method_51448().method_22903();
            context.method_44379(itemX, itemY, itemX + 18, itemY + 18);
            context.method_51448().method_46416(itemX + 17, itemY + 9, 300);
            context.method_51448().method_22905(scale, scale, 1F);
            context.method_25294(-width - 1, -1, 1, 10, 0xA0000000);
            context.method_25303(field_22793, amount, -width, 0, 0xFFFFFFFF);
            context.method_51448().method_22909();
            context.method_44380();
        }

        // The fill height is a share of 136 pixels, computed with a long multiplication and
        // clamped to 0..136. At half of ENERGY_CAPACITY it is 68, drawn upward from top + 213.
        int energyHeight = class_3532.method_15340((int) (136L * field_2797.getEnergy()
                / CompactStorageBlockEntity.ENERGY_CAPACITY), 0, 136);
        context.method_25294(left + 470, top + 72, left + 494, top + 216, 0xFF4B5563);
        context.method_25294(left + 472, top + 74, left + 492, top + 214, 0xFF0C1117);
        context.method_25294(left + 473, top + 213 - energyHeight, left + 491, top + 213, 0xFF35B6E8);
        // Five marks 34 pixels apart divide the 136-pixel bar into quarters.
        for (int tick = 0; tick <= 4; tick++)
            context.method_25294(left + 471, top + 74 + tick * 34, left + 477, top + 75 + tick * 34, 0xFF7B8795);

        // Rows are rounded up, and the scrollbar appears only past eight rows, which also keeps
        // maxRow at least 1 for the division. For 9 rows the thumb is max(12, 158 * 8 / 9) = 140
        // pixels, and at scrollRow 1 it sits 18 pixels lower, at top + 85.
        int totalRows = (visibleEntries.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        if (totalRows > GRID_ROWS) {
            int trackHeight = 158;
            int thumbHeight = Math.max(12, trackHeight * GRID_ROWS / totalRows);
            int maxRow = totalRows - GRID_ROWS;
            int thumbY = top + 67 + ((trackHeight - thumbHeight) * scrollRow) / maxRow;
            context.method_25294(left + 436, top + 66, left + 441, top + 226, 0xFF303741);
            context.method_25294(left + 436, thumbY, left + 441, thumbY + thumbHeight, 0xFF788697);
        }
    }

    /**
     * A 19 by 19 border around a 17 by 17 inner square, the same shape as the storage grid cells.
     */
    private static void drawSlotFrame(class_332 context, int x, int y, int color) {
        context.method_25294(x - 1, y - 1, x + 18, y + 18, color);
        context.method_25294(x, y, x + 17, y + 17, 0xFF111419);
    }

    /**
     * Unlike the grid counts, nothing is drawn for a count of 1 or less, and the scale is capped
     * at 0.8 and fitted to 15 pixels.
     */
    private void drawLongItemCount(class_332 context, long count, int itemX, int itemY) {
        if (count <= 1L)
            return;
        String amount = abbreviated(count);
        int width = field_22793.method_1727(amount);
        float scale = Math.min(0.8F, 15F / Math.max(1, width));
        context.method_51448().method_22903();
        context.method_51448().method_46416(itemX + 17, itemY + 9, 300);
        context.method_51448().method_22905(scale, scale, 1F);
        context.method_25294(-width - 1, -1, 1, 10, 0xA0000000);
        context.method_25303(field_22793, amount, -width, 0, 0xFFFFFFFF);
        context.method_51448().method_22909();
    }

    /**
     * Positions here are relative to the panel's top-left, unlike method_2389, which adds
     * field_2776 and field_2800 itself.
     */
    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0xFFE9EEF5, false);
        context.method_27534(field_22793, class_2561.method_43470("Разделы"), 75, 14, 0xFF9FD8EA);
        context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.sort_label"), 382, 18, 0xFF8E98A5,
                false);
        drawCenteredScaledLabel(context, class_2561.method_43471("gui.ozzz_digital_storage.upgrade_modules_label"), 516, 652,
                64);
        drawCenteredScaledLabel(context, class_2561.method_43471("gui.ozzz_digital_storage.multiblock_links_label"), 516, 652,
                162);
        class_2561 status = field_2797.isPowered()
                ? class_2561.method_43471("gui.ozzz_digital_storage.power_on").method_27692(class_124.field_1060)
                : class_2561.method_43471("gui.ozzz_digital_storage.power_off").method_27692(class_124.field_1061);
        context.method_27534(field_22793, status, 481, 230, 0xFFFFFFFF);
        context.method_51439(field_22793,
                class_2561.method_43469("gui.ozzz_digital_storage.types", field_2797.getUsedTypes(), field_2797.getMaxTypes()), 152,
                242, 0xFFB8C1CC, false);
        // The stored energy uses the same K/M/B/T abbreviation as the grid counts.
        context.method_51433(field_22793, CompactStorageScreen.abbreviated(field_2797.getEnergy()) + " E", 460, 218,
                0xFFB8C1CC, false);
        context.method_51439(field_22793, field_29347, field_25269, field_25270, 0xFFB8C1CC,
                false);
        drawScaledText(context, class_2561.method_43471("gui.ozzz_digital_storage.access_title"), 340, 264, 0.9F, 0xFF9FD8EA);
        drawScaledText(context, class_2561.method_43469("gui.ozzz_digital_storage.owner", ownerName), 340, 278, 0.82F,
                0xFFB8C1CC);
        // The access list is hidden while the player name editor is open.
        if (accessPlayer == null || !accessPlayer.field_22764) {
            // At most five names are listed, 18 pixels apart from y 298; the click handler in
            // method_25402 uses the same five rows to pick a name to remove.
            int shown = Math.min(5, accessNames.size());
            for (int index = 0; index < shown; index++) {
                String name = accessNames.get(index);
                drawScaledText(context, class_2561.method_43470(name), 342, 298 + index * 18, 0.86F,
                        ownerView ? 0xFF9FD8EA : 0xFFB8C1CC);
                // The × marker appears only for the owner, the only player whose clicks on these
                // rows send a removal.
                if (ownerView)
                    drawScaledText(context, class_2561.method_43470("×"), 630, 298 + index * 18, 0.86F, 0xFFFF7777);
            }
        }
    }

    /**
     * Shrinks a label to the width between left and right minus 6, never above 0.82. Positions are
     * scaled too, so the center is divided by the scale before half the text width is subtracted.
     * For a 200-pixel label between 516 and 652 the scale is 130 / 200 = 0.65 and the scaled x is
     * 584 / 0.65 - 100, about 798.
     */
    private void drawCenteredScaledLabel(class_332 context, class_2561 text, int left, int right, int y) {
        float available = right - left - 6F;
        float scale = Math.min(0.82F, available / Math.max(1, field_22793.method_27525(text)));
        float center = (left + right) / 2F;
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1F);
        float scaledX = center / scale - field_22793.method_27525(text) / 2F;
        context.method_51439(field_22793, text, (int) scaledX, (int) (y / scale), 0xFF9FD8EA, false);
        context.method_51448().method_22909();
    }

    /**
     * Positions are divided by the scale so the text lands at (x, y) once the scale applies; x 340
     * at scale 0.9 becomes 378 in scaled space.
     */
    private void drawScaledText(class_332 context, class_2561 text, int x, int y, float scale, int color) {
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1F);
        context.method_51439(field_22793, text, Math.round(x / scale), Math.round(y / scale), color, false);
        context.method_51448().method_22909();
    }

    /**
     * Each sub-view draws its whole screen and returns before super.method_25394 runs, so none of
     * the storage view is drawn under it. The sub-view's own widgets must therefore be drawn
     * explicitly. In the storage view the tooltip goes to a hovered grid entry first, then the
     * energy bar, then method_2380.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (accessLogMode) {
            context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF20242B);
            context.method_25294(field_2776 + 18, field_2800 + 76, field_2776 + field_2792 - 18, field_2800 + field_2779 - 18,
                    0xFF15191F);
            context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.access_log_title"), field_2776 + 22,
                    field_2800 + 24, 0xFFE9EEF5, false);
            // Newest entries are at the end of the list and are drawn on the top row.
            List<AccessLogEntry> filtered = filteredAccessLog();
            // Offsets count back from the newest entry. With 50 entries at scroll 0, the rows show
            // indexes 49 down to 37; at scroll 5, start is 50 - 13 - 5 = 32 and end is 45, so they
            // show 44 down to 32.
            int start = Math.max(0, filtered.size() - ACCESS_LOG_VISIBLE_ROWS - accessLogScroll);
            int end = Math.min(filtered.size(), start + ACCESS_LOG_VISIBLE_ROWS);
            int row = 0;
            for (int index = end - 1; index >= start; index--, row++) {
                AccessLogEntry entry = filtered.get(index);
                // Only hours and minutes are shown, converted in the system's default time zone,
                // so entries from different days carry no date.
                String time = Instant.ofEpochMilli(entry.time()).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("HH:mm"));
                // Rows start at top + 82, the same y as the scrollbar track.
                int itemY = field_2800 + 82 + row * 28;
                context.method_51427(entry.item(), field_2776 + 26, itemY);
                drawLongItemCount(context, entry.count(), field_2776 + 26, itemY);
                String line = time + "  [" + entry.actor() + "]  " + entry.detail() + ": "
                        + entry.item().method_7964().getString();
                // Crafting entries show up to ten material stacks to the right, so their label is narrower.
                int textWidth = "crafting".equals(entry.category()) ? 330 : field_2792 - 82;
                context.method_51433(field_22793, field_22793.method_27523(line, textWidth), field_2776 + 48, itemY + 4,
                        0xFFCDD5DF, false);
                // Material icons start at x + 444 after the label and sit 20 pixels apart. At most
                // ten are drawn, and a "+N" count follows for the rest, such as "+3" for 13
                // materials.
                if ("crafting".equals(entry.category()) && !entry.materials().isEmpty()) {
                    int materialX = field_2776 + 402;
                    context.method_51433(field_22793, "Нужно:", materialX, itemY - 2, 0xFF9FD8EA, false);
                    materialX += 42;
                    int shown = Math.min(10, entry.materials().size());
                    for (int materialIndex = 0; materialIndex < shown; materialIndex++) {
                        StoredEntry material = entry.materials().get(materialIndex);
                        int iconX = materialX + materialIndex * 20;
                        context.method_51427(material.stack(), iconX, itemY);
                        drawLongItemCount(context, material.count(), iconX, itemY);
                    }
                    if (entry.materials().size() > shown)
                        context.method_51433(field_22793, "+" + (entry.materials().size() - shown),
                                materialX + shown * 20, itemY + 4, 0xFF9FD8EA, false);
                }
            }
            // Given the filtered size, so the scrollbar follows the filter and query rather than
            // the whole log.
            drawAccessLogScrollbar(context, filtered.size());
            accessLogBackButton.method_25394(context, mouseX, mouseY, delta);
            accessLogFilterButton.method_25394(context, mouseX, mouseY, delta);
            accessLogSearch.method_25394(context, mouseX, mouseY, delta);
            return;
        }
        if (storedFluidsMode) {
            drawStoredFluidsBackground(context);
            context.method_51448().method_22903();
            // The foreground is drawn with the pose shifted to the panel origin, so
            // drawStoredFluidsForeground uses panel-relative positions while the background and
            // the hit tests use absolute ones.
            context.method_51448().method_46416(field_2776, field_2800, 0F);
            drawStoredFluidsForeground(context, mouseX, mouseY);
            context.method_51448().method_22909();
            storedFluidsBackButton.method_25394(context, mouseX, mouseY, delta);
            context.method_51452();
            // Only the icon column, x + 34 to x + 54, yields a cell stack for the tooltip.
            class_1799 hovered = storedFluidStackAt(mouseX, mouseY);
            if (!hovered.method_7960())
                context.method_51434(field_22793, method_25408(field_22787, hovered), mouseX, mouseY);
            return;
        }
        if (preferenceMode) {
            drawPreferenceBackground(context);
            context.method_51448().method_22903();
            context.method_51448().method_46416(field_2776, field_2800, 0F);
            drawPreferenceForeground(context);
            context.method_51448().method_22909();
            search.method_25394(context, mouseX, mouseY, delta);
            recipePreferencesBackButton.method_25394(context, mouseX, mouseY, delta);
            // GUI item icons and their decorations are batched separately. Flush
            // them before drawing the tooltip so its text cannot be hidden behind
            // the hovered recipe item.
            context.method_51452();
            // A recipe grid cell takes priority; the stacks in the selected option rows are
            // checked only when no cell is hovered.
            RecipePreferenceView hoveredPreference = preferenceEntryAt(mouseX, mouseY);
            if (hoveredPreference != null)
                drawPreferenceItemTooltip(context, hoveredPreference.output(), mouseX, mouseY);
            else {
                class_1799 hoveredRecipeStack = preferenceRecipeStackAt(mouseX, mouseY);
                if (!hoveredRecipeStack.method_7960())
                    drawPreferenceItemTooltip(context, hoveredRecipeStack, mouseX, mouseY);
            }
            return;
        }
        super.method_25394(context, mouseX, mouseY, delta);
        int hovered = entryAt(mouseX, mouseY);
        if (hovered >= 0 && hovered < visibleEntries.size()) {
            StoredEntry entry = visibleEntries.get(hovered);
            // Copy the item tooltip before appending the storage lines.
            List<class_2561> tooltip = new ArrayList<>(method_25408(field_22787, entry.stack()));
            // The grid shows an abbreviated count, so the exact number gets its own tooltip line,
            // followed by a withdraw hint whose key depends on the power state.
            tooltip.add(class_2561.method_43469("gui.ozzz_digital_storage.exact_count", entry.count())
                    .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43471(field_2797.isPowered()
                    ? "gui.ozzz_digital_storage.withdraw_hint" : "gui.ozzz_digital_storage.withdraw_hint_offline")
                    .method_27692(class_124.field_1063));
            context.method_51434(field_22793, tooltip, mouseX, mouseY);
        } else if (isEnergyHovered(mouseX, mouseY))
            context.method_51434(field_22793,
                    EnergyTooltip.create(field_2797.getEnergy(), field_2797.getSolarGeneration(),
                            field_2797.getExternalEnergyInput(), field_2797.getTotalEnergyUse()),
                    mouseX, mouseY);
        else
            method_2380(context, mouseX, mouseY);
    }

    /**
     * In the storage view the order matters: the scrollbar is tried first, then the owner's access
     * rows, then the grid. Only a click none of them handles reaches super.method_25402.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (accessLogMode) {
            // In log mode every click is consumed. A click the log search field accepts goes to
            // method_25395 with that field; any other click first calls
            // accessLogSearch.method_25365(false), then tries the back and filter buttons and the
            // scrollbar.
            if (accessLogSearch.method_25402(mouseX, mouseY, button)) {
                method_25395(accessLogSearch);
                return true;
            }
            accessLogSearch.method_25365(false);
            if (accessLogBackButton.method_25402(mouseX, mouseY, button)
                    || accessLogFilterButton.method_25402(mouseX, mouseY, button))
                return true;
            if (button == 0 && beginAccessLogScrollbarDrag(mouseX, mouseY))
                return true;
            return true;
        }
        if (storedFluidsMode)
            return storedFluidsMouseClicked(mouseX, mouseY, button);
        if (preferenceMode)
            return preferenceMouseClicked(mouseX, mouseY, button);
        // Only the storage view reaches this point, so the sub-views' own click handlers decide
        // their search field state themselves.
        if (search != null && !search.method_25405(mouseX, mouseY))
            search.method_25365(false);
        if (button == 0 && beginScrollbarDrag(mouseX, mouseY))
            return true;
        // Active only for the owner while the name editor is closed. The cast applies to the
        // difference before the division, and integer division truncates toward zero, so clicks at
        // top + 294 to top + 297 also give index 0. A click anywhere across the row's width, not
        // just on the ×, removes that name.
        if (button == 0 && ownerView && (accessPlayer == null || !accessPlayer.field_22764) && mouseX >= field_2776 + 326
                && mouseX < field_2776 + 652 && mouseY >= field_2800 + 294 && mouseY < field_2800 + 414) {
            int accessIndex = (int) (mouseY - (field_2800 + 298)) / 18;
            if (accessIndex >= 0 && accessIndex < Math.min(5, accessNames.size())) {
                StorageClientNetworking.removeAccess(accessNames.get(accessIndex));
                return true;
            }
        }
        int index = entryAt(mouseX, mouseY);
        if (index >= 0 && index < visibleEntries.size() && (button == 0 || button == 1)) {
            StoredEntry entry = visibleEntries.get(index);
            // A right click asks for one item, and a left click asks for the amount method_7914()
            // gives for the entry's stack. The grid itself only changes when setEntries delivers
            // new contents.
            int amount = button == 1 ? 1 : entry.stack().method_7914();
            StorageClientNetworking.withdraw(field_2797.getBlockPos(), entry.stack(), amount);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Checks run in priority order. Escape closes whichever sub-view is open before the editor or
     * search fields see it, and a focused log search field takes every other key. In the recipe
     * view, any key the search field does not take is consumed rather than passed to super.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (accessLogMode && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeAccessLog();
            return true;
        }
        if (accessLogMode && accessLogSearch.method_25370()) {
            accessLogSearch.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        if (storedFluidsMode && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeStoredFluids();
            return true;
        }
        if (preferenceMode && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeRecipePreferences();
            return true;
        }
        // While the name editor is open and has focus it handles Enter, Tab and Escape itself and
        // passes other keys to the field, so Escape closes only the editor.
        if (accessPlayer != null && accessPlayer.field_22764 && accessPlayer.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitAccessPlayer();
                return true;
            }
            // Tab does nothing when accessSuggestion is null, which covers both no match and an
            // already complete name.
            if (keyCode == GLFW.GLFW_KEY_TAB && accessSuggestion != null) {
                accessPlayer.method_1852(accessPlayer.method_1882() + accessSuggestion);
                accessPlayer.method_1872(false);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                hideAccessEditor();
                return true;
            }
            return accessPlayer.method_25404(keyCode, scanCode, modifiers);
        }
        // Escape is left out so it falls through to super even while the search field has focus.
        // Enter is consumed after search.method_25365(false), and every other key goes to the
        // field so it is not also treated as a screen key.
        if (search != null && search.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                search.method_25365(false);
                return true;
            }
            search.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        if (preferenceMode)
            return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Each wheel event moves one row whatever its size, because only the sign of verticalAmount is
     * used; a positive amount lowers the offset. In the log, lowering the offset moves toward the
     * newest entries, since offset 0 shows them.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (accessLogMode) {
            accessLogScroll = class_3532.method_15340(accessLogScroll - (int) Math.signum(verticalAmount), 0, Math.max(0,
                    filteredAccessLog().size() - ACCESS_LOG_VISIBLE_ROWS));
            return true;
        }
        if (storedFluidsMode) {
            storedFluidScroll = class_3532.method_15340(storedFluidScroll - (int) Math.signum(verticalAmount), 0,
                    Math.max(0, storedFluids.size() - 8));
            return true;
        }
        if (preferenceMode) {
            // In the recipe view the pointer's side decides. From x + 382 rightward, with a
            // selection, the option list scrolls; otherwise the recipe grid does, with the same
            // limit as rebuildPreferenceViews.
            if (mouseX >= field_2776 + 382 && selectedPreference != null)
                preferenceOptionScroll = class_3532.method_15340(preferenceOptionScroll - (int) Math.signum(verticalAmount),
                        0, Math.max(0, selectedPreference.options().size() - PREFERENCE_OPTION_ROWS));
            else
                preferenceScrollRow = class_3532.method_15340(preferenceScrollRow - (int) Math.signum(verticalAmount), 0,
                        Math.max(0, (visiblePreferenceViews.size() - 1) / PREFERENCE_COLUMNS - PREFERENCE_ROWS + 1));
            return true;
        }
        // The grid scrolls only while the pointer is over its panel, x + 146 to x + 446 and y + 58
        // to y + 238.
        if (mouseX >= field_2776 + 146 && mouseX < field_2776 + 446 && mouseY >= field_2800 + 58 && mouseY < field_2800 + 238) {
            int maxRow = Math.max(0, (visibleEntries.size() - 1) / GRID_COLUMNS - GRID_ROWS + 1);
            scrollRow = class_3532.method_15340(scrollRow - (int) Math.signum(verticalAmount), 0, maxRow);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (accessLogMode && button == 0 && draggingAccessLogScrollbar) {
            updateAccessLogScrollFromMouse(mouseY);
            return true;
        }
        // Drags in the recipe view are consumed without effect.
        if (preferenceMode)
            return true;
        if (button == 0 && draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The log drag flag is cleared outside any mode test, so a release still clears it after
        // the log has closed.
        if (button == 0 && draggingAccessLogScrollbar) {
            draggingAccessLogScrollbar = false;
            return true;
        }
        if (preferenceMode)
            return true;
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * The hit area, x + 432 to x + 446 and y + 62 to y + 230, is wider and taller than the drawn
     * track. A press there jumps the scroll at once, and later drags follow through
     * updateScrollFromMouse.
     */
    private boolean beginScrollbarDrag(double mouseX, double mouseY) {
        int totalRows = (visibleEntries.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        if (totalRows <= GRID_ROWS || mouseX < field_2776 + 432 || mouseX >= field_2776 + 446 || mouseY < field_2800 + 62
                || mouseY >= field_2800 + 230)
            return false;
        draggingScrollbar = true;
        updateScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Track height is 13 * 28 - 8 = 356 pixels, with a 20-pixel minimum thumb. For 130 entries the
     * thumb is 356 * 13 / 130 = 35 pixels and the range is 117. Offset 0, the newest entries, puts
     * the thumb at the top, matching their place on the top row.
     */
    private void drawAccessLogScrollbar(class_332 context, int totalEntries) {
        if (totalEntries <= ACCESS_LOG_VISIBLE_ROWS)
            return;
        int trackX = field_2776 + field_2792 - 30, trackY = field_2800 + 82, trackHeight = ACCESS_LOG_VISIBLE_ROWS * 28 - 8;
        int thumbHeight = Math.max(20, trackHeight * ACCESS_LOG_VISIBLE_ROWS / totalEntries);
        int maxScroll = totalEntries - ACCESS_LOG_VISIBLE_ROWS;
        int thumbY = trackY + ((trackHeight - thumbHeight) * accessLogScroll) / Math.max(1, maxScroll);
        context.method_25294(trackX, trackY, trackX + 6, trackY + trackHeight, 0xFF303741);
        context.method_25294(trackX, thumbY, trackX + 6, thumbY + thumbHeight, 0xFF8795A7);
    }

    /**
     * The hit area spans 18 pixels from x + width - 36 and y + 76 to y + 444, around the drawn
     * track. A press there sets the scroll at once and starts the drag.
     */
    private boolean beginAccessLogScrollbarDrag(double mouseX, double mouseY) {
        int totalEntries = filteredAccessLog().size();
        if (totalEntries <= ACCESS_LOG_VISIBLE_ROWS || mouseX < field_2776 + field_2792 - 36
                || mouseX >= field_2776 + field_2792 - 18 || mouseY < field_2800 + 76 || mouseY >= field_2800 + 444)
            return false;
        draggingAccessLogScrollbar = true;
        updateAccessLogScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Maps the pointer to the thumb's center. The offset below y + 82 plus half a thumb is divided
     * by the free track length (track minus thumb), then multiplied by the scroll range, rounded
     * and clamped. The Math.max guards keep the divisions defined for an empty or short log.
     */
    private void updateAccessLogScrollFromMouse(double mouseY) {
        int totalEntries = filteredAccessLog().size();
        int maxScroll = Math.max(0, totalEntries - ACCESS_LOG_VISIBLE_ROWS);
        int trackHeight = ACCESS_LOG_VISIBLE_ROWS * 28 - 8;
        int thumbHeight = Math.max(20, trackHeight * ACCESS_LOG_VISIBLE_ROWS / Math.max(1, totalEntries));
        double fraction = (mouseY - (field_2800 + 82) - thumbHeight / 2D) / Math.max(1, trackHeight - thumbHeight);
        accessLogScroll = class_3532.method_15340((int) Math.round(fraction * maxScroll), 0, maxScroll);
    }

    /**
     * Same mapping for the grid. For 9 rows the thumb is 140 pixels with 18 pixels free, so a
     * pointer at top + 146 gives (146 - 67 - 70) / 18 = 0.5, which Math.round turns into row 1.
     */
    private void updateScrollFromMouse(double mouseY) {
        int totalRows = (visibleEntries.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        int maxRow = Math.max(0, totalRows - GRID_ROWS);
        int trackHeight = 158;
        int thumbHeight = Math.max(12, trackHeight * GRID_ROWS / Math.max(1, totalRows));
        double fraction = (mouseY - (field_2800 + 67) - thumbHeight / 2D) / (trackHeight - thumbHeight);
        scrollRow = class_3532.method_15340((int) Math.round(fraction * maxRow), 0, maxRow);
    }

    /**
     * Returns a position in visibleEntries that counts the rows scrolled past, or -1 outside the
     * grid or in the 2-pixel gap after each 18-pixel cell. It can point past the end of the list
     * on a partly filled last page, so callers check it against visibleEntries.size(). Local (45,
     * 25) is column 2, row 1, giving scrollRow * 14 + 16.
     */
    private int entryAt(double mouseX, double mouseY) {
        double localX = mouseX - (field_2776 + 152), localY = mouseY - (field_2800 + 66);
        if (localX < 0 || localY < 0 || localX >= GRID_COLUMNS * CELL || localY >= GRID_ROWS * CELL)
            return -1;
        int column = (int) localX / CELL, row = (int) localY / CELL;
        if (localX % CELL >= 18 || localY % CELL >= 18)
            return -1;
        return scrollRow * GRID_COLUMNS + row * GRID_COLUMNS + column;
    }

    /**
     * The same rectangle as the outer frame of the energy bar drawn in method_2389.
     */
    private boolean isEnergyHovered(double mouseX, double mouseY) {
        return mouseX >= field_2776 + 470 && mouseX < field_2776 + 494 && mouseY >= field_2800 + 72 && mouseY < field_2800 + 216;
    }

    /**
     * Row backgrounds sit at absolute positions 44 pixels apart from y + 64, for the same eight
     * rows the foreground fills.
     */
    private void drawStoredFluidsBackground(class_332 context) {
        context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF15191F);
        context.method_25294(field_2776 + 18, field_2800 + 54, field_2776 + 640, field_2800 + 430, 0xFF101419);
        // Row backgrounds are drawn here, before the foreground icons and text.
        int end = Math.min(storedFluids.size(), storedFluidScroll + 8);
        for (int index = storedFluidScroll; index < end; index++) {
            int rowY = field_2800 + 64 + (index - storedFluidScroll) * 44;
            context.method_25294(field_2776 + 28, rowY, field_2776 + 630, rowY + 38, 0xFF20262E);
        }
    }

    /**
     * Runs under a pose shifted to the panel origin, so all positions are panel-relative. Each row
     * shows a cell from DynamicCellItem.getCellWithFluid(fluid, 1), its name, a fill bar with the
     * amount against storedFluidCapacity, and a fill button.
     */
    private void drawStoredFluidsForeground(class_332 context, int mouseX, int mouseY) {
        context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.stored_fluids_title"), 24, 16,
                0xFFE9EEF5, false);
        context.method_51439(field_22793,
                class_2561.method_43469("gui.ozzz_digital_storage.fluid_buffer_per_type", formatFluid(storedFluidCapacity)), 24,
                36, 0xFF8FD5E8, false);
        if (storedFluids.isEmpty()) {
            context.method_27534(field_22793,
                    class_2561.method_43471("gui.ozzz_digital_storage.no_stored_fluids"), field_2792 / 2, 220,
                    0xFF7F8A98);
            return;
        }
        int end = Math.min(storedFluids.size(), storedFluidScroll + 8);
        for (int index = storedFluidScroll; index < end; index++) {
            StoredFluid stored = storedFluids.get(index);
            int rowY = 64 + (index - storedFluidScroll) * 44;
            class_1799 cell = DynamicCellItem.getCellWithFluid(stored.variant().getFluid(), 1);
            context.method_51427(cell, 36, rowY + 10);
            drawPreferenceFittedText(context, cell.method_7964(), 60, rowY + 5, 290, 0xFFE9EEF5);
            int barX = 60, barY = rowY + 23, barWidth = 310;
            context.method_25294(barX, barY, barX + barWidth, barY + 8, 0xFF080A0D);
            // The amount is scaled to 310 pixels and capped there. With a capacity of 810,000, an
            // amount of 405,000 gives 155, so the fill runs to x 60 + 155.
            int filled = (int) Math.min(barWidth, stored.amount() * barWidth / Math.max(1, storedFluidCapacity));
            context.method_25294(barX + 1, barY + 1, barX + Math.max(1, filled), barY + 7, 0xFF35B6E8);
            context.method_51439(field_22793, class_2561.method_43470(formatFluid(stored.amount())), 382, rowY + 14, 0xFFB8C1CC,
                    false);
            // The button rectangle, x 494 to 620 and rowY + 7 to rowY + 32, is the area
            // storedFluidsMouseClicked tests before sending a fill request.
            context.method_25294(494, rowY + 7, 620, rowY + 32, 0xFF55585C);
            context.method_27534(field_22793,
                    class_2561.method_43471("gui.ozzz_digital_storage.fill_cell"), 557, rowY + 15, 0xFFFFFFFF);
        }
    }

    /**
     * Every click is consumed in this view. Only a left click inside a visible row's fill button
     * sends fillStoredFluidCell with that row's fluid variant. The row index truncates toward
     * zero, so a click just above the first row becomes row 0, but the button's y bounds then
     * reject it.
     */
    private boolean storedFluidsMouseClicked(double mouseX, double mouseY, int button) {
        if (storedFluidsBackButton.method_25402(mouseX, mouseY, button))
            return true;
        if (button != 0 || mouseX < field_2776 + 494 || mouseX >= field_2776 + 620)
            return true;
        int row = (int) ((mouseY - (field_2800 + 64)) / 44D);
        int index = storedFluidScroll + row;
        if (row >= 0 && row < 8 && index < storedFluids.size() && mouseY >= field_2800 + 64 + row * 44 + 7
                && mouseY < field_2800 + 64 + row * 44 + 32)
            StorageClientNetworking.fillStoredFluidCell(storedFluids.get(index).variant());
        return true;
    }

    /**
     * Uses Math.floor, so a pointer above the first row gives a negative row and no stack, unlike
     * the truncating cast in the click handler.
     */
    private class_1799 storedFluidStackAt(double mouseX, double mouseY) {
        if (mouseX < field_2776 + 34 || mouseX >= field_2776 + 54)
            return class_1799.field_8037;
        int row = (int) Math.floor((mouseY - (field_2800 + 64)) / 44D);
        int index = storedFluidScroll + row;
        return row >= 0 && row < 8 && index < storedFluids.size()
                ? DynamicCellItem.getCellWithFluid(storedFluids.get(index).variant().getFluid(), 1)
                : class_1799.field_8037;
    }

    /**
     * Divides by 81,000 and prints whole results without decimals: 162,000 gives "2 B" and 40,500
     * gives "0.50 B". Locale.ROOT fixes the decimal point regardless of the player's locale.
     */
    private static String formatFluid(long amount) {
        double buckets = amount / 81_000D;
        return buckets == Math.rint(buckets) ? String.format(Locale.ROOT, "%.0f B", buckets)
                : String.format(Locale.ROOT, "%.2f B", buckets);
    }

    /**
     * Draws the two panels and a slot frame for each cell on the visible page of the filtered
     * grid. The selected output gets an outline over its frame, and any view with a selected
     * option gets a small marker in its cell's top-right corner.
     */
    private void drawPreferenceBackground(class_332 context) {
        context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF15191F);
        context.method_25294(field_2776 + 14, field_2800 + 58, field_2776 + 374, field_2800 + 348, 0xFF101419);
        context.method_25294(field_2776 + 382, field_2800 + 58, field_2776 + 646, field_2800 + 420, 0xFF171B21);
        int first = preferenceScrollRow * PREFERENCE_COLUMNS;
        int end = Math.min(visiblePreferenceViews.size(), first + PREFERENCE_COLUMNS * PREFERENCE_ROWS);
        for (int index = first; index < end; index++) {
            int local = index - first;
            int itemX = field_2776 + 20 + (local % PREFERENCE_COLUMNS) * 20;
            int itemY = field_2800 + 64 + (local / PREFERENCE_COLUMNS) * 20;
            RecipePreferenceView view = visiblePreferenceViews.get(index);
            drawSlotFrame(context, itemX, itemY, 0xFF3D4753);
            if (selectedPreference != null && selectedPreference.outputKey().equals(view.outputKey()))
                context.method_25294(itemX - 1, itemY - 1, itemX + 18, itemY + 18, 0xFF35B6E8);
            context.method_51427(view.output(), itemX, itemY);
            if (view.options().stream().anyMatch(RecipePreferenceOption::selected))
                context.method_25294(itemX + 12, itemY, itemX + 17, itemY + 5, 0xFF40E68A);
        }
    }

    /**
     * Panel-relative like the fluid foreground. With nothing selected it shows only a prompt;
     * otherwise it lists the selected output's options from preferenceOptionScroll, up to five per
     * page, followed by the clear strip at y 392 to 416 that preferenceMouseClicked tests.
     */
    private void drawPreferenceForeground(class_332 context) {
        context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.recipe_preferences_title"), 20, 12,
                0xFFE9EEF5, false);
        context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.recipe_preferences_hint"), 20, 352,
                0xFF8FD5E8, false);
        if (selectedPreference == null) {
            context.method_27534(field_22793,
                    class_2561.method_43471("gui.ozzz_digital_storage.select_item_recipe"), 514, 86, 0xFFB8C1CC);
            return;
        }
        context.method_51427(selectedPreference.output(), 392, 66);
        drawPreferenceFittedText(context, selectedPreference.output().method_7964(), 416, 70, 218, 0xFFE9EEF5);
        int optionIndex = preferenceOptionScroll;
        for (int row = 0; optionIndex < selectedPreference.options().size()
                && row < PREFERENCE_OPTION_ROWS; row++, optionIndex++) {
            RecipePreferenceOption option = selectedPreference.options().get(optionIndex);
            int oy = 98 + row * PREFERENCE_OPTION_HEIGHT;
            int color = option.selected() ? 0xFF214D3A : 0xFF242B34;
            context.method_25294(390, oy, 638, oy + PREFERENCE_OPTION_HEIGHT - 4, color);
            // A source option is labelled as a source resource; otherwise a null machine means the
            // workbench, and a machine uses its own translation key.
            class_2561 machine = option.source() ? class_2561.method_43471("gui.ozzz_digital_storage.source_resource")
                    : option.machine() == null ? class_2561.method_43471("gui.ozzz_digital_storage.workbench_tab")
                            : class_2561.method_43471(option.machine().translationKey());
            // The icon is looked up in the item registry by the machine's item id, or by the
            // minecraft:crafting_table id when machine() is null; a source option shows its own
            // output instead.
            class_1799 machineIcon = option.source() ? option.output() : new class_1799(class_7923.field_41178
                    .method_10223(option.machine() == null ? new class_2960("minecraft", "crafting_table") : option.machine().machineItem()));
            context.method_51427(machineIcon, 396, oy + 2);
            drawPreferenceFittedText(context, machine, 416, oy + 5, 216,
                    option.selected() ? 0xFF72F0A7 : 0xFFE9EEF5);
            // Source options have no recipe stacks, so they show the output with a hint line and
            // skip the input and output rows.
            if (option.source()) {
                context.method_51427(option.output(), 396, oy + 26);
                drawPreferenceFittedText(context,
                        class_2561.method_43471("gui.ozzz_digital_storage.source_resource_hint"), 418,
                        oy + 30, 212, 0xFF7F8A98);
                continue;
            }
            // Up to five inputs and six outputs fit on either side of the arrow;
            // preferenceRecipeStackAt uses the same starts and limits for tooltips.
            drawRecipeStacks(context, option.inputs(), 396, oy + 27, 5);
            context.method_51439(field_22793, class_2561.method_43470("→"), 495, oy + 31, 0xFF8FD5E8, false);
            drawRecipeStacks(context, option.outputs(), 514, oy + 27, 6);
        }
        context.method_25294(390, 392, 638, 416, 0xFF3A2528);
        context.method_27534(field_22793,
                class_2561.method_43471("gui.ozzz_digital_storage.clear_recipe_preference"), 514, 400, 0xFFFFA0A0);
    }

    // Draws each stack together with its count and durability overlay.
    private void drawRecipeStacks(class_332 context, List<class_1799> stacks, int startX, int itemY, int maximumVisible) {
        // Icons sit 19 pixels apart. When more stacks exist than fit, a "+N" label follows the
        // last icon shown, so 8 inputs with a limit of 5 show five icons and "+3".
        int visible = Math.min(maximumVisible, stacks.size());
        for (int index = 0; index < visible; index++) {
            class_1799 stack = stacks.get(index);
            int itemX = startX + index * 19;
            context.method_51427(stack, itemX, itemY);
            context.method_51431(field_22793, stack, itemX, itemY);
        }
        if (stacks.size() > maximumVisible)
            context.method_51439(field_22793, class_2561.method_43470("+" + (stacks.size() - maximumVisible)),
                    startX + maximumVisible * 19 - 1, itemY + 8, 0xFFB8C1CC, true);
    }

    /**
     * Mirrors the option layout of drawPreferenceForeground in absolute coordinates. The row comes
     * from the 58-pixel pitch from y + 98, then only the 16-pixel icon strip at oy + 27 counts. A
     * source option answers only for its single icon at x + 396; otherwise inputs are tried before
     * outputs.
     */
    private class_1799 preferenceRecipeStackAt(double mouseX, double mouseY) {
        if (selectedPreference == null)
            return class_1799.field_8037;
        int row = (int) ((mouseY - (field_2800 + 98)) / PREFERENCE_OPTION_HEIGHT);
        if (row < 0 || row >= PREFERENCE_OPTION_ROWS)
            return class_1799.field_8037;
        int optionIndex = preferenceOptionScroll + row;
        if (optionIndex >= selectedPreference.options().size())
            return class_1799.field_8037;
        int itemY = field_2800 + 98 + row * PREFERENCE_OPTION_HEIGHT + 27;
        if (mouseY < itemY || mouseY >= itemY + 16)
            return class_1799.field_8037;
        RecipePreferenceOption option = selectedPreference.options().get(optionIndex);
        if (option.source()) {
            return mouseX >= field_2776 + 396 && mouseX < field_2776 + 412 ? option.output() : class_1799.field_8037;
        }
        class_1799 input = displayedRecipeStackAt(option.inputs(), mouseX, field_2776 + 396, 5);
        if (!input.method_7960())
            return input;
        return displayedRecipeStackAt(option.outputs(), mouseX, field_2776 + 514, 6);
    }

    /**
     * Copies the item's tooltip lines; when that list is empty, the stack's name is shown on its
     * own.
     */
    private void drawPreferenceItemTooltip(class_332 context, class_1799 stack, int mouseX, int mouseY) {
        List<class_2561> tooltip = new ArrayList<>(method_25408(field_22787, stack));
        if (tooltip.isEmpty())
            tooltip.add(stack.method_7964());
        context.method_51434(field_22793, tooltip, mouseX, mouseY);
    }

    /**
     * Worked case: localX 40 is index 2 at offset 2 inside the icon, giving stacks.get(2). localX
     * 35 is index 1 at offset 16, which lands in the gap and gives nothing.
     */
    private static class_1799 displayedRecipeStackAt(List<class_1799> stacks, double mouseX, int startX, int maximumVisible) {
        double localX = mouseX - startX;
        if (localX < 0)
            return class_1799.field_8037;
        int index = (int) (localX / 19D);
        // Stacks are 19 pixels apart but only 16 pixels wide; the gap between them hits nothing.
        if (index < 0 || index >= Math.min(maximumVisible, stacks.size()) || localX % 19D >= 16)
            return class_1799.field_8037;
        return stacks.get(index);
    }

    /**
     * Shrinks the text to maxWidth when it is wider and never enlarges it, dividing the position
     * by the scale so it still starts at (textX, textY). A 580-pixel name with maxWidth 290 is
     * drawn at scale 0.5.
     */
    private void drawPreferenceFittedText(class_332 context, class_2561 text, int textX, int textY, int maxWidth, int color) {
        float scale = Math.min(1F, maxWidth / (float) Math.max(1, field_22793.method_27525(text)));
        context.method_51448().method_22903();
        context.method_51448().method_22905(scale, scale, 1F);
        context.method_51439(field_22793, text, Math.round(textX / scale), Math.round(textY / scale), color, false);
        context.method_51448().method_22909();
    }

    /**
     * Every click is consumed. The back button and the search field are tried first, and clicks
     * with any button but the left stop after that. A grid cell selects its view and resets the
     * option scroll. Inside the right panel, the clear strip sends clearRecipePreference and an
     * option box sends setRecipePreference with its machine and recipeId. The panel changes only
     * when setRecipePreferences delivers the new options.
     */
    private boolean preferenceMouseClicked(double mouseX, double mouseY, int button) {
        if (recipePreferencesBackButton.method_25402(mouseX, mouseY, button))
            return true;
        if (search != null && search.method_25405(mouseX, mouseY)) {
            method_25395(search);
            search.method_25365(true);
            search.method_25402(mouseX, mouseY, button);
            return true;
        }
        if (search != null && !search.method_25405(mouseX, mouseY))
            search.method_25365(false);
        if (button != 0)
            return true;
        RecipePreferenceView view = preferenceEntryAt(mouseX, mouseY);
        if (view != null) {
            selectedPreference = view;
            preferenceOptionScroll = 0;
            return true;
        }
        if (selectedPreference != null && mouseX >= field_2776 + 390 && mouseX < field_2776 + 638) {
            if (mouseY >= field_2800 + 392 && mouseY < field_2800 + 416) {
                StorageClientNetworking.clearRecipePreference(selectedPreference.outputKey());
                return true;
            }
            // Rounded down, so a click above the first box gives row -1.
            int row = (int) Math.floor((mouseY - (field_2800 + 98)) / PREFERENCE_OPTION_HEIGHT);
            int option = preferenceOptionScroll + row;
            if (row >= 0 && row < PREFERENCE_OPTION_ROWS && option < selectedPreference.options().size()
                    && mouseY < field_2800 + 98 + row * PREFERENCE_OPTION_HEIGHT + 54) {
                RecipePreferenceOption chosen = selectedPreference.options().get(option);
                StorageClientNetworking.setRecipePreference(selectedPreference.outputKey(),
                        chosen.machine(), chosen.recipeId());
                return true;
            }
        }
        return true;
    }

    /**
     * Same scheme as entryAt with the recipe grid's 17 columns: null outside the grid, in the
     * 2-pixel gaps, or past the end of the filtered list.
     */
    private RecipePreferenceView preferenceEntryAt(double mouseX, double mouseY) {
        double localX = mouseX - (field_2776 + 20), localY = mouseY - (field_2800 + 64);
        if (localX < 0 || localY < 0 || localX >= PREFERENCE_COLUMNS * 20 || localY >= PREFERENCE_ROWS * 20
                || localX % 20 >= 18 || localY % 20 >= 18)
            return null;
        int index = preferenceScrollRow * PREFERENCE_COLUMNS + (int) localY / 20 * PREFERENCE_COLUMNS
                + (int) localX / 20;
        return index < visiblePreferenceViews.size() ? visiblePreferenceViews.get(index) : null;
    }

    /**
     * Picks the largest unit not above the count and lets compact show at most one truncated
     * decimal. 999 stays "999", 1,500 is "1.5K", 1,999 is "1.9K", 12,345 is "12K" and
     * 2,500,000,000 is "2.5B". Counts below 1,000, negatives included, print in full.
     */
    private static String abbreviated(long count) {
        if (count < 1_000)
            return Long.toString(count);
        if (count < 1_000_000)
            return compact(count, 1_000, "K");
        if (count < 1_000_000_000)
            return compact(count, 1_000_000, "M");
        if (count < 1_000_000_000_000L)
            return compact(count, 1_000_000_000, "B");
        return compact(count, 1_000_000_000_000L, "T");
    }

    /**
     * One decimal is shown only when the whole part is below 10, and a zero decimal is dropped.
     * For 1,050 with divisor 1,000, whole is 1 and decimal is (50 * 10) / 1,000 = 0, so it prints
     * "1K".
     */
    private static String compact(long value, long divisor, String suffix) {
        long whole = value / divisor;
        if (whole >= 10)
            return whole + suffix;
        long decimal = (value % divisor) * 10 / divisor;
        return decimal == 0 ? whole + suffix : whole + "." + decimal + suffix;
    }

    /**
     * Sort orders for the storage grid, cycled by the sort button through next(); each carries the
     * translation key of its button label.
     */
    @Environment(EnvType.CLIENT)
    private enum SortMode {
        NAME("gui.ozzz_digital_storage.sort_name"), COUNT("gui.ozzz_digital_storage.sort_count"),
        TYPE("gui.ozzz_digital_storage.sort_type");

        private final String translationKey;

        SortMode(String translationKey) {
            this.translationKey = translationKey;
        }

        class_2561 text() {
            return class_2561.method_43471(translationKey);
        }

        SortMode next() {
            // Wraps from the last constant back to NAME.
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * NAME sorts by lower-cased display name. COUNT puts the largest counts first and breaks
         * ties by name. TYPE sorts by registry id string, which groups ids sharing a namespace
         * prefix, then by name.
         */
        Comparator<StoredEntry> comparator() {
            Comparator<StoredEntry> byName = Comparator
                    .comparing(entry -> entry.stack().method_7964().getString().toLowerCase(Locale.ROOT));
            return switch (this) {
            case NAME -> byName;
            case COUNT -> Comparator.comparingLong(StoredEntry::count).reversed().thenComparing(byName);
            case TYPE -> Comparator
                    .comparing((StoredEntry entry) -> class_7923.field_41178.method_10221(entry.stack().method_7909()).toString())
                    .thenComparing(byName);
            };
        }
    }
}
