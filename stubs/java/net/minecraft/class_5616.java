/* Stand-in for Minecraft 1.20.4's net.minecraft.client.render.block.entity.BlockEntityRendererFactories (intermediary class_5616): the renderer factory registry. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5616 {
    private static final Map<class_2591<?>, class_5614<?>> FACTORIES = new HashMap<>();

    private class_5616() {
    }

    public static <T extends class_2586> void method_32144(class_2591<? extends T> type, class_5614<T> factory) {
        FACTORIES.put(type, factory);
    }

    /** Creates one renderer per registered block entity type, as a resource reload does. */
    public static Map<class_2591<?>, class_827<?>> method_32145(class_5614.class_5615 context) {
        Map<class_2591<?>, class_827<?>> renderers = new HashMap<>();
        FACTORIES.forEach((type, factory) -> renderers.put(type, factory.method_32142(context)));
        return renderers;
    }
}
