/*
 * Turns a structure compound (a size list, a palette, and either a block list or a packed cell
 * array) into a checked list of cells, and writes a plan back out in either form. parse resolves
 * each palette entry once, into a state or a failure reason. It then maps every block record to a
 * palette index and counts skipped or substituted entries in two insertion-ordered maps. Those
 * maps also take in the counts that an earlier serialize saved. Paired blocks whose partner does
 * not match are dropped with a warning, and the rest are emitted so that each first half is
 * directly followed by its partner.
 */
package ru.jalneren.compactstorage.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2275;
import net.minecraft.class_2281;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2362;
import net.minecraft.class_2487;
import net.minecraft.class_2496;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2745;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_2771;
import net.minecraft.class_2960;
import net.minecraft.class_5552;
import net.minecraft.class_7923;

/**
 * Строительный план: извлечённые из NBT блоки с уже прочитанными состояниями.
 */
public record StructurePlan(List<Cell> cells, class_2338 size, Map<String, Integer> warnings,
		Map<String, Integer> replacements) {
	/**
	 * Each side is capped at 128 so that every coordinate fits the 7 bits per axis (mask 127) used
	 * by packed cells.
	 */
	public static final int MAX_SIZE = 128;
	/**
	 * 128³ = 2,097,152, so a valid packed coordinate is always below this value; it also clamps
	 * the counts of restored notes.
	 */
	public static final int MAX_VOLUME = 2_097_152;
	/**
	 * Limits the non-air cells left after parsing; the packed array may hold at most twice this
	 * many ints.
	 */
	public static final int MAX_BLOCKS = 32_768;
	public static final int MAX_PALETTE = 4_096;

	/**
	 * Builds a plan with no warning or replacement notes.
	 */
	public StructurePlan(List<Cell> cells, class_2338 size) {
		this(cells, size, Map.of(), Map.of());
	}

	/**
	 * Warnings come first and replacements after; a reason present in both keeps the replacement
	 * count, because putAll overwrites it, but stays in its warning position.
	 */
	public Map<String, Integer> importMessages() {
		Map<String, Integer> messages = new LinkedHashMap<>(warnings);
		messages.putAll(replacements);
		return messages;
	}

	/**
	 * Example: warnings {a=2, b=3} and replacements {c=1} give "Предупреждение: пропущено блоков —
	 * 5; Заменено блоков — 1"; both maps empty give an empty string.
	 */
	public String warningSummary() {
		String skipped = warnings.isEmpty() ? "" : "Предупреждение: пропущено блоков — "
				+ warnings.values().stream().mapToInt(Integer::intValue).sum();
		return skipped + (replacements.isEmpty() ? "" : (skipped.isEmpty() ? "" : "; ")
				+ "Заменено блоков — " + replacements.values().stream().mapToInt(Integer::intValue).sum());
	}

	/**
	 * One placed state at a position inside the structure.
	 */
	public record Cell(class_2338 pos, class_2680 state) {
		/**
		 * A class_2362 block holding something other than class_2246.field_10124 costs one
		 * class_1802.field_8074 and one item of its content; any other block costs materialCount
		 * of its own item, or nothing when that count is 0.
		 */
		public java.util.Map<class_1792, Integer> materials() {
			if (state.method_26204() instanceof class_2362 pot && pot.method_16231() != class_2246.field_10124)
				return java.util.Map.of(class_1802.field_8074, 1, pot.method_16231().method_8389(), 1);
			return materialCount() == 0 ? java.util.Map.of()
					: java.util.Map.of(state.method_26204().method_8389(), materialCount());
		}

		/**
		 * Marks the second half of one of three paired block kinds, each recognised by one
		 * property value.
		 */
		public boolean secondary() {
			return state.method_26204() instanceof class_2323
					&& state.method_11654(class_2741.field_12533) == class_2756.field_12609
					|| state.method_26204() instanceof class_2244
					&& state.method_11654(class_2741.field_12483) == class_2742.field_12560
					|| state.method_26204() instanceof class_2281
					&& state.method_11654(class_2741.field_12506) == class_2745.field_12571;
		}

		/**
		 * Returns where the other half should stand: a class_2281 block that is not field_12569
		 * steps in the method_9758 direction, a class_2323 block steps one way or the other by
		 * secondary, and a class_2244 block steps along its field_12481 facing or its opposite;
		 * all other blocks return null.
		 */
		public class_2338 partner() {
			if (state.method_26204() instanceof class_2281
					&& state.method_11654(class_2741.field_12506) != class_2745.field_12569)
				return pos.method_10093(class_2281.method_9758(state));
			if (state.method_26204() instanceof class_2323)
				return secondary() ? pos.method_10074() : pos.method_10084();
			if (state.method_26204() instanceof class_2244)
				return pos.method_10093(secondary()
						? state.method_11654(class_2741.field_12481).method_10153()
						: state.method_11654(class_2741.field_12481));
			return null;
		}

		/**
		 * The order matters: class_2281 is tested before secondary, so both of its halves cost 1,
		 * while other second halves cost 0. Next comes the field_12485 value worth 2, then the
		 * first of four integer properties present; for example, a field_12536 value of 3 costs 3.
		 */
		public int materialCount() {
			if (state.method_26204() instanceof class_2281) return 1;
			if (secondary()) return 0;
			if (state.method_28498(class_2741.field_12485)
					&& state.method_11654(class_2741.field_12485) == class_2771.field_12682) return 2;
			if (state.method_28498(class_2741.field_12536)) return state.method_11654(class_2741.field_12536);
			if (state.method_28498(class_2741.field_27220)) return state.method_11654(class_2741.field_27220);
			if (state.method_28498(class_2741.field_12543)) return state.method_11654(class_2741.field_12543);
			if (state.method_28498(class_2741.field_12509)) return state.method_11654(class_2741.field_12509);
			return 1;
		}
	}

	/**
	 * Structural errors throw IllegalArgumentException, while problems with single blocks become
	 * warning counts.
	 */
	public static StructurePlan parse(class_2487 root) {
		// Tag type 3 asks for a list of ints; anything but exactly three values is rejected.
		class_2499 dimensions = root.method_10554("size", 3);
		if (dimensions.size() != 3)
			throw new IllegalArgumentException("Нужен формат структуры: size, palette, blocks");
		class_2338 size = new class_2338(
				dimensions.method_10600(0), dimensions.method_10600(1), dimensions.method_10600(2));
		if (size.method_10263() < 1 || size.method_10264() < 1 || size.method_10260() < 1
				|| size.method_10263() > MAX_SIZE || size.method_10264() > MAX_SIZE
				|| size.method_10260() > MAX_SIZE)
			throw new IllegalArgumentException("Размер каждой стороны: от 1 до " + MAX_SIZE + " блоков");

		class_2499 palette = root.method_10554("palette", 10);
		class_2499 blocks = root.method_10554("blocks", 10);
		// When PackedCells is present it replaces the block list; it holds (coordinate, palette
		// index) pairs, so its length must be even.
		int[] packed = root.method_10545("PackedCells") ? root.method_10561("PackedCells") : null;
		if (packed != null && (packed.length % 2 != 0 || packed.length > MAX_BLOCKS * 2))
			throw new IllegalArgumentException("Повреждён компактный план");
		// The block list may hold 64 × 32,768 = 2,097,152 entries before parsing stops, because
		// air and failed entries are dropped later.
		if (palette.isEmpty() || palette.size() > MAX_PALETTE || blocks.size() > MAX_BLOCKS * 64)
			throw new IllegalArgumentException("Некорректная палитра или слишком большая структура");

		List<class_2680> states = new ArrayList<>();
		List<String> reasons = new ArrayList<>();
		List<String> substitutions = new ArrayList<>();
		Map<String, Integer> warnings = new LinkedHashMap<>();
		Map<String, Integer> replacements = new LinkedHashMap<>();
		// Restores notes written by serialize: at most 128 are read, each reason is cut to 180
		// characters, and each count is clamped to 1..MAX_VOLUME (Count 0 becomes 1). Equal
		// reasons are summed.
		class_2499 savedReplacements = root.method_10554("ImportReplacements", 10);
		for (int i = 0; i < Math.min(128, savedReplacements.size()); i++) {
			class_2487 note = savedReplacements.method_10602(i);
			String reason = note.method_10558("Reason");
			if (!reason.isBlank())
				replacements.merge(reason.substring(0, Math.min(180, reason.length())),
						Math.max(1, Math.min(MAX_VOLUME, note.method_10550("Count"))), Integer::sum);
		}
		class_2499 savedWarnings = root.method_10554("ImportWarnings", 10);
		for (int i = 0; i < Math.min(128, savedWarnings.size()); i++) {
			class_2487 warning = savedWarnings.method_10602(i);
			String reason = warning.method_10558("Reason");
			if (!reason.isBlank())
				warnings.merge(reason.substring(0, Math.min(180, reason.length())),
						Math.max(1, Math.min(MAX_VOLUME, warning.method_10550("Count"))), Integer::sum);
		}
		// Each palette index gets exactly one entry in states, reasons and substitutions, so the
		// three lists stay aligned by index.
		for (int i = 0; i < palette.size(); i++) {
			class_2487 tag = palette.method_10602(i);
			String substitution = "";
			try {
				class_2487 resolved = BuildingCompatibility.substitute(tag);
				// The comparison is by reference, so only a new compound returned by substitute is
				// recorded as a replacement.
				if (resolved != tag) substitution = "Замена: " + tag.method_10558("Name")
						+ " → " + resolved.method_10558("Name");
				tag = resolved;
				// The id is checked against the block registry before the state is read, so an
				// unknown name fails with its own message.
				class_2960 id = class_2960.method_12829(tag.method_10558("Name"));
				if (id == null || !class_7923.field_41175.method_10250(id))
					throw new IllegalArgumentException("Неизвестный блок: " + tag.method_10558("Name"));
				class_2680 state = class_2512.method_10681(class_7923.field_41175.method_46771(), tag);
				class_2487 props = tag.method_10562("Properties");
				// Every stored property must exist on the block and have a parseable value;
				// otherwise the whole palette entry fails.
				for (String name : props.method_10541()) {
					var property = state.method_26204().method_9595().method_11663(name);
					if (property == null || property.method_11900(props.method_10558(name)).isEmpty())
						throw new IllegalArgumentException(
								"Непонятное свойство: " + id + "/" + name);
				}
				// Накопленные ресурсы и рабочие состояния сбрасываются к значениям по умолчанию блока.
				for (var property : state.method_28501()) {
					// The block's default state is the reference. When state.method_31709() is
					// false, a non-default accumulated value rejects the entry; when it is true,
					// the value is reset.
					String name = property.method_11899();
					if ((name.startsWith("age") || name.equals("level") || name.equals("charges")
							|| name.equals("honey_level")) && !state.method_11654(property).equals(
							state.method_26204().method_9564().method_11654(property))) {
						if (!state.method_31709())
							throw new IllegalArgumentException("Нельзя импортировать накопленный ресурс или рост: " + id + "/" + name);
						state = resetProperty(state, property);
					}
					// For states where method_31709 holds, these working flags are reset to their
					// defaults whatever value they were stored with.
					if (state.method_31709() && (name.equals("lit") || name.equals("powered")
							|| name.equals("triggered") || name.startsWith("has_")
							|| name.equals("occupied") || name.equals("active")
							|| name.equals("working") || name.equals("open")
							|| name.startsWith("slot_") && name.endsWith("_occupied"))) state = resetProperty(state, property);
				}
				// Every class_2244 state is stored with field_12528 set to false.
				if (state.method_26204() instanceof class_2244)
					state = state.method_11657(class_2741.field_12528, false);
				if (state.method_31709() && state.method_28498(class_2741.field_12508))
					state = state.method_11657(class_2741.field_12508, false);
				// Блоки, которые пока нельзя безопасно установить, отклоняются.
				if (!state.method_26215() && (
						state.method_26204() instanceof class_5552
						|| state.method_26204() instanceof class_2496
						|| state.method_26204().method_8389() == class_1802.field_8162
						&& (!(state.method_26204() instanceof class_2362 pot)
								|| pot.method_16231().method_8389() == class_1802.field_8162)
						|| state.method_26204() instanceof class_2320 || !state.method_26227().method_15769()
						|| state.method_26204() == class_2246.field_9987
						|| state.method_26204() instanceof class_2275
						&& state.method_26204() != class_2246.field_10593))
					throw new IllegalArgumentException(
							"Пока не поддерживается безопасная установка: " + id);
				// An empty reason marks a palette entry that read successfully.
				states.add(state);
				reasons.add("");
				substitutions.add(substitution);
			} catch (RuntimeException exception) {
				// A failed entry keeps its slot as null; its reason is the exception message, or
				// the block name when there is no message.
				states.add(null);
				reasons.add(exception.getMessage() == null
						? "Не прочитан блок: " + tag.method_10558("Name")
						: exception.getMessage());
				substitutions.add("");
			}
		}

		List<Cell> cells = new ArrayList<>();
		// Used to reject any position that appears twice.
		Set<class_2338> seen = new HashSet<>();
		for (int i = 0; i < (packed == null ? blocks.size() : packed.length / 2); i++) {
			class_2338 pos; int index;
			if (packed != null) {
				// Example: coordinates 16,513 = 1 + 1·128 + 1·16,384 decode to (1, 1, 1).
				int coordinates = packed[i * 2]; index = packed[i * 2 + 1];
				if (coordinates < 0 || coordinates >= MAX_VOLUME || index < 0 || index >= states.size())
					throw new IllegalArgumentException("Повреждён компактный блок");
				pos = new class_2338(coordinates & 127, coordinates >>> 7 & 127, coordinates >>> 14 & 127);
			} else {
				class_2487 tag = blocks.method_10602(i);
				index = tag.method_10550("state"); class_2499 posList = tag.method_10554("pos", 3);
				// A malformed list entry is counted and skipped, whereas a malformed packed entry
				// aborts the whole parse.
				if (posList.size() != 3 || index < 0 || index >= states.size()) {
					warnings.merge("Некорректная запись блока", 1, Integer::sum); continue;
				}
				pos = new class_2338(posList.method_10600(0), posList.method_10600(1), posList.method_10600(2));
			}
			// Positions must lie inside size on every axis; an out-of-range or repeated position
			// aborts.
			if (pos.method_10263() < 0 || pos.method_10264() < 0 || pos.method_10260() < 0
					|| pos.method_10263() >= size.method_10263() || pos.method_10264() >= size.method_10264()
					|| pos.method_10260() >= size.method_10260() || !seen.add(pos))
				throw new IllegalArgumentException("Координаты вне структуры или повторяются");
			// A failed palette entry is counted under its reason; states for which method_26215
			// holds are dropped without a note. A replacement is counted once per placed cell.
			if (states.get(index) == null) warnings.merge(reasons.get(index), 1, Integer::sum);
			else if (!states.get(index).method_26215()) {
				cells.add(new Cell(pos, states.get(index)));
				if (!substitutions.get(index).isEmpty()) replacements.merge(substitutions.get(index), 1, Integer::sum);
			}
		}
		// The limit is checked after air and failed entries are removed.
		if (cells.isEmpty() || cells.size() > MAX_BLOCKS)
			throw new IllegalArgumentException("Постройка должна содержать 1–" + MAX_BLOCKS + " непустых блоков");
		// Sorts by the second coordinate, then the third, then the first, so cells come in layers
		// along the second axis.
		cells.sort(Comparator.comparingInt((Cell c) -> c.pos().method_10264())
				.thenComparingInt(c -> c.pos().method_10260())
				.thenComparingInt(c -> c.pos().method_10263()));
		// Парные блоки без согласованной второй половины удаляются с предупреждением.
		Map<class_2338, Cell> byPos = new HashMap<>();
		// Built before pair removal, so the grouping below can still look up partners.
		cells.forEach(cell -> byPos.put(cell.pos(), cell));
		Set<class_2338> invalidPairs = new HashSet<>();
		for (Cell cell : cells) {
			if (cell.partner() == null) continue;
			Cell other = byPos.get(cell.partner());
			// The partner must equal this state with only the pairing property switched to the
			// other half's value, so both halves must agree on every other property.
			class_2680 expected = cell.state().method_26204() instanceof class_2281
					? cell.state().method_11657(class_2741.field_12506,
							cell.secondary() ? class_2745.field_12574 : class_2745.field_12571)
					: cell.state().method_26204() instanceof class_2323
					? cell.state().method_11657(class_2741.field_12533,
							cell.secondary() ? class_2756.field_12607 : class_2756.field_12609)
					: cell.state().method_11657(class_2741.field_12483,
							cell.secondary() ? class_2742.field_12557 : class_2742.field_12560);
			// Only this cell is marked; the removal step below also drops its partner.
			if (other == null || !other.state().equals(expected)) invalidPairs.add(cell.pos());
		}
		// A cell is removed when it or its partner is marked, and each removed cell adds one
		// warning under its block id, so a broken pair usually counts twice.
		cells.removeIf(cell -> {
			if (!invalidPairs.contains(cell.pos())
					&& (cell.partner() == null || !invalidPairs.contains(cell.partner())))
				return false;
			warnings.merge("Неполная пара: "
					+ class_7923.field_41175.method_10221(cell.state().method_26204()), 1, Integer::sum);
			return true;
		});
		// Second halves are skipped here and appended right after their first half, which keeps
		// the sorted order of the first halves.
		List<Cell> grouped = new ArrayList<>();
		for (Cell cell : cells) {
			if (cell.secondary()) continue;
			grouped.add(cell);
			if (cell.partner() != null) grouped.add(byPos.get(cell.partner()));
		}
		// The error names the first warning in insertion order, if there is one.
		if (grouped.isEmpty())
			throw new IllegalArgumentException("Нет поддерживаемых блоков для строительства"
					+ (warnings.isEmpty() ? "" : ": " + warnings.keySet().iterator().next()));
		return new StructurePlan(List.copyOf(grouped), size,
				Collections.unmodifiableMap(warnings),
				Collections.unmodifiableMap(replacements));
	}

	/**
	 * Typed helper that sets one property back to the block's default value, so that a wildcard
	 * property from the loop can be passed.
	 */
	private static <T extends Comparable<T>> class_2680 resetProperty(class_2680 state,
			class_2769<T> property) {
		return state.method_11657(property, state.method_26204().method_9564().method_11654(property));
	}

	/**
	 * Writes the list form, with a "blocks" list of per-block compounds.
	 */
	public class_2487 toNbt() {
		return serialize(false);
	}

	/**
	 * Writes the packed form, with a PackedCells int array.
	 */
	public class_2487 toCompactNbt() {
		return serialize(true);
	}

	/**
	 * The palette is built in cell order, and each distinct state gets the next index when it is
	 * first seen, so equal states share one entry.
	 */
	private class_2487 serialize(boolean compact) {
		class_2487 root = new class_2487();
		root.method_10566("size", ints(size));
		class_2499 palette = new class_2499();
		class_2499 blocks = new class_2499();
		Map<class_2680, Integer> states = new HashMap<>();
		int[] packed = compact ? new int[cells.size() * 2] : null;
		int offset = 0;
		for (Cell cell : cells) {
			Integer index = states.get(cell.state());
			if (index == null) {
				index = states.size(); states.put(cell.state(), index);
				palette.add(class_2512.method_10686(cell.state()));
			}
			if (compact) {
				// This is the inverse of the decoding in parse; it holds because every coordinate
				// is below 128.
				packed[offset++] = cell.pos().method_10263() | cell.pos().method_10264() << 7
						| cell.pos().method_10260() << 14;
				packed[offset++] = index;
			} else {
				class_2487 block = new class_2487();
				block.method_10569("state", index);
				block.method_10566("pos", ints(cell.pos())); blocks.add(block);
			}
		}
		root.method_10566("palette", palette);
		// Only one block form is written, and parse reads PackedCells first when it is present.
		if (compact) root.method_10539("PackedCells", packed); else root.method_10566("blocks", blocks);
		class_2499 notes = new class_2499();
		// At most 128 notes of each kind are written, the same number parse reads back.
		warnings.entrySet().stream().limit(128).forEach(entry -> {
			class_2487 note = new class_2487(); note.method_10582("Reason", entry.getKey());
			note.method_10569("Count", entry.getValue()); notes.add(note);
		});
		if (!notes.isEmpty()) root.method_10566("ImportWarnings", notes);
		class_2499 swaps = new class_2499();
		replacements.entrySet().stream().limit(128).forEach(entry -> {
			class_2487 note = new class_2487(); note.method_10582("Reason", entry.getKey());
			note.method_10569("Count", entry.getValue()); swaps.add(note);
		});
		if (!swaps.isEmpty()) root.method_10566("ImportReplacements", swaps);
		return root;
	}

	/**
	 * Writes the three coordinates in constructor order, the same order parse reads them.
	 */
	private static class_2499 ints(class_2338 pos) {
		class_2499 list = new class_2499();
		list.add(class_2497.method_23247(pos.method_10263()));
		list.add(class_2497.method_23247(pos.method_10264()));
		list.add(class_2497.method_23247(pos.method_10260()));
		return list;
	}
}
