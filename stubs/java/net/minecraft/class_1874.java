/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.AbstractCookingRecipe (intermediary class_1874). */
package net.minecraft;

public abstract class class_1874 implements class_1860<class_1263> {
    protected final class_3956<?> field_17543;
    protected final class_1856 field_9061;
    protected final class_1799 field_9059;
    protected final float field_9057;
    protected final int field_9058;

    /**
     * Unlike the game's constructor, this takes no group or cooking category.
     */
    public class_1874(class_3956<?> type, class_1856 ingredient, class_1799 result, float experience, int cookingTime) {
        this.field_17543 = type;
        this.field_9061 = ingredient;
        this.field_9059 = result;
        this.field_9057 = experience;
        this.field_9058 = cookingTime;
    }

    @Override
    public boolean method_8115(class_1263 inventory, class_1937 world) {
        return field_9061.method_8093(inventory.method_5438(0));
    }

    @Override
    public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
        return field_9059.method_7972();
    }

    @Override
    public boolean method_8113(int width, int height) {
        return true;
    }

    @Override
    public class_2371<class_1856> method_8117() {
        class_2371<class_1856> ingredients = class_2371.method_10211();
        ingredients.add(field_9061);
        return ingredients;
    }

    @Override
    public class_1799 method_8110(class_5455 registryManager) {
        return field_9059;
    }

    public int method_8167() {
        return field_9058;
    }

    @Override
    public class_3956<?> method_17716() {
        return field_17543;
    }
}
