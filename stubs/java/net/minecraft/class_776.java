/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.block.BlockRenderManager (intermediary class_776). There is no renderer and no model: a block is drawn as one plain white quad, its bottom face, into the buffer the consumers give for a solid entity layer. */
package net.minecraft;

public class class_776 {
    private static final class_1921 LAYER = new class_1921("entity_solid", new class_293(), null, 256, true, false, () -> {}, () -> {}) {};

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        class_4588 buffer = vertexConsumers.getBuffer(LAYER);
        for (int corner = 0; corner < 4; corner++) {
            int x = corner == 1 || corner == 2 ? 1 : 0, z = corner / 2;
            buffer.method_22912(x, 0, z).method_1336(255, 255, 255, 255).method_22913(x, z)
                    .method_22917(overlay & 0xFFFF, overlay >>> 16).method_22921(light & 0xFFFF, light >>> 16)
                    .method_22914(0, -1, 0).method_1344();
        }
    }
}
