/*
 * Shows a designer's build plan as one of three switchable lists: the plan's blocks grouped by
 * block type with counts, the total source materials, and the missing sources. The block list is
 * rebuilt from the plan's cells only when the designer returns a different plan object. The other
 * two lists are read straight from the designer block entity. On init and on the Refresh button,
 * the screen sends a materials request carrying the handler's sync id. One scroll offset serves
 * every view and is clamped both on scroll and on each frame, because list sizes can change while
 * the screen is open.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2362;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;
import ru.jalneren.compactstorage.block.StoredEntry;
import ru.jalneren.compactstorage.project.ProjectNetworking;
import ru.jalneren.compactstorage.project.StructurePlan;
import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;

/**
 * Designer materials screen listing the plan's blocks, the total source demand
 * and the missing sources reported by the server assessment.
 */
@Environment(EnvType.CLIENT)
final class ProjectMaterialsScreen extends class_437 {

    /**
     * Picks which list is drawn. Switching goes through select so the scroll offset is reset along
     * with it.
     */
    @Environment(EnvType.CLIENT)
    private enum View { BLOCKS, SOURCES, MISSING }

    /**
     * One row per distinct block: how many plan cells use it, the item stack drawn as its icon,
     * and every material item captured on those cells, used to colour the row red.
     */
    @Environment(EnvType.CLIENT)
    private record PlannedBlock(class_2248 block, long count, class_1799 icon, Set<class_1792> components) {}

    private final class_437 parent;
    private final ProjectDesignerBlockEntity designer;
    private final int syncId;
    private View view = View.BLOCKS;
    private int offset;
    /**
     * Compared by reference, so only a new plan instance triggers a rebuild of cachedBlocks.
     */
    private StructurePlan cachedPlan;
    private List<PlannedBlock> cachedBlocks = List.of();

    ProjectMaterialsScreen(class_437 parent, ProjectDesignerScreenHandler handler) {
        super(class_2561.method_43470("Материалы постройки"));
        this.parent = parent;
        this.designer = handler.designer;
        // Kept so every materials request names the handler this screen was opened from.
        this.syncId = handler.field_7763;
    }

    private List<PlannedBlock> blocks() {
        // Reference check: while the designer returns the same plan object, the earlier result is
        // reused on every frame.
        if (designer.plan() == cachedPlan) return cachedBlocks;
        cachedPlan = designer.plan();
        // A missing plan is cached too, as an empty list, so later calls stop at the reference
        // check.
        if (cachedPlan == null) return cachedBlocks = List.of();
        // Insertion-ordered maps keep rows in the order blocks first appear in the cells, e.g.
        // cells stone, dirt, stone give rows stone ×2, dirt ×1.
        Map<class_2248, Long> counts = new LinkedHashMap<>();
        Map<class_2248, Set<class_1792>> components = new LinkedHashMap<>();
        for (StructurePlan.Cell cell : cachedPlan.cells()) {
            class_2248 block = cell.state().method_26204();
            counts.merge(block, 1L, Long::sum);
            components.computeIfAbsent(block, ignored -> new HashSet<>()).addAll(cell.materials().keySet());
        }
        cachedBlocks = counts.entrySet().stream().map(entry -> {
            class_2248 block = entry.getKey();
            class_1792 icon = block.method_8389();
            // Blocks whose item form is air get no icon. A flower pot uses its potted content's
            // item instead. If that is air as well, the stack is empty and rendering skips the
            // icon.
            if (icon == class_1802.field_8162 && block instanceof class_2362 pot) icon = pot.method_16231().method_8389();
            return new PlannedBlock(block, entry.getValue(), new class_1799(icon), Set.copyOf(components.get(block)));
        }).toList();
        return cachedBlocks;
    }

    private int rowCount() {
        // Row count for whichever view is active. This keeps scroll clamping consistent with what
        // is drawn.
        return view == View.BLOCKS ? blocks().size() : (view == View.MISSING ? designer.missing() : designer.materials()).size();
    }

    /**
     * Rows are 24 px tall and start at y 116. For a height of 250 this gives (250 − 122) / 24 = 5
     * rows, and never fewer than 1.
     */
    private int visibleRows() { return Math.max(1, (field_22790 - 122) / 24); }

    /**
     * Offset goes back to the top because the old offset may be past the end of the new list.
     */
    private void select(View next) {
        view = next;
        offset = 0;
    }

