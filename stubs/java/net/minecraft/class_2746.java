/* Stand-in for Minecraft 1.20.4's net.minecraft.state.property.BooleanProperty (intermediary class_2746). */
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Equality here is object identity; Minecraft's BooleanProperty instead compares name, type and
 * values.
 */
public class class_2746 extends class_2769<Boolean> {
    protected class_2746(String name) {
        super(name, Boolean.class);
    }

    public static class_2746 method_11825(String name) {
        return new class_2746(name);
    }

    @Override
    public Collection<Boolean> method_11898() {
        return List.of(true, false);
    }

    @Override
    public String method_11901(Boolean value) {
        return value.toString();
    }

    @Override
    public Optional<Boolean> method_11900(String name) {
        return "true".equals(name) || "false".equals(name) ? Optional.of(Boolean.parseBoolean(name)) : Optional.empty();
    }
}
