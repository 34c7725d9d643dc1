/*
 * Converts a structure tag in one of several layouts into one output tag with "size", "palette"
 * and "blocks" entries. convert picks a reader by which keys the input has. The sponge, litematic
 * and legacy readers each decode cell positions and block states and feed them to a Builder. The
 * Builder drops air and rejects conflicting overlaps. Its finish call then numbers the distinct
 * states and writes the result. Each size check and each corrupt-array check throws
 * IllegalArgumentException, so a caller gets either a complete tag or an exception.
 */
package ru.jalneren.compactstorage.project;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_3580;

public final class StructureImport {
  private StructureImport() {}

  public static class_2487 convert(class_2487 source) {
    // A source that already has a "size" entry of type 9 is returned as is, with none of the size
    // or palette checks below.
    if (source.method_10573("size", 9)) return source;
    if (source.method_10573("Regions", 10)) return litematic(source);
    // Legacy and Sponge data may sit under a "Schematic" wrapper, so the format probes run on the
    // inner tag when there is one.
    class_2487 schematic = source.method_10573("Schematic", 10) ? source.method_10562("Schematic") : source;
    if (schematic.method_10573("Blocks", 7)) return legacy(schematic);
    if (schematic.method_10545("Width")) return sponge(schematic);
    throw new IllegalArgumentException("Не распознан формат структуры: NBT, Sponge, Litematica или Schematic");
  }

  /**
   * Validates that each side is within 1..StructurePlan.MAX_SIZE and returns the cell count, e.g.
   * 16×8×16 gives 2048.
   */
  private static int volume(int x, int y, int z) {
    if (x < 1 || y < 1 || z < 1 || x > StructurePlan.MAX_SIZE || y > StructurePlan.MAX_SIZE || z > StructurePlan.MAX_SIZE)
      throw new IllegalArgumentException("Размер каждой стороны: от 1 до 128 блоков");
    return x * y * z;
  }

  private static class_2487 unknown(String path) {
    class_2487 state = new class_2487();
    state.method_10582("Name", "unreadable:" + path);
    return state;
  }

  /**
   * Parses "name[key=value,...]" into a Name plus a Properties tag, e.g.
   * "minecraft:oak_stairs[facing=east,half=top]". Without a closing ']' the result is a
   * placeholder. A property without exactly one '=' also gives a placeholder. Splitting with limit
   * -1 keeps "a=" as key a with an empty value, while "a=b=c" is rejected. "name[]" yields an
   * empty Properties tag.
   */
  private static class_2487 state(String value) {
    class_2487 state = new class_2487();
    class_2487 properties = new class_2487();
    int start = value.indexOf('[');

    state.method_10582("Name", start < 0 ? value : value.substring(0, start));

    if (start >= 0) {
      if (!value.endsWith("]")) return unknown("invalid_state");
      String body = value.substring(start + 1, value.length() - 1);

      if (!body.isEmpty()) {
        for (String property : body.split(",")) {
          String[] parts = property.split("=", -1);
          if (parts.length != 2) return unknown("invalid_property");
          properties.method_10582(parts[0], parts[1]);
        }
      }

      state.method_10566("Properties", properties);
    }

    return state;
  }

