/* Stand-in for Minecraft 1.20.4's net.minecraft.item.ItemGroup (intermediary class_1761). */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;

/** A creative tab: a name, an icon and the stacks its collector adds. */
public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_7914 entryCollector;
    private Collection<class_1799> displayStacks = List.of();

    class_1761(class_2561 displayName, Supplier<class_1799> iconSupplier, class_7914 entryCollector) {
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public static class_7913 method_47307(class_7915 row, int column) {
        return new class_7913(row, column);
    }

    public Collection<class_1799> method_47313() {
        return displayStacks;
    }

    /** Collects the tab's stacks, then lets Fabric's ItemGroupEvents change them, as Fabric API does. */
    public void method_47306(class_8128 context) {
        List<class_1799> display = new ArrayList<>();
        List<class_1799> search = new ArrayList<>();
        // Unlike vanilla, stacks are not checked here for a count of one, for being added twice or
        // for a disabled feature.
        entryCollector.accept(context, (stack, visibility) -> {
            if (visibility != class_7705.field_40193) display.add(stack);
            if (visibility != class_7705.field_40192) search.add(stack);
        });
        FabricItemGroupEntries entries = new FabricItemGroupEntries(context, display, search);
        class_7923.field_44687.method_29722().stream().filter(entry -> entry.getValue() == this).findFirst()
                .ifPresent(entry -> ItemGroupEvents.modifyEntriesEvent(entry.getKey()).invoker().modifyEntries(entries));
        ItemGroupEvents.MODIFY_ENTRIES_ALL.invoker().modifyEntries(this, entries);
        // The search list is built only for the Fabric entries and then dropped; vanilla keeps it
        // as the tab's search stacks.
        displayStacks = List.copyOf(display);
    }

    /** Where a tab sits in the creative inventory. */
    public enum class_7915 {
        field_41049
    }

    /** Which lists an added stack goes to. */
    public enum class_7705 {
        field_40191,
        field_40192,
        field_40193
    }

    /** What the collector is told about the player viewing the tabs. */
    public record class_8128(class_7699 enabledFeatures, boolean hasPermissions) {
    }

    public interface class_7704 {
        void method_45417(class_1799 stack, class_7705 visibility);

        default void method_45420(class_1799 stack) {
            method_45417(stack, class_7705.field_40191);
        }

        default void method_45421(class_1935 item) {
            method_45420(new class_1799(item));
        }
    }

    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 context, class_7704 entries);
    }

    public static class class_7913 {
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_7914 entryCollector = (context, entries) -> {
        };

        /**
         * Row and column are ignored; vanilla keeps them to place the tab.
         */
        public class_7913(class_7915 row, int column) {
        }

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> iconSupplier) {
            this.iconSupplier = iconSupplier;
            return this;
        }

        public class_7913 method_47317(class_7914 entryCollector) {
            this.entryCollector = entryCollector;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, iconSupplier, entryCollector);
        }
    }
}
