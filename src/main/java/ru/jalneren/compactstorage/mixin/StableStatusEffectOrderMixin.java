/*
 * A client-only redirect that replaces the Ordering.sortedCopy call in drawStatusEffects with a
 * fixed sort. The effects are copied into a new list and ordered by the registry id string of each
 * effect's method_5579 value, then by method_5578. The Ordering passed in is ignored, so the drawn
 * order depends only on those two keys.
 */
package ru.jalneren.compactstorage.mixin;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_485;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_485.class)
public abstract class StableStatusEffectOrderMixin {
    @Redirect(method = "drawStatusEffects", at = @At(value = "INVOKE",
            target = "Lcom/google/common/collect/Ordering;sortedCopy(Ljava/lang/Iterable;)Ljava/util/List;"))
    private List<class_1293> ozzz$stableStatusEffectOrder(Ordering<class_1293> ignored,
            Iterable<class_1293> effects) {
        List<class_1293> sorted = new ArrayList<>();
        effects.forEach(sorted::add);
        Comparator<class_1293> comparator = Comparator
                .comparing((class_1293 effect) -> class_7923.field_41174.method_10221(effect.method_5579()).toString())
                .thenComparingInt(class_1293::method_5578);
        // List.sort is stable, so effects equal on both keys keep the order the iterable gave. For
        // example, ids a:x and a:y sort as text with a:x first, whatever the input order.
        sorted.sort(comparator);
        return sorted;
    }
}
