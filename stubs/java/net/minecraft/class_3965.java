/* Stand-in for Minecraft 1.20.4's net.minecraft.util.hit.BlockHitResult (intermediary class_3965). */
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;

    /**
     * Keeps no inside-block or missed flag, unlike the game.
     */
    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos) {
        super(pos);
        this.side = side;
        this.blockPos = blockPos;
    }

    public class_2338 method_17777() {
        return blockPos;
    }

    public class_2350 method_17780() {
        return side;
    }
}
