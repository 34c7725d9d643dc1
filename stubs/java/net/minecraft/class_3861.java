/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.SmeltingRecipe (intermediary class_3861). */
package net.minecraft;

public class class_3861 extends class_1874 {
    /**
     * Unlike the game, this takes no group or category.
     */
    public class_3861(class_1856 ingredient, class_1799 result, float experience, int cookingTime) {
        super(class_3956.field_17546, ingredient, result, experience, cookingTime);
    }

    @Override
    public class_1865<?> method_8119() {
        return class_1865.field_9042;
    }
}
