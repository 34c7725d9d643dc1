/* Stand-in for Minecraft 1.20.4's net.minecraft.world.PersistentState (intermediary class_18), with its Type. */
package net.minecraft;

import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public abstract class class_18 {
    /**
     * Only set here and never read in this stub, while Minecraft saves a state only when it is
     * dirty.
     */
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt);

    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public record class_8645<T extends class_18>(Supplier<T> constructor, Function<class_2487, T> deserializer,
            @Nullable class_4284 type) {
    }
}
