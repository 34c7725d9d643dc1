/*
 * Item that, when used on a compact storage block, saves that block's dimension and position in
 * the stack's NBT and shows the binding in its tooltip. On the server, a use first lets the
 * storage claim an owner, then checks access. Only a player who passes that check binds the card;
 * a denied player gets a message and the use still counts as handled. The static readers all go
 * through isBound. A stack missing either key reads as unbound and yields null rather than default
 * values, so other code can read the target back safely.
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
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;

public final class AttackerLinkCardItem extends class_1792 {
    /**
     * NBT keys for the bound target; a card counts as bound only when both are present.
     */
    private static final String DIMENSION = "StorageDimension";
    private static final String POSITION = "StoragePosition";

    public AttackerLinkCardItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 world = context.method_8045();
        // Blocks whose entity is not a CompactStorageBlockEntity return PASS, so other handling of
        // the click can still run.
        if (!(world.method_8321(context.method_8037()) instanceof CompactStorageBlockEntity storage)) {
            return class_1269.field_5811;
        }
        // Ownership and binding are decided only on the server; the client skips this block and
        // just reports success.
        if (!world.field_9236) {
            // Called before canAccess, so any owner set here is already in place when access is
            // checked.
            storage.claimOwnerIfAbsent(context.method_8036());
            if (!storage.canAccess(context.method_8036())) {
                if (context.method_8036() != null) {
                    context.method_8036().method_7353(class_2561.method_43471("message.ozzz_digital_storage.access_denied"), true);
                }
                return class_1269.field_5814;
            }
            bind(context.method_8041(), world, context.method_8037());
            if (context.method_8036() != null) {
                context.method_8036().method_7353(class_2561.method_43469("message.ozzz_digital_storage.attacker_card_bound_storage", context.method_8037().method_23854()), true);
            }
        }
        return class_1269.method_29236(world.field_9236);
    }

    public static void bind(class_1799 stack, class_1937 world, class_2338 pos) {
        class_2487 nbt = stack.method_7948();
        // The dimension is stored as its identifier string, for example minecraft:overworld, and
        // the position is packed into one long that getPosition unpacks.
        nbt.method_10582(DIMENSION, world.method_27983().method_29177().toString());
        nbt.method_10544(POSITION, pos.method_10063());
    }

    public static boolean isBound(class_1799 stack) {
        return stack.method_7985() && stack.method_7969().method_10545(DIMENSION) && stack.method_7969().method_10545(POSITION);
    }

    @Nullable
    public static String getDimension(class_1799 stack) {
        return isBound(stack) ? stack.method_7969().method_10558(DIMENSION) : null;
    }

    @Nullable
    public static class_2960 getDimensionId(class_1799 stack) {
        String value = getDimension(stack);
        // Returns null when the card is unbound; otherwise it parses the stored string into an
        // identifier.
        return value == null ? null : class_2960.method_12829(value);
    }

    @Nullable
    public static class_2338 getPosition(class_1799 stack) {
        return isBound(stack) ? class_2338.method_10092(stack.method_7969().method_10537(POSITION)) : null;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        if (!isBound(stack)) {
            tooltip.add(class_2561.method_43471("tooltip.ozzz_digital_storage.attacker_card_unbound").method_27692(class_124.field_1080));
            return;
        }
        // getPosition cannot return null here, because isBound was checked just above.
        tooltip.add(class_2561.method_43469("tooltip.ozzz_digital_storage.attacker_card_bound_storage", getDimension(stack), getPosition(stack).method_23854()).method_27692(class_124.field_1075));
    }
}
