/* Stand-in for Minecraft 1.20.4's net.minecraft.world.EntityView (intermediary class_1924). */
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public interface class_1924 {
    <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate);
}
