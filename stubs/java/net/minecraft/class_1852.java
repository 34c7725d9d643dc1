/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.SpecialCraftingRecipe (intermediary class_1852). */
package net.minecraft;

public abstract class class_1852 implements class_3955 {
    private final class_7710 category;

    public class_1852(class_7710 category) {
        this.category = category;
    }

    @Override
    public boolean method_8118() {
        return true;
    }

    @Override
    public class_1799 method_8110(class_5455 registryManager) {
        return class_1799.field_8037;
    }

    @Override
    public class_7710 method_45441() {
        return category;
    }
}
