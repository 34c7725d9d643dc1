/* Stand-in for Minecraft 1.20.4's net.minecraft.block.FlowerPotBlock (intermediary class_2362). */
package net.minecraft;

public class class_2362 extends class_2248 {
    private final class_2248 content;

    public class_2362(class_2248 content, class_4970.class_2251 settings) {
        super(settings);
        // Records no content-to-pot mapping, unlike the game's constructor.
        this.content = content;
    }

    public class_2248 method_16231() {
        return content;
    }
}
