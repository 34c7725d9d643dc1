/* Stand-in for Minecraft 1.20.4's net.minecraft.resource.featuretoggle.FeatureSet (intermediary class_7699): a set of feature flag names. */
package net.minecraft;

import java.util.Set;

public final class class_7699 {
    private final Set<String> flags;

    class_7699(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    /** Whether every flag of this set is in the other. */
    public boolean method_45400(class_7699 other) {
        return other.flags.containsAll(flags);
    }
}
