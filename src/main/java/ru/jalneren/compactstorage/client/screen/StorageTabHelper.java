/*
 * Builds the column of page tabs for the storage screen: a storage tab, a workbench tab and one
 * tab per IntegratedMachine value, each passed to addTab as soon as it is made. The tab for the
 * page already shown is made inactive, and locked tabs get a lock prefix plus a hint naming what
 * is missing. addTabs returns a TabSet holding the workbench and machine buttons with their plain
 * labels and lock flags, so TabSet.update can later rebuild those labels to mark whichever one is
 * processing.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

import ru.jalneren.compactstorage.machine.IntegratedMachine;

@Environment(EnvType.CLIENT)
final class StorageTabHelper {
    private StorageTabHelper() {
    }

    /**
     * Tabs start at x = left + 8 and y = top + 32, each 130 by 18 and 19 apart. With top 0 the
     * storage tab sits at 32, the workbench at 51, the first machine at 70 and the next at 89.
     * Machine tabs follow the order of IntegratedMachine.values().
     */
    static TabSet addTabs(int left, int top, int width, class_327 textRenderer,
                          int machineMask, boolean hasWorkbenchBlueprint, Page page,
                          IntegratedMachine currentMachine,
                          Runnable storageAction, Runnable workbenchAction,
                          Consumer<IntegratedMachine> machineAction,
                          Consumer<class_4185> addTab) {
        int buttonLeft = left + 8;
        int storageTop = top + 32;
        TabSet tabs = new TabSet();
        class_4185 storage = class_4185.method_46430(
                        class_2561.method_43471("gui.ozzz_digital_storage.storage_tab"),
                        button -> storageAction.run())
                .method_46434(buttonLeft, storageTop, 130, 18)
                .method_46431();
        // Inactive on its own page, so the tab for the current view cannot be clicked again.
        storage.field_22763 = page != Page.STORAGE;
        addTab.accept(storage);
        int currentTop = storageTop + 19;
        class_2561 workbenchLabel = class_2561.method_43471("gui.ozzz_digital_storage.tab_short.workbench");
        class_4185 workbench = class_4185.method_46430(
                        lockedLabel(workbenchLabel, !hasWorkbenchBlueprint),
                        button -> workbenchAction.run())
                .method_46434(buttonLeft, currentTop, 130, 18)
                .method_46431();
        // Needs both the blueprint and a different page showing; without the blueprint it stays
        // inactive on every page.
        workbench.field_22763 = hasWorkbenchBlueprint && page != Page.WORKBENCH;
        if (!hasWorkbenchBlueprint) {
            workbench.method_47400(class_7919.method_47407(class_2561.method_43469(
                    "gui.ozzz_digital_storage.tab_requires_blueprint",
                    new Object[]{class_2561.method_43471("item.ozzz_digital_storage.workbench_upgrade_blueprint")})));
        }
        addTab.accept(workbench);
        // The plain label and lock flag are stored rather than the prefixed text, because update
        // rebuilds the whole label from them.
        tabs.workbench = workbench;
        tabs.workbenchName = workbenchLabel;
        tabs.workbenchLocked = !hasWorkbenchBlueprint;
        currentTop += 19;
        for (IntegratedMachine machine : IntegratedMachine.values()) {
            // Installed when the machine's bit is set in machineMask; for example, mask 0b0101 and
            // bit 0b0100 give installed.
            boolean installed = (machineMask & machine.bit()) != 0;
            boolean available = machine.isAvailable();
            boolean locked = !installed || !available;
            class_2561 label = class_2561.method_43471(
                    "gui.ozzz_digital_storage.tab_short." + machine.id());
            class_4185 button = class_4185.method_46430(lockedLabel(label, locked), b -> machineAction.accept(machine))
                    .method_46434(buttonLeft, currentTop, 130, 18)
                    .method_46431();
            // Active only when unlocked and not the machine already shown; on the storage or
            // workbench page every unlocked machine tab is active.
            button.field_22763 = !locked && (page != Page.MACHINE || machine != currentMachine);
            // At most one hint is set, in this priority: a missing mod, then a missing link for
            // linked multiblocks, then a missing blueprint. An available, installed machine gets
            // none.
            if (!available) {
                button.method_47400(class_7919.method_47407(class_2561.method_43469(
                        "gui.ozzz_digital_storage.tab_requires_mod",
                        new Object[]{machine.requiredMod()})));
            } else if (!installed && machine.isLinkedMultiblock()) {
                button.method_47400(class_7919.method_47407(class_2561.method_43469(
                        "gui.ozzz_digital_storage.tab_requires_link", new Object[]{label})));
            } else if (!installed) {
                button.method_47400(class_7919.method_47407(class_2561.method_43469(
                        "gui.ozzz_digital_storage.tab_requires_blueprint",
                        new Object[]{class_2561.method_43471("item.ozzz_digital_storage."
                                + machine.id() + "_upgrade_blueprint")})));
            }
            addTab.accept(button);
            tabs.machines.put(machine, button);
            tabs.names.put(machine, label);
            tabs.locked.put(machine, locked);
            currentTop += 19;
        }
        return tabs;
    }

    /**
     * Unlocked labels are returned as they are; locked ones become a new literal prefix with the
     * label appended.
     */
    private static class_2561 lockedLabel(class_2561 label, boolean locked) {
        if (!locked) {
            return label;
        }
        return class_2561.method_43470("\uD83D\uDD12 ").method_10852(label);
    }

    @Environment(EnvType.CLIENT)
    enum Page {
        STORAGE,
        WORKBENCH,
        MACHINE
    }

    @Environment(EnvType.CLIENT)
    static final class TabSet {
        private class_4185 workbench;
        private class_2561 workbenchName;
        private boolean workbenchLocked;
        /**
         * All three maps are filled together by addTabs in enum order, so names and locked hold an
         * entry for every machine that has a button.
         */
        private final Map<IntegratedMachine, class_4185> machines =
                new EnumMap<>(IntegratedMachine.class);
        private final Map<IntegratedMachine, class_2561> names =
                new EnumMap<>(IntegratedMachine.class);
        private final Map<IntegratedMachine, Boolean> locked =
                new EnumMap<>(IntegratedMachine.class);

        /**
         * activeMachineKey picks the tab that shows the processing mark: 1 is the workbench and
         * machine.index() + 2 is that machine (index 0 gives 2). Any other value, such as 0, marks
         * none. Every call replaces all labels, so call it again whenever the key or tick changes.
         */
        void update(int activeMachineKey, long animationTick) {
            if (workbench != null) {
                workbench.method_25355(processLabel(workbenchName, workbenchLocked,
                        activeMachineKey == 1, animationTick));
            }
            machines.forEach((machine, button) -> button.method_25355(processLabel(
                    names.get(machine),
                    locked.getOrDefault(machine, false),
                    activeMachineKey == machine.index() + 2,
                    animationTick)));
        }

        /**
         * Lock takes precedence over processing, so a locked tab keeps its lock prefix even when
         * its key is active.
         */
        private static class_2561 processLabel(class_2561 name, boolean locked,
                                               boolean processing,
                                               long animationTick) {
            if (locked) {
                return lockedLabel(name, true);
            }
            if (!processing) {
                return name;
            }
            // Cycles the colour every 4 ticks while the machine is working
            class_124 formatting = switch ((int) ((animationTick / 4) % 3)) {
                // Ticks 0 to 3 use the first colour, 4 to 7 the second and 8 to 11 the third; at
                // tick 12 the cycle restarts.
                case 0 -> class_124.field_1065;
                case 1 -> class_124.field_1054;
                default -> class_124.field_1068;
            };
            return class_2561.method_43470("\u26A1 ").method_27692(formatting)
                    .method_10852(name.method_27661());
        }
    }
}
