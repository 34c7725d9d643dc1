/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.block.BlockRenderManager (intermediary class_776). There is no renderer: rendering does nothing. */
package net.minecraft;

public class class_776 {
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
