/* Stand-in for Minecraft 1.20.4's net.minecraft.inventory.RecipeInputInventory (intermediary class_8566): a crafting grid. */
package net.minecraft;

public interface class_8566 extends class_1263 {
    int method_17398();

    int method_17397();
}
