/*
 * Renders a fixed-size panel for a MechanicalAttackerScreenHandler and sends three buttons to it
 * as numeric ids: 1 for the on/off button, 2 for the filter-mode button and 0 for the experience
 * button. The two toggle labels are rebuilt from the handler's isEnabled and isWhitelist whenever
 * method_37432 runs. Flat rectangles, slot frames, an energy bar and text lines are all drawn from
 * that same handler.
 */
package ru.jalneren.compactstorage.client.screen;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;

import ru.jalneren.compactstorage.block.MechanicalAttackerBlockEntity;
import ru.jalneren.compactstorage.screen.MechanicalAttackerScreenHandler;

/** Основной интерфейс механической атаки. */
@Environment(EnvType.CLIENT)
public final class MechanicalAttackerScreen extends class_465<MechanicalAttackerScreenHandler> {
	/**
	 * Kept so updateButtons can change their text later; both stay null until method_25426 creates
	 * them, which is why updateButtons checks for null.
	 */
	private class_4185 enabledButton;
	private class_4185 filterButton;

	public MechanicalAttackerScreen(MechanicalAttackerScreenHandler handler, class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
		// Width and height of the panel, since method_2389 fills from field_2776, field_2800 by
		// exactly these sizes; field_25270 is the y at which method_2388 draws field_29347.
		field_2792 = 332;
		field_2779 = 244;
		field_25270 = 151;
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		// Both toggle buttons start with empty text and get their labels from the updateButtons
		// call at the end; all three buttons share x+240 and sit 26 pixels apart.
		enabledButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> press(1))
				.method_46434(field_2776 + 240, field_2800 + 43, 80, 20).method_46431());
		filterButton = method_37063(class_4185.method_46430(class_2561.method_43473(), button -> press(2))
				.method_46434(field_2776 + 240, field_2800 + 69, 80, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.attacker_take_xp"), button -> press(0))
				.method_46434(field_2776 + 240, field_2800 + 95, 80, 20).method_46431());
		updateButtons();
	}

	/**
	 * Sends the id together with the handler's field_7763; nothing is sent while field_22787 or
	 * its field_1761 is null.
	 */
	private void press(int id) {
		if (field_22787 != null && field_22787.field_1761 != null) {
			field_22787.field_1761.method_2900(field_2797.field_7763, id);
		}
	}

	private void updateButtons() {
		if (enabledButton != null) {
			enabledButton.method_25355(class_2561.method_43471(field_2797.isEnabled()
					? "gui.ozzz_digital_storage.attacker_on" : "gui.ozzz_digital_storage.attacker_off"));
		}
		if (filterButton != null) {
			filterButton.method_25355(class_2561.method_43471(field_2797.isWhitelist()
					? "gui.ozzz_digital_storage.filter_whitelist" : "gui.ozzz_digital_storage.filter_blacklist"));
		}
	}

	/**
	 * Labels are recomputed on every call, so a state change that reaches the handler shows up
	 * without reopening the screen.
	 */
	@Override
	public void method_37432() {
		super.method_37432();
		updateButtons();
	}

	@Override
	protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
		context.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF20252D);
		context.method_25294(field_2776 + 8, field_2800 + 29, field_2776 + 91, field_2800 + 143, 0xFF12171D);
		context.method_25294(field_2776 + 97, field_2800 + 29, field_2776 + 230, field_2800 + 143, 0xFF12171D);
		context.method_25294(field_2776 + 236, field_2800 + 29, field_2776 + 324, field_2800 + 143, 0xFF12171D);
		context.method_25294(field_2776 + 76, field_2800 + 154, field_2776 + 256, field_2800 + 242, 0xFF12171D);
		drawSlot(context, field_2776 + 30, field_2800 + 48);
		drawSlot(context, field_2776 + 30, field_2800 + 82);
		// Filter grid of 24 slots, 6 per row at a 20-pixel pitch: i = 7 gives column 1, row 1, so
		// that frame starts at x+122, y+58.
		for (int i = 0; i < 24; i++) {
			drawSlot(context, field_2776 + 102 + (i % 6) * 20, field_2800 + 38 + (i / 6) * 20);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				drawSlot(context, field_2776 + 84 + column * 18, field_2800 + 161 + row * 18);
			}
		}
		// Hotbar row at y+219, four pixels below the last inventory row, which ends at 161 + 3 ×
		// 18 = 215.
		for (int column = 0; column < 9; column++) {
			drawSlot(context, field_2776 + 84 + column * 18, field_2800 + 219);
		}
		int barX = field_2776 + 16;
		int barY = field_2800 + 119;
		// Filled width out of 67 pixels: energy at a quarter of ENERGY_CAPACITY gives 67 × 0.25 =
		// 16.75, rounded to 17, and the 67.0 factor keeps the division in double.
		int fill = (int) Math.round(67.0 * field_2797.getEnergy() / MechanicalAttackerBlockEntity.ENERGY_CAPACITY);
		context.method_25294(barX, barY, barX + 67, barY + 8, 0xFF313944);
		context.method_25294(barX, barY, barX + fill, barY + 8, field_2797.isEnabled() ? 0xFFFF7A24 : 0xFF526170);
	}

	/**
	 * Each frame is a 20×20 border one pixel outside an 18×18 dark square whose top-left corner is
	 * (x, y).
	 */
	private static void drawSlot(class_332 context, int x, int y) {
		context.method_25294(x - 1, y - 1, x + 19, y + 19, 0xFF4C5867);
		context.method_25294(x, y, x + 18, y + 18, 0xFF0D1218);
	}

	@Override
	protected void method_2388(class_332 context, int mouseX, int mouseY) {
		context.method_51439(field_22793, field_22785, 10, 9, 0xFFEAF7FF, false);
		context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.attacker_weapon"), 13, 32, 0xFFAFC2D3, false);
		context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.attacker_link"), 13, 70, 0xFFAFC2D3, false);
		context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.attacker_filter"), 102, 18, 0xFF66D9FF, false);
		context.method_51439(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.attacker_controls"), 240, 18, 0xFFAFC2D3, false);
		context.method_51439(field_22793, class_2561.method_43469("gui.ozzz_digital_storage.attacker_energy_short",
				compactAmount(field_2797.getEnergy())), 13, 130, 0xFF66D9FF, false);
		// The stored int is shown as unsigned, so a value of -1 prints as 4294967295.
		context.method_51439(field_22793, class_2561.method_43469("gui.ozzz_digital_storage.attacker_xp",
				Integer.toUnsignedLong(field_2797.getExperience())), 240, 122, 0xFF7DFF72, false);
		context.method_51439(field_22793, class_2561.method_43471(field_2797.isActive()
				? "gui.ozzz_digital_storage.attacker_linked" : "gui.ozzz_digital_storage.attacker_unlinked"),
				13, 103, field_2797.isActive() ? 0xFF7DFF72 : 0xFFFF7777, false);
		context.method_51439(field_22793, field_29347, 85, field_25270, 0xFFAFC2D3, false);
	}

	/**
	 * Abbreviates with one decimal and Locale.ROOT, so the separator is always a dot: 1500 gives
	 * 1.5K, 2345678 gives 2.3M, and 999 stays 999.
	 */
	private static String compactAmount(long amount) {
		if (amount >= 1_000_000) {
			return String.format(Locale.ROOT, "%.1fM", amount / 1_000_000.0);
		}
		if (amount >= 1_000) {
			return String.format(Locale.ROOT, "%.1fK", amount / 1_000.0);
		}
		return Long.toString(amount);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Order: super dims the background and draws the panel and slots, and tooltips come last so
		// they stay on top.
		super.method_25394(context, mouseX, mouseY, delta);
		method_2380(context, mouseX, mouseY);
	}
}
