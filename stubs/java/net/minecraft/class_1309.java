/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.LivingEntity (intermediary class_1309): health, equipment and attributes. */
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class class_1309 extends class_1297 {
    protected int field_6273;
    private final class_5131 attributes = new class_5131();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private float health;

    protected class_1309(class_1937 world) {
        super(world);
        this.health = method_6063();
    }

    public class_5131 method_6127() {
        return attributes;
    }

    @Nullable
    public class_1324 method_5996(class_1320 attribute) {
        return attributes.method_26842(attribute);
    }

    public float method_6063() {
        return (float) attributes.method_26852(class_5134.field_23716);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    public class_1310 method_6046() {
        return class_1310.field_6290;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    /** Motion is not simulated, so knockback moves nothing. */
    public void method_6005(double strength, double x, double z) {
    }

    /** The amount comes off the health; at zero the entity dies. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (!method_5805()) return false;
        method_6033(health - amount);
        if (health <= 0.0F) method_6078(source);
        return true;
    }

    /** Dies: a kill by a player drops the loot and the experience, then the body goes. */
    public void method_6078(class_1282 source) {
        if (source.method_5529() instanceof class_1657) {
            method_16077(source, true);
            int xp = method_6110();
            if (xp > 0) method_37908().method_8649(new class_1303(method_37908(), method_23317(), method_23318(), method_23321(), xp));
        }
        method_31472();
    }

    /** Loot tables are not simulated; an entity with loot drops it here. */
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
    }

    protected int method_6110() {
        return 0;
    }
}
