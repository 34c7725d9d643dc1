/* Stand-in for Minecraft 1.20.4's net.minecraft.Bootstrap (intermediary class_2966): registers the vanilla content before any mod code runs. */
package net.minecraft;

public class class_2966 {
    private static volatile boolean initialized;

    public static void method_12851() {
        if (initialized) return;
        initialized = true;
        touch(class_2246.field_10124, class_1802.field_8162, class_2591.field_11914, class_1865.field_9035,
                class_3956.field_17545, class_1893.field_9101, class_2398.field_11205, class_5134.field_23721);
    }

    private static void touch(Object... loaded) {
    }
}
