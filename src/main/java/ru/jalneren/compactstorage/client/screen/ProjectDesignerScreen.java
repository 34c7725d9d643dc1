/*
 * Drives a structure-building block from the client. Text from the input field or the clipboard
 * becomes a StructurePlan that is sent as an UPLOAD packet, while the control buttons send numeric
 * ids through field_1761.method_2900. Whenever designer.clearanceRequest() is non-null the screen
 * turns modal. method_25394 then hides ordinaryWidgets and shows the yes/no pair on top, the input
 * overrides swallow other input, and the answer goes out as a CLEARANCE packet.
 */
package ru.jalneren.compactstorage.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2522;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_465;

import org.lwjgl.glfw.GLFW;

import ru.jalneren.compactstorage.CompactStorageMod;
import ru.jalneren.compactstorage.block.ProjectDesignerBlockEntity;
import ru.jalneren.compactstorage.project.ProjectNetworking;
import ru.jalneren.compactstorage.project.StructureImport;
import ru.jalneren.compactstorage.project.StructurePlan;
import ru.jalneren.compactstorage.screen.ProjectDesignerScreenHandler;

/** Экран Project Designer с импортом и ходом строительства. */
@Environment(EnvType.CLIENT)
public final class ProjectDesignerScreen extends class_465<ProjectDesignerScreenHandler> {
	private class_342 input;
	private class_4185 reset;
	private class_4185 clearYes;
	private class_4185 clearNo;
	/**
	 * Every widget added before the yes/no pair, collected once in method_25426; method_25394
	 * shows or hides them all together depending on the prompt.
	 */
	private List<class_339> ordinaryWidgets = List.of();

	/**
	 * Derived from the designer each time rather than stored, so the prompt opens and closes as
	 * the request appears or clears.
	 */
	private boolean confirming() {
		return field_2797.designer.clearanceRequest() != null;
	}

	/**
	 * Last import outcome; when non-empty it replaces designer.status() on the status line, and
	 * warning picks yellow over red. action clears both.
	 */
	private String error = "";
	private boolean warning;

