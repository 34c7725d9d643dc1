/*
 * Stand-in for Fabric API's net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory
 * (the buffer-based form before 1.20.5): a screen handler factory that also writes opening data,
 * which the client's ExtendedScreenHandlerType reads when it builds its handler.
 */
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3908;

public interface ExtendedScreenHandlerFactory extends class_3908 {
	void writeScreenOpeningData(class_3222 player, class_2540 buf);
}