  private static class_2487 sponge(class_2487 nbt) {
    int version = nbt.method_10550("Version");
    if (version < 1 || version > 3) throw new IllegalArgumentException("Версия Sponge Schematic не поддерживается: " + version);

    // Masking reads the stored shorts as unsigned, so a stored -1 becomes 65535 and is then
    // rejected by volume.
    int width = nbt.method_10568("Width") & 0xFFFF;
    int height = nbt.method_10568("Height") & 0xFFFF;
    int lengthAxis = nbt.method_10568("Length") & 0xFFFF;
    int volume = volume(width, height, lengthAxis);
    // Version 3 nests the palette and data under "Blocks" and names the array "Data", while
    // versions 1 and 2 keep them at top level as "BlockData".
    class_2487 blocks = version == 3 ? nbt.method_10562("Blocks") : nbt;
    class_2487 palette = blocks.method_10562("Palette");
    if (palette.method_33133() || palette.method_10546() > StructurePlan.MAX_PALETTE) throw new IllegalArgumentException("Некорректная палитра Sponge");

    Map<Integer, class_2487> states = new HashMap<>();
    // Palette keys are state strings and values their indices; a negative or repeated index throws
    // instead of silently replacing a state.
    for (String key : palette.method_10541()) {
      int id = palette.method_10550(key);
      if (id < 0 || states.put(id, state(key)) != null)
        throw new IllegalArgumentException("Повтор индекса палитры Sponge");
    }

    byte[] data = blocks.method_10547(version == 3 ? "Data" : "BlockData");
    Builder builder = new Builder();
    int cursor = 0;

    for (int index = 0; index < volume; index++) {
      // Palette indices are stored as varints
      int id = 0;
      int shift = 0;
      while (true) {
        // Each index is a little-endian varint: the low 7 bits of each byte, with the high bit
        // meaning more follows. For example, bytes 0x96 0x01 give 22 | 1<<7 = 150.
        if (cursor >= data.length || shift >= 35) throw new IllegalArgumentException("Повреждён массив блоков Sponge");
        int value = data[cursor++] & 255;
        // A fifth byte may add only 4 bits, so any of its high four bits set, the continuation bit
        // included, is rejected.
        if (shift == 28 && (value & 240) != 0) throw new IllegalArgumentException("Некорректный индекс Sponge");
        id |= (value & 127) << shift;
        shift += 7;
        if ((value & 128) == 0) break;
      }

      class_2487 state = states.get(id);
      // Cells are stored with x varying fastest, then z, then y. With width 4 and length 3, index
      // 17 gives x=1, y=1, z=1, since 1 + 4·(1 + 3·1) = 17. An index absent from the palette
      // becomes a placeholder cell rather than an error.
      builder.add(new class_2338(index % width, index / (width * lengthAxis), index / width % lengthAxis),
          state == null ? unknown("palette_" + id) : state);
    }

    // Bytes left after the last cell mean the array and dimensions disagree.
    if (cursor != data.length) throw new IllegalArgumentException("Лишние данные блоков Sponge");
    return builder.finish(new class_2338(width, height, lengthAxis));
  }

