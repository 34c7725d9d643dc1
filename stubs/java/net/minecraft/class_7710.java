/* Stand-in for Minecraft 1.20.4's net.minecraft.recipe.book.CraftingRecipeCategory (intermediary class_7710). */
package net.minecraft;

public enum class_7710 implements class_3542 {
    field_40248("building"),
    field_40249("redstone"),
    field_40250("equipment"),
    field_40251("misc");

    private final String id;

    class_7710(String id) {
        this.id = id;
    }

    @Override
    public String method_15434() {
        return id;
    }

    /** The category a recipe file names, misc when it names none or an unknown one. */
    public static class_7710 byId(String id) {
        for (class_7710 category : values()) if (category.id.equals(id)) return category;
        return field_40251;
    }
}
