/* Stand-in for Minecraft 1.20.4's net.minecraft.util.hit.HitResult (intermediary class_239). */
package net.minecraft;

public abstract class class_239 {
    protected final class_243 field_1329;

    protected class_239(class_243 pos) {
        this.field_1329 = pos;
    }
}
