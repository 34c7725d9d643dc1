/* Stand-in for Minecraft 1.20.4's net.minecraft.sound.BlockSoundGroup (intermediary class_2498): the place sound of a block. */
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(class_3417.register("block.stone.place"));
    public static final class_2498 field_11533 = new class_2498(class_3417.register("block.metal.place"));
    private final class_3414 placeSound;

    public class_2498(class_3414 placeSound) {
        this.placeSound = placeSound;
    }

    public class_3414 method_10598() {
        return placeSound;
    }
}
