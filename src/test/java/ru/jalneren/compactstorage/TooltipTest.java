/*
 * Checks the tooltips of the mod's items, hovered inside an open storage screen. A storage is
 * placed at (1, 0, 0), and a receiver link card held in hotbar slot 0 is bound to it by
 * sneak-using. Seven stacks built from give-command strings go into hotbar slots 1 to 7. A plain
 * use then opens the screen, and each slot is hovered in turn; the last drawn strings are compared
 * with the expected lines.
 */
package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.screen.StorageGuiLayout;

class TooltipTest {
    @Test
    void hoveredItemsShowTheirLinesFromTheLangFile() {
        class_310 client = TestHost.newWorld("Alex");
        class_2338 pos = new class_2338(1, 0, 0);
        TestHost.hold(client, new class_1799(CompactStorageMod.COMPACT_STORAGE_ITEM));
        TestHost.useOn(client, pos);
        // Enter is sent to the screen that placing opens, before the card is bound.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        // The held receiver link card is bound by sneak-using it on the storage; the rest are given.
        TestHost.hold(client, new class_1799(CompactStorageMod.RECEIVER_LINK_CARD));
        TestHost.useSneaking(client, pos);
        List<String> given = List.of("receiver_link_card", "expansion_module_3", "solar_panel_module", "multiblock_link_card",
                "multiblock_link_card{LinkedMachine:\"industrial_grinder\",LinkedDimension:\"minecraft:overworld\",LinkedX:3,LinkedY:4,LinkedZ:5}",
                "compact_storage{BlockEntityTag:{HasWorkbench:1b,IntegratedMachines:6}}", "mechanical_attacker{BlockStateTag:{range_upgraded:\"true\"}}");
        // Slots start at 1, so slot 0 keeps the bound card held in hand.
        for (int i = 0; i < given.size(); i++) TestHost.give(client, i + 1, TestHost.stack(given.get(i)));
        // Without sneaking, the use opens the storage screen rather than letting the card act.
        TestHost.useOn(client, pos);

        assertTooltip(client, 0, "Receiver Link Card", "Storage: minecraft:overworld 1, 0, 0");
        assertTooltip(client, 1, "Receiver Link Card", "Not linked: use on a Compact Storage");
        assertTooltip(client, 2, "Expansion Module III", "+16 item types");
        assertTooltip(client, 3, "Solar Panel Module", "Day: +60 E/s", "Night: +10 E/s");
        assertTooltip(client, 4, "Multiblock Link Card", "Not linked: use on a multiblock controller");
        assertTooltip(client, 5, "Multiblock Link Card", "Industrial Grinder", "Position: 3, 4, 5", "minecraft:overworld");
        assertTooltip(client, 6, "Compact Storage", "Integrated Workbench", "Integrated Alloy Smelter", "Integrated Chemical Reactor");
        assertTooltip(client, 7, "Mechanical Attacker", "Range upgraded");
    }

    /** Hovers the hotbar slot in the open storage screen; the tooltip is the last thing drawn. */
    private static void assertTooltip(class_310 client, int hotbar, String... lines) {
        // The slot is found by the identity of its stack, not by equal contents, so two stacks
        // that look the same cannot be mixed up.
        class_1735 slot = client.field_1724.field_7512.field_7761.stream()
                .filter(s -> s.method_7677() == client.field_1724.method_31548().method_5438(hotbar)).findFirst().orElseThrow();
        // This centres the layout in the screen with integer division; for example, a 400-wide
        // screen and a 180-wide layout would give left = 110.
        int left = (client.field_1755.field_22789 - StorageGuiLayout.WIDTH) / 2, top = (client.field_1755.field_22790 - StorageGuiLayout.STORAGE_HEIGHT) / 2;
        List<String> drawn = client.renderScreen(left + slot.field_7873 + 8, top + slot.field_7872 + 8).drawnStrings();
        // The tooltip is drawn last, so only the final lines.length strings are compared; titles
        // and labels drawn earlier are ignored.
        assertEquals(List.of(lines), drawn.subList(drawn.size() - lines.length, drawn.size()));
    }
}
