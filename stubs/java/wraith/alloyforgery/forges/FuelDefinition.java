/* Stand-in for Alloy Forgery's forge fuel entry: how much fuel an item gives and what it leaves behind. */
package wraith.alloyforgery.forges;

import net.minecraft.class_1792;
import net.minecraft.class_1802;

import org.jetbrains.annotations.Nullable;

public record FuelDefinition(int fuel, @Nullable class_1792 returnType) {
	public boolean hasReturnType() {
		return returnType != null && returnType != class_1802.field_8162;
	}
}
