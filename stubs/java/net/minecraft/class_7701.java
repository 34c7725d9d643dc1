/* Stand-in for Minecraft 1.20.4's net.minecraft.resource.featuretoggle.FeatureFlags (intermediary class_7701). */
package net.minecraft;

import java.util.Set;

public final class class_7701 {
    public static final class_7699 field_40182 = new class_7699(Set.of("minecraft:vanilla"));
    public static final class_7699 field_40183 = field_40182;

    private class_7701() {
    }
}
