/*
 * Rewrites a saved block state whose "minecraft" block is not registered or not enabled for
 * class_7701.field_40183, so it names a look-alike block instead. RULES is a fixed path-to-path
 * table built once. substitute looks the path up and builds a new compound with the target's Name,
 * copying only the properties the target block also declares, each checked for a valid value.
 * Copper grate variants also get four direction flags set to "true". When no change is needed or
 * no usable replacement exists, the input object itself is returned.
 */
package ru.jalneren.compactstorage.project;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

/**
 * Замены блоков, которых нет (или которые выключены) в текущей версии игры.
 * Состояние блока в NBT хранит id реестра строкой, поэтому его можно
 * переписать без знания классов блока.
 */
public final class BuildingCompatibility {
    private BuildingCompatibility() {
    }

    /**
     * Built once at class initialisation; mappings hands out this same unmodifiable instance.
     */
    private static final Map<String, String> RULES = rules();

    public static Map<String, String> mappings() {
        return RULES;
    }

    private static Map<String, String> rules() {
        Map<String, String> m = new LinkedHashMap<>();
        // Pale Oak → Birch.
        for (String suffix : List.of("planks", "log", "wood", "leaves", "sapling",
                "stairs", "slab", "fence", "fence_gate", "door", "trapdoor",
                "button", "pressure_plate", "sign", "wall_sign", "hanging_sign",
                "wall_hanging_sign")) {
            // Seventeen suffixes, e.g. "pale_oak_hanging_sign" becomes "birch_hanging_sign".
            m.put("pale_oak_" + suffix, "birch_" + suffix);
        }
        m.put("stripped_pale_oak_log", "stripped_birch_log");
        m.put("stripped_pale_oak_wood", "stripped_birch_wood");
        m.put("potted_pale_oak_sapling", "potted_birch_sapling");
        m.put("pale_moss_block", "moss_block");
        m.put("pale_moss_carpet", "moss_carpet");
        // Resin и Tuff → близкие по виду блоки vanilla.
        m.put("resin_block", "orange_terracotta");
        m.put("resin_bricks", "bricks");
        m.put("chiseled_resin_bricks", "chiseled_red_sandstone");
        for (String shape : List.of("stairs", "slab", "wall")) {
            m.put("resin_brick_" + shape, "brick_" + shape);
            m.put("tuff_" + shape, "andesite_" + shape);
            // Only the wall shape breaks the pattern: "polished_tuff_wall" maps to
            // "stone_brick_wall", while stairs and slab map to "polished_andesite_stairs" and
            // "polished_andesite_slab".
            m.put("polished_tuff_" + shape, shape.equals("wall") ? "stone_brick_wall" : "polished_andesite_" + shape);
            m.put("tuff_brick_" + shape, "stone_brick_" + shape);
        }
        m.put("polished_tuff", "polished_andesite");
        m.put("tuff_bricks", "stone_bricks");
        m.put("chiseled_tuff", "chiseled_stone_bricks");
        m.put("chiseled_tuff_bricks", "chiseled_stone_bricks");
        // Copper → близкие по назначению блоки vanilla.
        for (String wax : List.of("", "waxed_")) {
            for (String age : List.of("", "exposed_", "weathered_", "oxidized_")) {
                m.put(wax + age + "chiseled_copper", wax + age + "cut_copper");
                m.put(wax + age + "copper_grate", "iron_bars");
                m.put(wax + age + "copper_door", "iron_door");
                m.put(wax + age + "copper_trapdoor", "iron_trapdoor");
                m.put(wax + age + "copper_bulb", "redstone_lamp");
                m.put(wax + age + "copper_chest", "chest");
                m.put(wax + age + "copper_bars", "iron_bars");
                m.put(wax + age + "copper_chain", "chain");
                m.put(wax + age + "copper_lantern", "lantern");
            }
        }
        return Collections.unmodifiableMap(m);
    }

    public static class_2487 substitute(class_2487 original) {
        // Only ids in the "minecraft" namespace are considered; a Name that yields no id, or any
        // other namespace, is returned unchanged.
        class_2960 id = class_2960.method_12829(original.method_10558("Name"));
        if (id == null || !id.method_12836().equals("minecraft")) {
            return original;
        }
        // Блок известен и включён — замена не нужна.
        if (class_7923.field_41175.method_10250(id)
                && class_7923.field_41175.method_10223(id).method_45382(class_7701.field_40183)) {
            return original;
        }
        // The lookup uses only the path, since RULES keys carry no namespace.
        String replacement = RULES.get(id.method_12832());
        if (replacement == null) {
            return original;
        }
        class_2960 target = new class_2960("minecraft", replacement);
        // If the replacement itself is not registered, the original is kept rather than writing a
        // name that cannot be loaded. The target's enabled state is not checked.
        if (!class_7923.field_41175.method_10250(target)) {
            return original;
        }
        class_2248 block = class_7923.field_41175.method_10223(target);
        class_2487 result = new class_2487();
        class_2487 properties = new class_2487();
        result.method_10582("Name", target.toString());
        class_2487 source = original.method_10562("Properties");
        // Each source property is copied only if the target block's state definition has a
        // property of the same name. Names the target lacks are dropped silently. A shared name
        // with a value the target cannot parse throws instead, so a bad value is never written.
        for (String key : source.method_10541()) {
            class_2769<?> property = block.method_9595().method_11663(key);
            if (property != null) {
                if (property.method_11900(source.method_10558(key)).isEmpty()) {
                    throw new IllegalArgumentException(
                            "Непонятное свойство: " + id + "/" + key);
                }
                properties.method_10582(key, source.method_10558(key));
            }
        }
        // endsWith covers all eight grate variants. Setting the four sides here overrides any
        // matching values already copied from the source.
        if (id.method_12832().endsWith("copper_grate")) {
            for (String direction : List.of("north", "south", "west", "east")) {
                properties.method_10582(direction, "true");
            }
        }
        // A fresh compound is returned; the original is never modified.
        result.method_10566("Properties", properties);
        return result;
    }
}
