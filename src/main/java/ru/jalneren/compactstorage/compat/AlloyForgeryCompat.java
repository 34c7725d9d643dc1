/*
 * Reaches the forge controller, its recipes and its fuel registry only through reflection on the
 * class names held in the constants, so nothing here links against that mod at compile time. Type
 * checks walk the superclass chain by name, and caught reflective or cast failures end in a
 * neutral result such as null, false, 0 or an empty stack. getRecipe turns a recipe entry into a
 * RecipeData for the given controller, canRun later rechecks the tier against the kept
 * sourceRecipe, and the fuel methods read or change the controller's stored fuel.
 */
package ru.jalneren.compactstorage.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1937;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_8786;

import ru.jalneren.compactstorage.CompactStorageMod;

public final class AlloyForgeryCompat {
    private static final String CONTROLLER =
            "wraith.alloyforgery.block.ForgeControllerBlockEntity";
    private static final String RECIPE =
            "wraith.alloyforgery.recipe.AlloyForgeRecipe";
    private static final String FUEL_REGISTRY =
            "wraith.alloyforgery.forges.ForgeFuelRegistry";

    private AlloyForgeryCompat() {
    }

    /**
     * A null block entity gives false.
     */
    public static boolean isController(class_2586 blockEntity) {
        return blockEntity != null
                && isNamedType(blockEntity.getClass(), CONTROLLER);
    }

    /**
     * Also requires verifyMultiblock to return true; if the call fails or returns a non-Boolean,
     * the controller counts as not operational.
     */
    public static boolean isOperational(class_2586 blockEntity) {
        return isController(blockEntity) && invokeBoolean(blockEntity, "verifyMultiblock", false);
    }

