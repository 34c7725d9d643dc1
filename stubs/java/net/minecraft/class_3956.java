/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.RecipeType (intermediary class_3956). */
package net.minecraft;

public interface class_3956<T extends class_1860<?>> {
    class_3956<class_3955> field_17545 = method_17726("crafting");
    class_3956<class_3861> field_17546 = method_17726("smelting");

    /**
     * Unlike the game, these types are not registered.
     */
    static <T extends class_1860<?>> class_3956<T> method_17726(String id) {
        return new class_3956<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}
