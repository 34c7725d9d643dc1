/* Stand-in for Minecraft 1.20.4's net.minecraft.entity.attribute.EntityAttributeInstance (intermediary class_1324): base value plus modifiers, combined as vanilla does. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1324 {
    private final class_1320 type;
    private final Map<UUID, class_1322> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public class_1324(class_1320 type) {
        this.type = type;
        this.baseValue = type.method_6169();
    }

    public void method_6192(double baseValue) {
        this.baseValue = baseValue;
    }

    public void method_26835(class_1322 modifier) {
        // Replaces a modifier with the same id; vanilla throws IllegalArgumentException instead.
        modifiers.put(modifier.method_6189(), modifier);
    }

    public void method_6202(UUID id) {
        modifiers.remove(id);
    }

    /** Additions to the base, then the base multipliers summed, then each total multiplier. */
    public double method_6194() {
        double value = baseValue;
        for (class_1322 modifier : modifiers.values())
            if (modifier.method_6182() == class_1322.class_1323.field_6328) value += modifier.method_6186();
        double result = value;
        for (class_1322 modifier : modifiers.values())
            if (modifier.method_6182() == class_1322.class_1323.field_6330) result += value * modifier.method_6186();
        for (class_1322 modifier : modifiers.values())
            if (modifier.method_6182() == class_1322.class_1323.field_6331) result *= 1.0 + modifier.method_6186();
        // Returns the total unclamped; vanilla clamps it to the attribute's range.
        return result;
    }
}