    private void requestAssessment() {
        // Without a client or a player there is nothing to send through, so the request is
        // skipped.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        class_2540 packet = PacketByteBufs.create();
        packet.method_10804(syncId);
        ClientPlayNetworking.send(ProjectNetworking.MATERIALS, packet);
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Назад"), ignored -> method_25419())
                .method_46434(field_22789 - 92, 12, 80, 20).method_46431());
        // Three tabs share the width minus margins, at least 74 px each, with 4 px gaps: width 300
        // gives 88 px tabs at x 12, 104 and 196.
        int tabWidth = Math.max(74, (field_22789 - 36) / 3);
        method_37063(class_4185.method_46430(class_2561.method_43470("Блоки"), ignored -> select(View.BLOCKS))
                .method_46434(12, 42, tabWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Исходники"), ignored -> select(View.SOURCES))
                .method_46434(16 + tabWidth, 42, tabWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Нехватка"), ignored -> select(View.MISSING))
                .method_46434(20 + tabWidth * 2, 42, tabWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Обновить"), ignored -> requestAssessment())
                .method_46434(field_22789 - 104, 68, 92, 20).method_46431());
        // Runs on every init, so a resize also asks for a fresh assessment.
        requestAssessment();
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Closing reopens the screen this one was opened from instead of leaving the GUI.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Each wheel notch moves three rows, and scrolling up (positive vertical) lowers the
        // offset. With 20 rows and 5 visible the range is 0–15, so offset 14 scrolled down lands
        // on 15.
        offset = Math.max(0, Math.min(Math.max(0, rowCount() - visibleRows()), offset - (int) Math.signum(vertical) * 3));
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The full-screen fill comes before super so the buttons are drawn on top of it.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF20262D);
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_51439(this.field_22793, this.field_22785, 12, 16, 0xE7F8FF, false);
        String heading = switch (view) {
            case BLOCKS -> "Блоки постройки";
            case SOURCES -> "Общая потребность в исходниках";
            case MISSING -> "Не хватает исходников";
        };
        // Trimmed to leave room on the right for the Refresh button, which starts at width − 104.
        ctx.method_51433(field_22793, field_22793.method_27523(heading, field_22789 - 124), 12, 74, 0x85DBEC, false);

        int state = designer.materialsCheckState();
        // A non-empty server message replaces the state label. Otherwise states 1, 2 and 3 each
        // have a fixed label, and any other value shows "not yet checked".
        String assessment = designer.materialsCheckMessage().isEmpty() ? switch (state) {
            case 1 -> "Проверка ресурсов…";
            case 2 -> "Проверено";
            case 3 -> "Проверка недоступна";
            default -> "Ресурсы ещё не проверены";
        } : designer.materialsCheckMessage();
        ctx.method_51433(field_22793, assessment, 12, 96, state == 2 ? 0x80DA89 : 0xFFD36E, false);
        // The red-row legend is shown only in the one case where rows can actually turn red.
        if (view == View.BLOCKS && state == 2)
            ctx.method_51433(field_22793, "Красный — не хватает ресурсов", 96, 96, 0xFF7777, false);

        int rows = visibleRows();
        // Clamped again on each frame, because fresh data may have shrunk the list since the last
        // scroll.
        offset = Math.min(offset, Math.max(0, rowCount() - rows));
        if (view == View.BLOCKS) {
            List<PlannedBlock> entries = blocks();
            for (int i = offset; i < entries.size() && i < offset + rows; i++) {
                PlannedBlock entry = entries.get(i);
                int y = 116 + (i - offset) * 24;
                if (!entry.icon().method_7960()) ctx.method_51427(entry.icon(), 16, y);
                // A block row reports shortage only when a finished assessment found one
                // of its captured materials unavailable.
                boolean unavailable = state == 2 && entry.components().stream().anyMatch(designer.unavailableBlocks()::contains);
                String label = entry.block().method_9518().getString() + " ×" + entry.count();
                ctx.method_51433(field_22793, field_22793.method_27523(label, field_22789 - 64), 40, y + 4, unavailable ? 0xFF6666 : 0xEEEEEE, false);
                // The tooltip shows the full label, since the drawn one may be trimmed.
                if (mouseY >= y && mouseY < y + 20 && mouseX >= 12 && mouseX < field_22789 - 12)
                    ctx.method_51438(field_22793, class_2561.method_43470(label), mouseX, mouseY);
            }
            if (entries.isEmpty()) ctx.method_51433(field_22793, "Загрузите схему постройки", 16, 120, 0xAAAAAA, false);
        } else {
            List<StoredEntry> entries = view == View.MISSING ? designer.missing() : designer.materials();
            for (int i = offset; i < entries.size() && i < offset + rows; i++) {
                StoredEntry entry = entries.get(i);
                int y = 116 + (i - offset) * 24;
                ctx.method_51427(entry.stack(), 16, y);
                ctx.method_51433(field_22793, field_22793.method_27523(entry.stack().method_7964().getString() + " ×" + entry.count(), field_22789 - 64), 40, y + 4, view == View.MISSING ? 0xFF7777 : 0xEEEEEE, false);
                if (mouseY >= y && mouseY < y + 20 && mouseX >= 12 && mouseX < field_22789 - 12)
                    ctx.method_51446(field_22793, entry.stack(), mouseX, mouseY);
            }
            // After a finished check an empty list means nothing is missing. In any other state it
            // means the data has not arrived yet.
            if (entries.isEmpty()) ctx.method_51433(field_22793, state == 2 ? "Нехватки не обнаружено" : "Ждём проверку склада", 16, 120, 0xAAAAAA, false);
        }
    }
}
