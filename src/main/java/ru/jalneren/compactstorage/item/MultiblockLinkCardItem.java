/*
 * Link card that, used on a linked-multiblock controller, stores the machine id, dimension and
 * block coordinates in the stack's NBT. A use resolves the clicked block entity to an
 * IntegratedMachine and returns PASS for anything else. On the server it binds only when the
 * controller reports itself operational, then grants an advancement and messages the player. The
 * static getters each return null for an unbound card, and the tooltip needs all three to be
 * non-null before it shows the link.
 */
package ru.jalneren.compactstorage.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class MultiblockLinkCardItem extends class_1792 {
    /**
     * isBound checks only the machine and dimension keys; coordinates are read as ints, which come
     * back as 0 if their keys are absent.
     */
    private static final String MACHINE = "LinkedMachine";
    private static final String DIMENSION = "LinkedDimension";
    private static final String X = "LinkedX";
    private static final String Y = "LinkedY";
    private static final String Z = "LinkedZ";

    public MultiblockLinkCardItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_2586 blockEntity = context.method_8045().method_8321(context.method_8037());
        IntegratedMachine machine = IntegratedMachine.byController(blockEntity);
        // Blocks with no matching machine, or with a machine that is not a linked multiblock, pass
        // the use on.
        if (machine == null || !machine.isLinkedMultiblock()) {
            return class_1269.field_5811;
        }

        if (context.method_8045().field_9236) {
            // The client reports success without binding; the server decides the outcome.
            return class_1269.field_5812;
        }

        // A controller that is not operational refuses binding, but the use is still consumed, so
        // nothing else handles the click.
        if (!machine.isControllerOperational(blockEntity)) {
            if (context.method_8036() instanceof class_3222 player) {
                player.method_7353(class_2561.method_43471("message.ozzz_digital_storage.multiblock_invalid"), true);
            }
            return class_1269.field_21466;
        }

        // Binding again overwrites every key, so a card holds one link at a time.
        bind(context.method_8041(), machine, context.method_8045(), context.method_8037());
        if (context.method_8036() instanceof class_3222 player) {
            ModAdvancements.grantLinkCardBound(player);
            player.method_7353(class_2561.method_43469("message.ozzz_digital_storage.link_card_bound",
                    class_2561.method_43471(machine.translationKey()), formatPosition(context.method_8037())), true);
        }
        return class_1269.field_21466;
    }

    public static void bind(class_1799 stack, IntegratedMachine machine, class_1937 world, class_2338 pos) {
        class_2487 nbt = stack.method_7948();
        nbt.method_10582(MACHINE, machine.id());
        nbt.method_10582(DIMENSION, world.method_27983().method_29177().toString());
        nbt.method_10569(X, pos.method_10263());
        nbt.method_10569(Y, pos.method_10264());
        nbt.method_10569(Z, pos.method_10260());
    }

    public static boolean isBound(class_1799 stack) {
        // The item type is checked too, so a stack of another item that happens to have these keys
        // is not treated as bound.
        return stack.method_7909() instanceof MultiblockLinkCardItem
                && stack.method_7985()
                && stack.method_7969().method_10545(MACHINE)
                && stack.method_7969().method_10545(DIMENSION);
    }

    @Nullable
    public static IntegratedMachine getMachine(class_1799 stack) {
        if (!isBound(stack)) {
            return null;
        }
        // The tooltip treats a null machine here as unbound.
        return IntegratedMachine.byId(stack.method_7969().method_10558(MACHINE));
    }

    @Nullable
    public static class_2960 getDimension(class_1799 stack) {
        if (!isBound(stack)) {
            return null;
        }
        // A malformed dimension string also yields null here.
        return class_2960.method_12829(stack.method_7969().method_10558(DIMENSION));
    }

    @Nullable
    public static class_2338 getPosition(class_1799 stack) {
        if (!isBound(stack)) {
            return null;
        }
        class_2487 nbt = stack.method_7969();
        return new class_2338(nbt.method_10550(X), nbt.method_10550(Y), nbt.method_10550(Z));
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        IntegratedMachine machine = getMachine(stack);
        class_2338 position = getPosition(stack);
        class_2960 dimension = getDimension(stack);
        // All three values must resolve, so a card whose machine id getMachine cannot resolve
        // shows as unbound.
        if (machine == null || position == null || dimension == null) {
            tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.link_card_unbound").method_27692(class_124.field_1080));
            return;
        }

        tooltip.add(class_2561.method_43471(machine.translationKey()).method_27692(class_124.field_1075));
        tooltip.add(class_2561.method_43469("tooltip.ozzz_digital_storage.link_card_position", formatPosition(position)).method_27692(class_124.field_1080));
        // The dimension id is shown raw, for example minecraft:the_nether.
        tooltip.add(class_2561.method_43470(dimension.toString()).method_27692(class_124.field_1063));
    }

    /**
     * Plain comma-separated coordinates: for example, x 10, y 64, z -3 gives "10, 64, -3".
     */
    private static String formatPosition(class_2338 pos) {
        return pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }
}
