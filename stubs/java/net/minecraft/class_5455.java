/* Stand-in for Minecraft 1.20.4's net.minecraft.registry.DynamicRegistryManager (intermediary class_5455): handed to recipes, which only pass it on. */
package net.minecraft;

public interface class_5455 {
    class_5455 field_40585 = new class_5455() {
    };
}
