/* Stand-in for Minecraft 1.20.4's net.minecraft.block.AbstractBlock (intermediary class_4970), with its Settings and AbstractBlockState. */
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public abstract class class_4970 implements class_7696 {
    protected final class_2251 field_23155;

    public class_4970(class_2251 settings) {
        this.field_23155 = settings;
    }

    public static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> blockFromSettings) {
        // A unit codec that encodes no fields and decodes to a new block with default settings,
        // where the game's codec carries a settings field.
        return MapCodec.unit(() -> blockFromSettings.apply(class_2251.method_9637()));
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    public abstract class_1792 method_8389();

    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** Called on the old state when a position changes; a block entity goes with its block. */
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) {
            world.method_8544(pos);
        }
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /** Placement rules are plain: a block stands anywhere unless its stand-in says otherwise. */
    public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    /** Turns every horizontal facing property the state has; other properties stay. */
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // The game's base method returns the state unchanged and leaves turning to each block's
        // own override.
        for (class_2769<?> property : state.method_28501()) {
            if (property instanceof class_2753 facing) {
                class_2350 turned = rotation.method_10503(state.method_11654(facing));
                if (facing.method_11898().contains(turned)) state = state.method_11657(facing, turned);
            }
        }
        return state;
    }

    public static class class_2251 {
        float hardness;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_2498 soundGroup = class_2498.field_11544;

        private class_2251() {
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        /** Explosions are not simulated, so only the hardness is kept. */
        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        public class_2251 method_9626(class_2498 soundGroup) {
            this.soundGroup = soundGroup;
            return this;
        }

        /** Pistons are not simulated. */
        public class_2251 method_50012(class_3619 pistonBehavior) {
            return this;
        }
    }

    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        protected abstract class_2680 method_26233();

        public class_2248 method_26204() {
            return field_24739;
        }

        public boolean method_27852(class_2248 block) {
            return field_24739 == block;
        }

        public boolean method_26164(class_6862<class_2248> tag) {
            return class_7923.field_41175.method_47983(field_24739).method_40220(tag);
        }

        public boolean method_26215() {
            // Only the block field_10124 counts as air here; the game reads an air flag from the
            // block's settings, which cave air and void air also set.
            return field_24739 == class_2246.field_10124;
        }

        public boolean method_31709() {
            return field_24739 instanceof class_2343;
        }

        public class_2464 method_26217() {
            return field_24739.method_9604(method_26233());
        }

        /** No fluids are simulated: every block state holds the empty fluid. */
        public class_3610 method_26227() {
            return class_3612.field_15906.method_15785();
        }

        public class_2498 method_26231() {
            return field_24739.field_23155.soundGroup;
        }

        public float method_26214(class_1922 world, class_2338 pos) {
            return field_24739.field_23155.hardness;
        }

        public boolean method_26184(class_4538 world, class_2338 pos) {
            return field_24739.method_9558(method_26233(), world, pos);
        }

        public class_2680 method_26186(class_2470 rotation) {
            return field_24739.method_9598(method_26233(), rotation);
        }
    }
}
