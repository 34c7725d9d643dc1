/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.block.entity.BlockEntityRenderDispatcher (intermediary class_824): hands out the renderer registered for a block entity's type. */
package net.minecraft;

import java.util.Map;

public class class_824 {
    private Map<class_2591<?>, class_827<?>> renderers;

    @SuppressWarnings("unchecked")
    public <E extends class_2586> class_827<E> method_3550(E blockEntity) {
        // Renderers are made on first use, after the client entrypoints have registered their factories.
        if (renderers == null) renderers = class_5616.method_32145(new class_5614.class_5615());
        return (class_827<E>) renderers.get(blockEntity.method_11017());
    }
}
