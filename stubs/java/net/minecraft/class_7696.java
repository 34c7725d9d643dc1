/* Stand-in for Minecraft 1.20.4's net.minecraft.resource.featuretoggle.ToggleableFeature (intermediary class_7696). */
package net.minecraft;

public interface class_7696 {
    /** The features that must be enabled for this to exist; plain vanilla unless overridden. */
    default class_7699 method_45322() {
        return class_7701.field_40182;
    }

    default boolean method_45382(class_7699 enabledFeatures) {
        return method_45322().method_45400(enabledFeatures);
    }
}