  private static class_2487 litematic(class_2487 nbt) {
    int version = nbt.method_10550("Version");
    if (version < 1 || version > 7) throw new IllegalArgumentException("Версия Litematica не поддерживается: " + version);

    class_2487 regions = nbt.method_10562("Regions");
    if (regions.method_33133() || regions.method_10546() > 256) throw new IllegalArgumentException("Некорректное число областей Litematica");

    Map<String, class_2338> offsets = new TreeMap<>();
    class_2338 min = new class_2338(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    class_2338 max = new class_2338(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    int total = 0;

    // Regions are handled in sorted key order, both here and in the TreeMap, so the output order
    // does not depend on the input map's iteration order.
    for (String key : new TreeSet<>(regions.method_10541())) {
      class_2487 region = regions.method_10562(key);
      class_2338 size = xyz(region.method_10562("Size"));
      class_2338 position = xyz(region.method_10562("Position"));
      // Region sizes may be negative, so sides use absolute values; each region is checked alone,
      // and the running total is capped at MAX_VOLUME.
      total += volume(Math.abs(size.method_10263()), Math.abs(size.method_10264()), Math.abs(size.method_10260()));
      if (total > StructurePlan.MAX_VOLUME) throw new IllegalArgumentException("Слишком большой суммарный объём областей");

      // The region's lowest corner and its opposite corner widen the shared bounding box min..max.
      class_2338 offset = new class_2338(lower(position.method_10263(), size.method_10263()), lower(position.method_10264(), size.method_10264()),
          lower(position.method_10260(), size.method_10260()));
      class_2338 far = offset.method_10069(Math.abs(size.method_10263()) - 1, Math.abs(size.method_10264()) - 1, Math.abs(size.method_10260()) - 1);
      offsets.put(key, offset);
      min = new class_2338(Math.min(min.method_10263(), offset.method_10263()), Math.min(min.method_10264(), offset.method_10264()), Math.min(min.method_10260(), offset.method_10260()));
      max = new class_2338(Math.max(max.method_10263(), far.method_10263()), Math.max(max.method_10264(), far.method_10264()), Math.max(max.method_10260(), far.method_10260()));
    }

    class_2338 area = max.method_10059(min).method_10069(1, 1, 1);
    // Called only to reject a combined bounding box with any side beyond MAX_SIZE; the count it
    // returns is not needed.
    volume(area.method_10263(), area.method_10264(), area.method_10260());
    Builder builder = new Builder();

    for (var entry : offsets.entrySet()) {
      class_2487 region = regions.method_10562(entry.getKey());
      class_2338 size = xyz(region.method_10562("Size"));
      int width = Math.abs(size.method_10263());
      int height = Math.abs(size.method_10264());
      int lengthAxis = Math.abs(size.method_10260());
      class_2499 palette = region.method_10554("BlockStatePalette", 10);
      if (palette.isEmpty() || palette.size() > StructurePlan.MAX_PALETTE) throw new IllegalArgumentException("Некорректная палитра Litematica");

      // Entry width is the bits needed for the largest palette index, never fewer than 2. A
      // palette of 5 needs 3 bits, and a palette of 1 still uses 2.
      int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
      long mask = (1L << bits) - 1L;
      long[] packed = region.method_10565("BlockStates");
      int count = width * height * lengthAxis;
      // The array must hold exactly ceil(count·bits / 64) longs, which also keeps the word+1 read
      // below in bounds.
      if (packed.length != (((long) count * bits) + 63L) / 64L) throw new IllegalArgumentException("Повреждён массив блоков Litematica");

      for (int index = 0; index < count; index++) {
        // Entries may span two longs
        long offset = (long) index * bits;
        int word = (int) (offset >>> 6);
        int bit = (int) (offset & 63L);
        long value = packed[word] >>> bit;
        // With 3 bits, index 21 starts at bit 63 of word 0. Its other two bits come from the low
        // end of word 1, shifted left by 1. When bit is 0 this branch is skipped, so no shift by
        // 64 occurs.
        if (bit + bits > 64) value |= packed[word + 1] << 64 - bit;
        int id = (int) (value & mask);
        // Subtracting min moves every region into a box whose lowest corner is 0,0,0, using the
        // same x, z, y cell order as the Sponge data.
        builder.add(entry.getValue().method_10059(min).method_10069(index % width, index / (width * lengthAxis), index / width % lengthAxis),
            id < palette.size() ? palette.method_10602(id) : unknown("palette_" + id));
      }
    }

    return builder.finish(area);
  }

  /**
   * Returns the lowest coordinate on one axis: position 10 with size -3 covers 8..10, so it
   * returns 10 - 3 + 1 = 8. The long cast keeps Math.abs correct for Integer.MIN_VALUE.
   */
  private static int lower(int position, int size) {
    if (Math.abs((long) position) > 1_000_000L) throw new IllegalArgumentException("Слишком далёкие области Litematica");
    return size < 0 ? position + size + 1 : position;
  }

  private static class_2338 xyz(class_2487 nbt) {
    if (!nbt.method_10545("x") || !nbt.method_10545("y") || !nbt.method_10545("z"))
      throw new IllegalArgumentException("Нет координат области");
    return new class_2338(nbt.method_10550("x"), nbt.method_10550("y"), nbt.method_10550("z"));
  }

  private static class_2487 legacy(class_2487 nbt) {
    int width = nbt.method_10568("Width") & 0xFFFF;
    int height = nbt.method_10568("Height") & 0xFFFF;
    int lengthAxis = nbt.method_10568("Length") & 0xFFFF;
    int volume = volume(width, height, lengthAxis);
    byte[] ids = nbt.method_10547("Blocks");
    byte[] metadata = nbt.method_10547("Data");
    byte[] high = nbt.method_10547("AddBlocks");
    // AddBlocks is optional and packs two 4-bit values per byte, so it needs (volume+1)/2 bytes,
    // e.g. 3 for 5 cells.
    if (ids.length != volume || metadata.length != volume || (high.length != 0 && high.length != (volume + 1) / 2))
      throw new IllegalArgumentException("Повреждён массив старого Schematic");

    Map<Integer, String> mapping = new HashMap<>();
    class_2487 source = nbt.method_10562("SchematicaMapping");
    // The mapping is stored name → number and inverted here to look names up by numeric id.
    for (String key : source.method_10541()) mapping.put(source.method_10550(key), key);

    Builder builder = new Builder();

    for (int index = 0; index < volume; index++) {
      int id = ids[index] & 255;
      // Even cells take the low nibble and odd cells the high one, as bits 8–11 of the id. Byte
      // 0x01 with nibble 2 gives id 513.
      if (high.length > 0) id |= ((high[index / 2] >>> (index % 2 * 4)) & 15) << 8;
      int meta = metadata[index] & 15;
      String mapped = mapping.get(id);
      class_2487 state;

      // Without a mapping, or when the mapping names the same block that class_3580 gives for
      // id<<4, the numeric id plus metadata is converted directly. Ids above 255, or non-zero ids
      // whose base entry is "minecraft:air", become placeholders.
      if (mapped == null || mapped.equals(class_3580.method_15599(id << 4))) {
        if (id > 255 || id != 0 && "minecraft:air".equals(class_3580.method_15599(id << 4)))
          state = unknown("legacy_" + id + "_" + meta);
        else state = (class_2487) class_3580.method_15594(id << 4 | meta).convert(class_2509.field_11560).getValue();
      } else {
        // A remapped name can be used only with metadata 0; any other metadata gives a
        // placeholder.
        state = meta == 0 ? state(mapped) : unknown("legacy_" + id + "_" + meta);
      }

      builder.add(new class_2338(index % width, index / (width * lengthAxis), index / width % lengthAxis), state);
    }

    // Door halves each carry only part of the state; share it between them
    for (var cell : builder.cells.entrySet()) {
      class_2487 state = cell.getValue();
      String name = state.method_10558("Name");
      if (!name.endsWith("_door")) continue;
      class_2487 properties = state.method_10562("Properties");
      if (!properties.method_10558("half").equals("lower")) continue;
      class_2487 upper = builder.cells.get(cell.getKey().method_10084());
      if (upper == null || !upper.method_10558("Name").equals(name)) continue;
      class_2487 upperProperties = upper.method_10562("Properties");
      for (String key : List.of("facing", "open")) upperProperties.method_10582(key, properties.method_10558(key));
      for (String key : List.of("hinge", "powered")) properties.method_10582(key, upperProperties.method_10558(key));
    }

    return builder.finish(new class_2338(width, height, lengthAxis));
  }

  private static final class Builder {
    /**
     * Insertion order fixes both the order of the output blocks and the numbering of the palette.
     */
    final Map<class_2338, class_2487> cells = new LinkedHashMap<>();

    void add(class_2338 pos, class_2487 block) {
      String name = block.method_10558("Name");
      // Air cells are never stored, so they are missing from the output and never count toward the
      // cell limit.
      if (name.equals("minecraft:air") || name.equals("minecraft:cave_air") || name.equals("minecraft:void_air")) return;

      class_2487 state = new class_2487();
      state.method_10582("Name", name);
      if (block.method_10545("Properties")) state.method_10566("Properties", block.method_10562("Properties").method_10553());

      // Only Name and Properties are kept, so two sources whose other keys differ still compare
      // equal. Overlapping regions may repeat a cell only with an equal state.
      class_2487 old = cells.putIfAbsent(pos, state);
      if (old != null && !old.equals(state))
        throw new IllegalArgumentException("Разные блоки в перекрывающихся областях: " + pos.method_23854());
      if (cells.size() > 65536)
        throw new IllegalArgumentException("Слишком много блоков для импорта; максимум постройки: 32768");
    }

    /**
     * Palette ids follow first appearance, and equal states share one through equals and hashCode.
     * For cells stone, dirt, stone the palette is [stone, dirt] and the states are 0, 1, 0.
     */
    class_2487 finish(class_2338 size) {
      class_2487 root = new class_2487();
      root.method_10566("size", ints(size));

      class_2499 palette = new class_2499();
      class_2499 blocks = new class_2499();
      Map<class_2487, Integer> ids = new HashMap<>();

      for (var entry : cells.entrySet()) {
        Integer id = ids.get(entry.getValue());
        if (id == null) {
          id = ids.size();
          ids.put(entry.getValue(), id);
          palette.add(entry.getValue());
        }

        class_2487 block = new class_2487();
        block.method_10566("pos", ints(entry.getKey()));
        block.method_10569("state", id);
        blocks.add(block);
      }

      root.method_10566("palette", palette);
      root.method_10566("blocks", blocks);
      return root;
    }
  }

  /**
   * Writes a position as a list of three int tags in x, y, z order.
   */
  private static class_2499 ints(class_2338 pos) {
    class_2499 value = new class_2499();
    value.add(class_2497.method_23247(pos.method_10263()));
    value.add(class_2497.method_23247(pos.method_10264()));
    value.add(class_2497.method_23247(pos.method_10260()));
    return value;
  }
}
