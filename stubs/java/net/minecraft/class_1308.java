/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.mob.MobEntity (intermediary class_1308): a mob with health, a box and one loot item. */
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    protected int field_6194;
    /** Host: what the mob's loot table gives when a player kills it. */
    public class_1799 loot = class_1799.field_8037;

    protected class_1308(class_1937 world) {
        super(world);
    }

    @Override
    protected int method_6110() {
        return field_6194;
    }

    /** The loot falls as an item entity where the mob stood. */
    @Override
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
        if (!loot.method_7960()) method_37908().method_8649(new class_1542(method_37908(), method_23317(), method_23318(), method_23321(), loot.method_7972()));
    }

    /** Despawning is not simulated. */
    public void method_5982() {
    }
}
