/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.player.PlayerEntity (intermediary class_1657). */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import org.jetbrains.annotations.Nullable;

public abstract class class_1657 extends class_1309 {
    private final GameProfile gameProfile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final List<class_2561> messages = new ArrayList<>();
    @Nullable
    public class_1703 field_7512;
    public int field_7520;
    public int field_7495;
    public float field_7510;

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(world);
        this.gameProfile = gameProfile;
        this.field_6021 = gameProfile.getId();
        method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        method_36456(yaw);
        method_6127().method_26842(class_5134.field_23721).method_6192(1.0);
    }

    public abstract boolean method_7325();

    public abstract boolean method_7337();

    public GameProfile method_7334() {
        return gameProfile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /** The main hand is the selected hotbar slot, the off hand the inventory's off-hand slot. */
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> inventory.method_7391();
            case field_6171 -> inventory.field_7544.get(0);
            default -> inventory.field_7548.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        switch (slot) {
            case field_6173 -> inventory.field_7547.set(inventory.field_7545, stack);
            case field_6171 -> inventory.field_7544.set(0, stack);
            default -> inventory.field_7548.set(slot.ordinal() - 2, stack);
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6273++;
        inventory.method_7381();
    }

    /** Sounds are not simulated. */
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    /** The server player's chat and the client player's HUD keep the messages here. */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
    }

    /** Host: the chat and overlay messages sent to this player, oldest first. */
    public List<class_2561> getMessages() {
        return messages;
    }

    public OptionalInt method_17355(@Nullable class_3908 factory) {
        return OptionalInt.empty();
    }

    public void method_7346() {
        field_7512 = null;
    }

    /**
     * Host: uses the held item on a block in this player's world, as both interaction managers do:
     * the block's onUse unless the player sneaks with something in hand, then the item's useOnBlock.
     * Item cooldowns are not simulated.
     */
    public class_1269 useOnBlock(class_1268 hand, class_3965 hit) {
        class_1937 world = method_37908();
        class_2338 pos = hit.method_17777();
        class_2680 state = world.method_8320(pos);
        if (!method_5715() || method_6047().method_7960() && method_6079().method_7960()) {
            class_1269 result = state.method_26204().method_9534(state, world, pos, this, hand, hit);
            if (result == class_1269.field_5812 || result == class_1269.field_21466) return result;
        }
        class_1799 stack = method_5998(hand);
        return stack.method_7960() ? class_1269.field_5811 : stack.method_7909().method_7884(new class_1838(this, hand, hit));
    }

    /** Host: uses the held item (Item.use); the hand then holds the stack the item gives back. */
    public class_1269 useItem(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960()) return class_1269.field_5811;
        class_1271<class_1799> result = stack.method_7909().method_7836(method_37908(), this, hand);
        if (result.method_5466() != stack) method_6122(hand, result.method_5466());
        return result.method_5467();
    }

    /** Adds experience points, raising the level as vanilla's level curve does. */
    public void method_7255(int experience) {
        field_7495 = Math.max(0, field_7495 + experience);
        field_7510 += (float) experience / method_7349();
        while (field_7510 >= 1.0F) {
            field_7510 = (field_7510 - 1.0F) * method_7349();
            field_7520++;
            field_7510 /= method_7349();
        }
    }

    public int method_7349() {
        if (field_7520 >= 30) return 112 + (field_7520 - 30) * 9;
        return field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }

    @Nullable
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 entity = new class_1542(method_37908(), method_23317(), method_23318() + 1.32, method_23321(), stack);
        method_37908().method_8649(entity);
        return entity;
    }

    public float method_7261(float baseTime) {
        double speed = method_6127().method_26852(class_5134.field_23723);
        return Math.max(0.0F, Math.min(1.0F, (float) ((field_6273 + baseTime) / (20.0 / speed))));
    }

    /**
     * A melee hit as vanilla makes it: attribute damage scaled by the cooldown, the enchantment
     * bonus, fire aspect and knockback, and one point of wear on a damageable weapon. Critical and
     * sweeping hits are not simulated.
     */
    public void method_7324(class_1297 target) {
        if (!target.method_5732()) return;
        class_1799 weapon = method_6047();
        float damage = (float) method_6127().method_26852(class_5134.field_23721);
        float bonus = class_1890.method_8218(weapon, target instanceof class_1309 living ? living.method_6046() : class_1310.field_6290);
        float cooldown = method_7261(0.5F);
        damage *= 0.2F + cooldown * cooldown * 0.8F;
        bonus *= cooldown;
        field_6273 = 0;
        if (damage <= 0.0F && bonus <= 0.0F) return;
        int knockback = class_1890.method_8225(class_1893.field_9121, weapon);
        int fireAspect = class_1890.method_8225(class_1893.field_9124, weapon);
        boolean lit = fireAspect > 0 && target instanceof class_1309 && !target.method_5809();
        if (lit) target.method_5639(1);
        if (!target.method_5643(method_48923().method_48802(this), damage + bonus)) {
            if (lit) target.method_5646();
            return;
        }
        if (target instanceof class_1309 living) {
            if (knockback > 0) {
                living.method_6005(knockback * 0.5F, Math.sin(Math.toRadians(method_36454())), -Math.cos(Math.toRadians(method_36454())));
            }
            class_1890.method_8213(this, living);
        }
        if (weapon.method_7963()) {
            weapon.method_7974(weapon.method_7919() + 1);
            if (weapon.method_7919() >= weapon.method_7936()) weapon.method_7934(1);
        }
        if (fireAspect > 0) target.method_5639(fireAspect * 4);
    }
}