	public ProjectDesignerScreen(ProjectDesignerScreenHandler handler, class_1661 inventory, class_2561 title) {
		super(handler, inventory, title);
		this.field_2792 = 320;
		this.field_2779 = 260;
		this.field_25269 = 79;
		this.field_25270 = 166;
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		reset = method_37063(class_4185.method_46430(class_2561.method_43471("gui.ozzz_digital_storage.reset_scheme"),
				b -> action(5)).method_46434(field_2776 + 210, field_2800 + 5, 98, 16).method_46431());
		// Also refreshed on every frame in method_25394, so it follows canResetPlan while the
		// screen is open.
		reset.field_22763 = field_2797.designer.canResetPlan();
		method_37063(class_4185.method_46430(class_2561.method_43470("Материалы"),
				b -> field_22787.method_1507(new ProjectMaterialsScreen(this, field_2797))).method_46434(field_2776 + 210, field_2800 + 24, 98, 16).method_46431());
		input = method_37063(new class_342(field_22793, field_2776 + 12, field_2800 + 73, 296, 18,
				class_2561.method_43470("SNBT или путь к постройке")));
		// The field keeps at most 4096 characters, so longer SNBT has to come through the
		// clipboard button, which upload caps at 1,048,576 characters.
		input.method_1880(4096);
		input.method_47404(class_2561.method_43470("Путь: .nbt / .schem / .schematic / .litematic"));
		method_37063(class_4185.method_46430(class_2561.method_43470("Загрузить"), b -> upload(input.method_1882()))
				.method_46434(field_2776 + 12, field_2800 + 95, 90, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("SNBT из буфера"),
				b -> upload(field_22787.field_1774.method_1460())).method_46434(field_2776 + 108, field_2800 + 95, 126, 20).method_46431());
		// Ids sent by action: 3 and 4 for these two buttons, 0 start, 1 stop, 2 cancel, and 5 for
		// the reset button.
		method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> action(3))
				.method_46434(field_2776 + 240, field_2800 + 95, 32, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> action(4))
				.method_46434(field_2776 + 276, field_2800 + 95, 32, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Старт / продолжить"), b -> action(0))
				.method_46434(field_2776 + 12, field_2800 + 121, 130, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Стоп"), b -> action(1))
				.method_46434(field_2776 + 148, field_2800 + 121, 70, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Отмена"), b -> action(2))
				.method_46434(field_2776 + 224, field_2800 + 121, 84, 20).method_46431());
		// Must run before clearYes and clearNo are added; collected afterwards, the pair would be
		// hidden along with the rest while the prompt is showing.
		ordinaryWidgets = this.method_25396().stream().filter(class_339.class::isInstance)
				.map(class_339.class::cast).toList();
		clearYes = method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), b -> confirm(true))
				.method_46434(field_2776 + 65, field_2800 + 192, 88, 20).method_46431());
		clearNo = method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), b -> confirm(false))
				.method_46434(field_2776 + 167, field_2800 + 192, 88, 20).method_46431());
		clearNo.field_22764 = clearYes.field_22764 = false;
	}

	/**
	 * Does nothing without a pending request, without a local player, or when mayConfirmClearance
	 * refuses the id from method_5667.
	 */
	private void confirm(boolean accepted) {
		UUID request = field_2797.designer.clearanceRequest();
		if (request == null || field_22787.field_1724 == null
				|| !field_2797.designer.mayConfirmClearance(field_22787.field_1724.method_5667())) { return; }
		// Fields are written in a fixed order: field_7763 as a varint, the request UUID, then the
		// answer.
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(field_2797.field_7763);
		buffer.method_10797(request);
		buffer.method_52964(accepted);
		ClientPlayNetworking.send(ProjectNetworking.CLEARANCE, buffer);
	}

	/**
	 * Clears any import message first, so the status line falls back to designer.status().
	 */
	private void action(int id) {
		this.error = "";
		this.warning = false;
		if (field_22787.field_1761 != null) {
			field_22787.field_1761.method_2900(field_2797.field_7763, id);
		}
	}

	private void upload(String value) {
		this.warning = false;
		// A plan cannot be replaced while the designer has a job; the message stays until the next
		// action or upload.
		if (field_2797.designer.hasJob()) {
			error = "Сначала завершите или отмените стройку";
			return;
		}
		try {
			// Measured on the raw text before strip, so surrounding whitespace counts toward the
			// 1,048,576-character cap.
			if (value.length() > 1_048_576) { throw new IllegalArgumentException("Код больше 1 МиБ"); }
			value = value.strip();
			class_2487 raw;
			if (value.startsWith("{")) {
				raw = class_2522.method_10718(value);
			} else {
				// Drops one pair of enclosing double quotes, as in a path copied with quotes
				// around it.
				if (value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
				Path path = Path.of(value);
				String lower = value.toLowerCase(Locale.ROOT);
				// One message covers three rejections: a relative path, an extension outside the
				// four listed (compared in lower case, so .NBT passes), or a file over 8,388,608
				// bytes. Files.size on a missing file throws into the catch below.
				if (!path.isAbsolute() || List.of(".nbt", ".schem", ".schematic", ".litematic").stream()
						.noneMatch(lower::endsWith) || Files.size(path) > 8L * 1024 * 1024) {
					throw new IllegalArgumentException("Нужен полный путь к NBT/SCHEM/SCHEMATIC/LITEMATIC до 8 МиБ");
				}
				// Read with a 64 MiB limit handed to the reader, eight times the accepted file
				// size.
				raw = class_2507.method_30613(path, class_2505.method_53899(64L * 1024 * 1024));
			}
			StructurePlan plan = StructurePlan.parse(StructureImport.convert(raw));
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(field_2797.field_7763);
			buffer.method_10794(plan.toCompactNbt());
			// Checked after the varint and compact NBT are written, so the 1,048,576-byte limit
			// covers the whole payload.
			if (buffer.readableBytes() > 1_048_576) throw new IllegalArgumentException("Структура слишком велика");
			ClientPlayNetworking.send(ProjectNetworking.UPLOAD, buffer);
			// The plan has already been sent here; a non-empty warning summary is only kept in
			// error with warning set, so it shows in yellow.
			this.error = plan.warningSummary();
			this.warning = !error.isEmpty();
			if (this.warning && field_22787.field_1724 != null) {
				field_22787.field_1724.method_7353(class_2561.method_43470(error), false);
				// At most 30 entries go to chat, while the full map is logged below.
				plan.importMessages().entrySet().stream().limit(30).forEach(entry -> field_22787.field_1724.method_7353(
						class_2561.method_43470(entry.getKey() + " ×" + entry.getValue()), false));
				if (plan.importMessages().size() > 30) {
					field_22787.field_1724.method_7353(class_2561.method_43470("Остальные предупреждения — в журнале игры"), false);
				}
			}
			if (warning) CompactStorageMod.LOGGER.warn("Project Designer import warnings: {}", plan.importMessages());
		} catch (Exception e) {
			// A failure before the send leaves nothing sent; an exception without a message gets a
			// generic text.
			this.error = e.getMessage() == null ? "Не удалось прочитать структуру" : e.getMessage();
			CompactStorageMod.LOGGER.warn("Project Designer import failed: {}", this.error);
		}
	}


	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// While prompting every key is consumed; Escape declines for a player allowed to answer
		// and otherwise calls method_25419 without sending any answer.
		if (confirming()) {
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
				if (field_22787.field_1724 != null && field_2797.designer.mayConfirmClearance(field_22787.field_1724.method_5667())) confirm(false);
				else method_25419();
			}
			return true;
		}
		// While the field has focus, keys other than Escape go to it alone and never reach the
		// super handler.
		if (this.input.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
			this.input.method_25404(keyCode, scanCode, modifiers);
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char ch, int mod) { return confirming() || super.method_25400(ch, mod); }
	/**
	 * Clicks go straight to the two prompt buttons, bypassing the hidden widgets, and count as
	 * handled whether or not either button took them.
	 */
	@Override
	public boolean method_25402(double mx, double my, int button) {
		if (confirming()) {
			clearYes.method_25402(mx, my, button);
			clearNo.method_25402(mx, my, button);
			return true;
		}
		return super.method_25402(mx, my, button);
	}

	@Override
	public boolean method_25403(double mx, double my, int button, double dx, double dy) {
		return confirming() || super.method_25403(mx, my, button, dx, dy);
	}

	@Override
	public boolean method_25406(double mx, double my, int button) {
		return confirming() || super.method_25406(mx, my, button);
	}

	@Override
	protected void method_2389(class_332 ctx, float delta, int mx, int my) {
		ctx.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF20262D);
		ctx.method_25294(field_2776 + 16, field_2800 + 40, field_2776 + 36, field_2800 + 60, 0xFF536572);
		// Draws a dark 18×18 square, offset one pixel up and left, behind each slot whose
		// field_7874 is not 0, at its field_7873 and field_7872 position.
		for (class_1735 slot : field_2797.field_7761) {
			if (slot.field_7874 != 0) {
				ctx.method_25294(field_2776 + slot.field_7873 - 1, field_2800 + slot.field_7872 - 1,
						field_2776 + slot.field_7873 + 17, field_2800 + slot.field_7872 + 17, 0xFF10151B);
			}
		}
	}

	@Override
	protected void method_2388(class_332 ctx, int mx, int my) {
		ctx.method_51439(field_22793, field_22785, 12, 12, 0xE7F8FF, false);
		ProjectDesignerBlockEntity be = field_2797.designer;
		ctx.method_51433(field_22793, "Карта склада", 12, 28, 0x85DBEC, false);
		// Capacity is fixed at 100000 in the text, and the cost shown is 100 per unit of speed:
		// speed 4 reads 4 бл/с; 400 Э/блок.
		ctx.method_51433(field_22793, "Энергия: " + be.energy() + " / 100000 Э", 48, 43, 0x85DBEC, false);
		ctx.method_51433(field_22793, "Скорость: " + be.speed() + " бл/с; "
			+ 100 * be.speed() + " Э/блок",
			48, 57, 0xDDDDDD, false);
		// Cut to 296 pixels so it ends at x 308; the hover tooltip in method_25394 shows the full
		// text.
		ctx.method_51433(field_22793, this.field_22793.method_27523(
			this.error.isEmpty() ? be.status() : this.error, 296), 12, 146,
			this.error.isEmpty() ? 0x85DBEC : warning ? 0xFFD36E : 0xFF7777, false);
		// The ternary binds looser than +, so a non-zero sitePhase shows siteProgress alone;
		// otherwise preparing with 30 seconds left while stopped reads После подготовки: 30 с
		// (пауза).
		ctx.method_51433(field_22793, be.sitePhase() != 0 ? be.siteProgress() : (be.preparing()
			? "После подготовки: " : "Осталось: ") + be.remainingSeconds() + " с" + (be.running() ? "" : " (пауза)"),
			12, 157, 0xDDDDDD, false);
	}

	@Override
	public void method_25394(class_332 ctx, int mx, int my, float delta) {
		this.reset.field_22763 = field_2797.designer.canResetPlan();
		boolean prompt = confirming();
		ordinaryWidgets.forEach(widget -> widget.field_22764 = !prompt);
		clearNo.field_22764 = clearYes.field_22764 = prompt;
		// The pair is shown to everyone while prompting but active only for a player the designer
		// accepts; others see the initiator note below.
		this.clearYes.field_22763 = this.clearNo.field_22763 = field_22787.field_1724 != null
			&& field_2797.designer.mayConfirmClearance(field_22787.field_1724.method_5667());
		super.method_25394(ctx, mx, my, delta);
		if (prompt) {
			// Raised 500 along z so the cover rectangle and text sit above everything super drew;
			// the pose is popped before returning.
			ctx.method_51448().method_22903();
			ctx.method_51448().method_46416(0, 0, 500);
			ctx.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFF20262D);
			ctx.method_51440(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.clearance_title"), field_2776 + 20, field_2800 + 24, 280, 0xFFE7F8FF);
			class_2338 size = field_2797.designer.plan().size();
			ctx.method_51440(field_22793, class_2561.method_43469("gui.ozzz_digital_storage.clearance_size",
					size.method_10263(), size.method_10264(), size.method_10260(), field_2797.designer.clearanceObstacleCount()), field_2776 + 20, field_2800 + 42, 280, 0xFF85DBEC);
			ctx.method_51440(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.clearance_warning"), field_2776 + 20, field_2800 + 72, 280, 0xFFFFD36E);
			if (!clearYes.field_22763) ctx.method_51440(field_22793, class_2561.method_43471("gui.ozzz_digital_storage.clearance_initiator"), field_2776 + 20, field_2800 + 154, 280, 0xFF85DBEC);
			// Drawn here inside the raised pose so they appear above the cover rectangle.
			clearYes.method_25394(ctx, mx, my, delta);
			clearNo.method_25394(ctx, mx, my, delta);
			ctx.method_51448().method_22909();
			// Returning early skips method_2380 and the status tooltip while the prompt is up.
			return;
		}
		method_2380(ctx, mx, my);
		// The hover area spans the status line at y 146 (x 12 to 308, y 145 to 156) and shows the
		// untrimmed text as a tooltip.
		if (mx>= field_2776 + 12 && mx< field_2776 + 308 && my>= field_2800 + 145 && my< field_2800 + 156)
			ctx.method_51438(field_22793, class_2561.method_43470(error.isEmpty() ? field_2797.designer.status() : error), mx, my);
	}
}