    /**
     * Scans every entry from world.method_8433().method_8126() and keeps the ids whose recipe
     * matches the forge recipe type. Returns an unmodifiable copy, and an empty list for a null
     * world.
     */
    public static List<class_2960> getRecipeIds(class_1937 world) {
        if (world == null) {
            return List.of();
        }
        List<class_2960> result = new ArrayList<>();
        for (class_8786<?> entry : world.method_8433().method_8126()) {
            if (isNamedType(entry.comp_1933().getClass(), RECIPE)) {
                result.add(entry.comp_1932());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns null for a controller that is not operational, a null or foreign entry, a tier that
     * is too low, an empty output or a caught reflection failure.
     */
    public static RecipeData getRecipe(class_2586 blockEntity, class_8786<?> entry) {
        if (!isOperational(blockEntity) || entry == null
                || !isNamedType(entry.comp_1933().getClass(), RECIPE)) {
            return null;
        }
        try {
            Object controllerDefinition = invoke(blockEntity, "getForgeDefinition");
            int tier = ((Number) invoke(controllerDefinition, "forgeTier")).intValue();
            Object recipe = entry.comp_1933();
            int minimumTier = ((Number) invoke(recipe, "getMinForgeTier")).intValue();
            // For example, forge tier 2 and recipe minimum 3 give null.
            if (tier < minimumTier) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<class_1856, Integer> ingredientMap =
                    (Map<class_1856, Integer>) invoke(recipe, "getIngredientsMap");
            // Ingredient counts are clamped to at least 1, so a map value of 0 or -2 becomes 1.
            List<IngredientData> ingredients = ingredientMap.entrySet().stream()
                    .map(input -> new IngredientData(
                            input.getKey(),
                            Math.max(1, input.getValue())))
                    .toList();
            // The result is asked for at the forge's own tier, so the same recipe can yield
            // different output on different forges.
            class_1799 output = ((class_1799) invoke(
                    recipe, "getResult", new Class<?>[]{int.class}, tier)).method_7972();
            if (output.method_7960()) {
                return null;
            }
            // Speed is floored at 0.01 so the division below stays finite and positive. With
            // maxSmeltTime 200 and speed 1.5, ticks = round(133.3) = 133; a speed of 0 becomes
            // 0.01 and gives 20000.
            float speed = Math.max(
                    0.01F,
                    ((Number) invoke(controllerDefinition, "speedMultiplier")).floatValue());
            int maximumTime = ((Number) invoke(controllerDefinition, "maxSmeltTime")).intValue();
            int ticks = Math.max(1, Math.round(maximumTime / speed));
            int fuelPerTick = Math.max(
                    1, ((Number) invoke(recipe, "getFuelPerTick")).intValue());
            // sourceRecipe is kept so canRun can recheck the tier later without rebuilding the
            // data.
            return new RecipeData(ingredients, output, ticks, fuelPerTick, recipe);
        } catch (ReflectiveOperationException
                 | ClassCastException exception) {
            CompactStorageMod.LOGGER.warn(
                    "Could not read an Alloy Forgery recipe", exception);
            return null;
        }
    }

    /**
     * Repeats only the operational and tier checks from getRecipe, for a recipe object taken from
     * an earlier RecipeData.
     */
    public static boolean canRun(class_2586 blockEntity, Object sourceRecipe) {
        if (!isOperational(blockEntity) || sourceRecipe == null
                || !isNamedType(sourceRecipe.getClass(), RECIPE)) {
            return false;
        }
        try {
            Object definition = invoke(blockEntity, "getForgeDefinition");
            int tier = ((Number) invoke(definition, "forgeTier")).intValue();
            int required = ((Number) invoke(sourceRecipe, "getMinForgeTier")).intValue();
            return tier >= required;
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return false;
        }
    }

    /**
     * Items without a fuel definition give 0, and negative fuel values are clamped to 0.
     */
    public static int fuelValue(class_1799 stack) {
        Object fuel = getFuelDefinition(stack);
        if (fuel == null) {
            return 0;
        }
        try {
            return Math.max(0, ((Number) invoke(fuel, "fuel")).intValue());
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return 0;
        }
    }

    /**
     * Gives an empty stack unless the fuel definition reports a return type, in which case a new
     * stack of that item is built.
     */
    public static class_1799 fuelRemainder(class_1799 stack) {
        Object fuel = getFuelDefinition(stack);
        if (fuel == null || !invokeBoolean(fuel, "hasReturnType", false)) {
            return class_1799.field_8037;
        }
        try {
            return new class_1799((class_1792) invoke(fuel, "returnType"));
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * canAddFuel is asked first, so fuel is added only when the controller accepts the whole
     * amount; a successful add is followed by method_5431 on the block entity.
     */
    public static boolean addFuel(class_2586 blockEntity, int amount) {
        if (!isController(blockEntity) || amount <= 0) {
            return false;
        }
        try {
            if (!(Boolean) invoke(blockEntity, "canAddFuel", new Class<?>[]{int.class}, amount)) {
                return false;
            }
            invoke(blockEntity, "addFuel", new Class<?>[]{int.class}, amount);
            blockEntity.method_5431();
            return true;
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return false;
        }
    }

    /**
     * Reads the controller's declared float field "fuel" directly. If it holds less than amount,
     * nothing changes and false is returned. For example, 50.5 stored minus 20 leaves 30.5, while
     * a request for 60 is refused. getDeclaredField looks only at the exact runtime class, so on a
     * subclass the lookup fails and false is returned.
     */
    public static boolean consumeFuel(class_2586 blockEntity, int amount) {
        if (!isController(blockEntity) || amount <= 0) {
            return false;
        }
        try {
            Field field = blockEntity.getClass().getDeclaredField("fuel");
            field.setAccessible(true);
            float stored = field.getFloat(blockEntity);
            if (stored < amount) {
                return false;
            }
            field.setFloat(blockEntity, stored - amount);
            blockEntity.method_5431();
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Rounds the field to the nearest whole number and clamps negatives to 0, so 12.6 gives 13.
     */
    public static long getStoredFuel(class_2586 blockEntity) {
        if (!isController(blockEntity)) {
            return 0L;
        }
        try {
            Field field = blockEntity.getClass().getDeclaredField("fuel");
            field.setAccessible(true);
            return Math.max(
                    0L,
                    Math.round(((Number) field.get(blockEntity)).doubleValue()));
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return 0L;
        }
    }

    /**
     * Tries getMaxFuel, then maxFuel, and returns the first that answers, floored at 1. If neither
     * answers, it falls back to at least 100000 and never less than the stored fuel. A
     * non-controller gives 1, not 0.
     */
    public static long getFuelCapacity(class_2586 blockEntity) {
        if (!isController(blockEntity)) {
            return 1L;
        }
        for (String method : List.of("getMaxFuel", "maxFuel")) {
            try {
                return Math.max(1L,
                        Math.round(((Number) invoke(blockEntity, method)).doubleValue()));
            } catch (ReflectiveOperationException
                     | ClassCastException ignored) {
            }
        }
        return Math.max(100000L, getStoredFuel(blockEntity));
    }

    /**
     * The registry class and its static getFuelForItem method are looked up on every call. Gives
     * null for an empty stack or when the lookup fails; otherwise returns whatever the registry
     * returns for the item.
     */
    private static Object getFuelDefinition(class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        try {
            Class<?> registry = Class.forName(FUEL_REGISTRY);
            Method method = registry.getMethod("getFuelForItem", class_1792.class);
            return method.invoke(null, stack.method_7909());
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Walks superclasses only and ignores interfaces, so a subclass of the named class also
     * matches.
     */
    private static boolean isNamedType(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Object invoke(Object target, String method)
            throws ReflectiveOperationException {
        return invoke(target, method, new Class<?>[0]);
    }

    /**
     * getMethod finds only public methods, including inherited ones, and the parameter types must
     * match exactly, such as int.class for getResult and addFuel.
     */
    private static Object invoke(
            Object target,
            String method,
            Class<?>[] parameterTypes,
            Object... arguments
    ) throws ReflectiveOperationException {
        Method reflected = target.getClass().getMethod(method, parameterTypes);
        return reflected.invoke(target, arguments);
    }

    /**
     * Returns fallback when the call fails or its result is not a Boolean.
     */
    private static boolean invokeBoolean(
            Object target,
            String method,
            boolean fallback
    ) {
        try {
            return (Boolean) invoke(target, method);
        } catch (ReflectiveOperationException
                 | ClassCastException ignored) {
            return fallback;
        }
    }

    public record IngredientData(class_1856 ingredient, int count) {
    }

    /**
     * time is the processing length in ticks, computed by getRecipe from the forge's maxSmeltTime
     * and speed.
     */
    public record RecipeData(
            List<IngredientData> ingredients,
            class_1799 output,
            int time,
            int fuelPerTick,
            Object sourceRecipe
    ) {
    }
}
