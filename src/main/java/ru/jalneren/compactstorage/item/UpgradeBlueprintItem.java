/*
 * Blueprint item that installs either the workbench or one IntegratedMachine into a
 * CompactStorageBlockEntity it is used on; the workbench flag fixed at construction decides which.
 * When there is a user, only the owner may install, and an unowned storage is first claimed by
 * that user. While the item sits in a player's inventory it periodically rechecks the
 * blueprint-collector advancement, and the same check runs after every install attempt by a
 * class_3222 user.
 */
package ru.jalneren.compactstorage.item;

import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import ru.jalneren.compactstorage.advancement.ModAdvancements;
import ru.jalneren.compactstorage.block.CompactStorageBlockEntity;
import ru.jalneren.compactstorage.machine.IntegratedMachine;

public final class UpgradeBlueprintItem extends class_1792 {
    private final IntegratedMachine machine;
    /**
     * When true, machine is ignored and installWorkbench is called instead of addMachine.
     */
    private final boolean workbench;

    public UpgradeBlueprintItem(boolean workbench, IntegratedMachine machine, class_1792.class_1793 settings) {
        super(settings);
        this.workbench = workbench;
        this.machine = machine;
    }

    @Override
    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
        super.method_7888(stack, world, entity, slot, selected);
        // The modulo limits the advancement check to calls where field_6012 is a multiple of 20,
        // such as 0, 20 or 40, instead of every call.
        if (!world.field_9236 && entity instanceof class_3222 player && player.field_6012 % 20 == 0) {
            ModAdvancements.grantBlueprintCollectorIfComplete(player);
        }
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        if (!(context.method_8045().method_8321(context.method_8037()) instanceof CompactStorageBlockEntity storage)) {
            return class_1269.field_5811;
        }
        if (context.method_8045().field_9236) {
            return class_1269.field_5812;
        }
        // With no method_8036 user, the ownership check is skipped and the install still goes
        // ahead.
        if (context.method_8036() != null) {
            storage.claimOwnerIfAbsent(context.method_8036());
            if (!storage.isOwner(context.method_8036())) {
                context.method_8036().method_7353(class_2561.method_43471("message.ozzz_digital_storage.access_denied"), true);
                return class_1269.field_21466;
            }
        }
        // A false result, reported below as an upgrade already installed, leaves the stack
        // untouched.
        boolean installed = workbench ? storage.installWorkbench() : storage.addMachine(machine);
        if (context.method_8036() instanceof class_3222 serverPlayer) {
            ModAdvancements.grantBlueprintCollectorIfComplete(serverPlayer);
            if (installed) {
                // The stack shrinks by one only on success, and only when field_7477 of the
                // player's abilities is unset.
                if (!serverPlayer.method_31549().field_7477) {
                    context.method_8041().method_7934(1);
                }
                serverPlayer.method_7353(class_2561.method_43471("message.ozzz_digital_storage.blueprint_installed"), true);
                context.method_8045().method_8396(null, context.method_8037(), class_3417.field_14559, class_3419.field_15245, 0.7f, 1.2f);
            } else {
                serverPlayer.method_7353(class_2561.method_43471("message.ozzz_digital_storage.upgrade_already_installed"), true);
            }
        }
        // field_21466 is returned for both success and refusal once the target is a storage.
        return class_1269.field_21466;
    }
}
