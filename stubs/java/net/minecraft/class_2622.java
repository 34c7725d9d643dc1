/* Stand-in for Minecraft 1.20.4's net.minecraft.network.packet.s2c.play.BlockEntityUpdateS2CPacket (intermediary class_2622). */
package net.minecraft;

import java.util.function.Function;

public class class_2622 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2591<?> blockEntityType;
    private final class_2487 nbt;

    private class_2622(class_2338 pos, class_2591<?> blockEntityType, class_2487 nbt) {
        this.pos = pos;
        this.blockEntityType = blockEntityType;
        // An empty compound is kept here as it is, while Minecraft's packet stores null in place
        // of an empty compound.
        this.nbt = nbt;
    }

    public static class_2622 method_39026(class_2586 blockEntity, Function<class_2586, class_2487> nbtGetter) {
        return new class_2622(blockEntity.method_11016(), blockEntity.method_11017(), nbtGetter.apply(blockEntity));
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11094(this);
    }

    public class_2338 method_11293() {
        return pos;
    }

    public class_2591<?> method_11291() {
        return blockEntityType;
    }

    public class_2487 method_11290() {
        return nbt;
    }
}
