/* Stand-in for Minecraft 1.20.4's net.minecraft.client.gui.screen.ingame.HandledScreens (intermediary class_3929): the screen factory registered for each screen handler type, and the opening of that screen. */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    private class_3929() {
    }

    public static <M extends class_1703, U extends class_437 & class_3936<M>> void method_17542(class_3917<? extends M> type, class_3930<M, U> provider) {
        if (PROVIDERS.putIfAbsent(type, provider) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + class_7923.field_41187.method_10221(type));
        }
    }

    @Nullable
    public static class_3930<?, ?> method_17540(class_3917<?> type) {
        return PROVIDERS.get(type);
    }

    /** Host: opens the registered screen over a client handler the server asked to open, as the open-screen packet does; false when no screen is registered for the type. */
    @SuppressWarnings("unchecked")
    public static <T extends class_1703> boolean open(class_3917<?> type, T handler, class_310 client, class_2561 title) {
        class_3930<T, ?> provider = (class_3930<T, ?>) method_17540(type);
        if (provider == null) return false;
        class_437 screen = provider.method_17543(handler, client.field_1724.method_31548(), title);
        client.field_1724.field_7512 = handler;
        client.method_1507(screen);
        return true;
    }

    /** Stand-in for HandledScreens.Provider (intermediary class_3929.class_3930). */
    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437 & class_3936<T>> {
        U method_17543(T handler, class_1661 inventory, class_2561 title);
    }
}
