package ru.jalneren.compactstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.client.screen.DigitalStorageGuideScreen;

class GuideTest {
    /** The guide's panel corner in the host's 960x540 window, and its recipe area. */
    private static final int LEFT = (960 - 390) / 2, TOP = (540 - 250) / 2, RECIPE_X = LEFT + 210, RECIPE_Y = TOP + 75;

    @Test
    void usingTheGuideOpensItsPagesWhichTheButtonsTurnShowingEachItemsRecipeAndDoneOrEscClose() {
        class_310 client = TestHost.newWorld("Alex");
        TestHost.hold(client, new class_1799(CompactStorageMod.DIGITAL_STORAGE_GUIDE));
        open(client);
        String intro = page(client, 0, 0);
        assertTrue(intro.contains("Digital Storage Guide Digital Storage Place a Compact Storage") && intro.contains("Page 1 / 54 < > Done"), intro);
        TestHost.press(client, "<");
        assertTrue(page(client, 0, 0).contains("Page 1 / 54"));

        for (int i = 0; i < 4; i++) TestHost.press(client, ">");
        assertTrue(page(client, 0, 0).contains("Storage Receiver Accepts items and fluids"));
        // The exporter's recipe comes from the client's recipe manager: each slot of its one-wide pattern shows its item when hovered.
        TestHost.press(client, ">");
        assertTrue(page(client, RECIPE_X + 89, RECIPE_Y + 21).contains("Recipe → Storage Exporter Page 6 / 54"));
        assertTrue(page(client, RECIPE_X + 1, RECIPE_Y + 1).contains("Recipe Receiver Link Card Not linked: use on a Compact Storage →"));
        assertTrue(page(client, RECIPE_X + 1, RECIPE_Y + 21).contains("Recipe Storage Receiver →"));
        assertFalse(page(client, 0, 0).contains("No recipe"));

        for (int i = 0; i < 2; i++) TestHost.press(client, ">");
        assertTrue(page(client, 0, 0).contains("Проектировщик: управление Start builds the loaded structure in front of the designer"));
        for (int i = 0; i < 60; i++) TestHost.press(client, ">");
        assertTrue(page(client, 0, 0).contains("Recycler Upgrade Blueprint Sneak and right-click a storage") && page(client, 0, 0).contains("Page 54 / 54"));

        client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(client.field_1755);
        open(client);
        assertTrue(page(client, 0, 0).contains("Page 1 / 54"));
        // Every item page shows its recipe from the mod's recipe files.
        for (int i = 1; i < 54; i++) {
            TestHost.press(client, ">");
            assertFalse(page(client, 0, 0).contains("No recipe"), page(client, 0, 0));
        }
        TestHost.press(client, "Done");
        assertNull(client.field_1755);
    }

    private static void open(class_310 client) {
        client.field_1761.method_2919(client.field_1724, class_1268.field_5808);
        client.tick(1);
        assertInstanceOf(DigitalStorageGuideScreen.class, client.field_1755);
    }

    /** The strings the open page draws with the mouse at x, y, joined by spaces as the wrapped lines read. */
    private static String page(class_310 client, int mouseX, int mouseY) {
        return String.join(" ", client.renderScreen(mouseX, mouseY).drawnStrings());
    }
}
