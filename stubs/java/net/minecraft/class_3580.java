/* Stand-in for Minecraft 1.20.4's net.minecraft.datafixer.fix.BlockStateFlattening (intermediary class_3580): the pre-1.13 id table, for a small set of common blocks. */
package net.minecraft;

import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.Map;

/** States are looked up by legacy id << 4 | metadata; an unknown one is air, as in the game. */
public final class class_3580 {
    private static final Map<Integer, class_2487> STATES = new HashMap<>();

    static {
        put(0, 0, "air");
        String[] stones = {"stone", "granite", "polished_granite", "diorite", "polished_diorite", "andesite", "polished_andesite"};
        for (int meta = 0; meta < stones.length; meta++) put(1, meta, stones[meta]);
        put(2, 0, "grass_block[snowy=false]");
        put(3, 0, "dirt");
        put(3, 1, "coarse_dirt");
        put(3, 2, "podzol[snowy=false]");
        put(4, 0, "cobblestone");
        String[] woods = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
        for (int meta = 0; meta < woods.length; meta++) put(5, meta, woods[meta] + "_planks");
        put(7, 0, "bedrock");
        put(12, 0, "sand");
        put(12, 1, "red_sand");
        put(13, 0, "gravel");
        for (int meta = 0; meta < 4; meta++) put(17, meta, woods[meta] + "_log[axis=y]");
        put(20, 0, "glass");
        String[] colors = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        for (int meta = 0; meta < colors.length; meta++) put(35, meta, colors[meta] + "_wool");
        // A door's lower half holds facing and open, its upper half hinge and powered.
        String[] facings = {"east", "south", "west", "north"};
        for (int meta = 0; meta < 8; meta++) {
            put(64, meta, "oak_door[facing=" + facings[meta & 3] + ",half=lower,hinge=right,open=" + ((meta & 4) != 0) + ",powered=false]");
        }
        for (int meta = 8; meta < 16; meta++) {
            put(64, meta, "oak_door[facing=east,half=upper,hinge=" + ((meta & 1) != 0 ? "right" : "left") + ",open=false,powered=" + ((meta & 2) != 0) + "]");
        }
    }

    private class_3580() {
    }

    private static void put(int id, int meta, String state) {
        class_2487 nbt = new class_2487();
        int bracket = state.indexOf('[');
        nbt.method_10582("Name", "minecraft:" + (bracket < 0 ? state : state.substring(0, bracket)));
        if (bracket >= 0) {
            class_2487 properties = new class_2487();
            for (String property : state.substring(bracket + 1, state.length() - 1).split(",")) {
                String[] parts = property.split("=");
                properties.method_10582(parts[0], parts[1]);
            }
            nbt.method_10566("Properties", properties);
        }
        STATES.put(id << 4 | meta, nbt);
    }

    public static Dynamic<?> method_15594(int index) {
        // Any legacy id or metadata missing from this small table, such as a log lying on its
        // side, gives air here, while the game's table maps far more of them to their blocks.
        class_2487 state = STATES.getOrDefault(index, STATES.get(0));
        return new Dynamic<>(class_2509.field_11560, state.method_10553());
    }

    public static String method_15599(int index) {
        return STATES.getOrDefault(index, STATES.get(0)).method_10558("Name");
    }
}
