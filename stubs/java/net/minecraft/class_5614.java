/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.block.entity.BlockEntityRendererFactory (intermediary class_5614). */
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> method_32142(class_5615 context);

    /** Stand-in for BlockEntityRendererFactory.Context (intermediary class_5614.class_5615); the project's renderers read nothing from it. */
    class class_5615 {
    }
}
