/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.Entity (intermediary class_1297): position, box, fire and removal; no motion is simulated. */
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public abstract class class_1297 implements class_5568 {
    public int field_6012;
    class_1937 field_6002;
    protected UUID field_6021 = UUID.randomUUID();
    protected float width = 0.6F;
    protected float height = 1.8F;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private int fireTicks;
    private boolean noGravity;
    private boolean sneaking;
    private boolean removed;

    protected class_1297(class_1937 world) {
        this.field_6002 = world;
    }

    public class_1937 method_37908() {
        return field_6002;
    }

    @Nullable
    public MinecraftServer method_5682() {
        return field_6002.method_8503();
    }

    @Override
    public UUID method_5667() {
        return field_6021;
    }

    public String method_5845() {
        return field_6021.toString();
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    @Override
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public class_238 method_5829() {
        return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) {
        return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_5732() {
        return true;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public class_8109 method_48923() {
        return field_6002.method_48963();
    }

    public void method_5639(int seconds) {
        // Uses the seconds as given; vanilla first shortens the time for living entities by their
        // armour's fire protection.
        fireTicks = Math.max(fireTicks, seconds * 20);
    }

    public void method_5646() {
        fireTicks = 0;
    }

    public boolean method_5809() {
        // Ignores fire immunity, which vanilla checks here.
        return fireTicks > 0;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** One tick: the entity ages and burns down its fire. */
    public void method_5773() {
        field_6012++;
        // Burning deals no damage here, whereas vanilla's base tick deals a point of fire damage
        // every 20 ticks.
        if (fireTicks > 0) fireTicks--;
    }

    public void method_31472() {
        removed = true;
        field_6002.removeEntity(this);
    }
}
