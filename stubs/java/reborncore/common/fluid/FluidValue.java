/* Stand-in for RebornCore's reborncore.common.fluid.FluidValue: an immutable fluid amount in droplets (81000 to the bucket). */
package reborncore.common.fluid;

public final class FluidValue {
	public static final FluidValue EMPTY = new FluidValue(0);

	private final long rawValue;

	private FluidValue(long rawValue) {
		this.rawValue = rawValue;
	}

	public static FluidValue fromRaw(long rawValue) {
		return rawValue == 0 ? EMPTY : new FluidValue(rawValue);
	}

	/** One millibucket is 81 droplets. */
	public static FluidValue fromMillibuckets(long millibuckets) {
		return fromRaw(millibuckets * 81);
	}

	public long getRawValue() {
		return rawValue;
	}

	public FluidValue add(FluidValue other) {
		return fromRaw(rawValue + other.rawValue);
	}

	public boolean isEmpty() {
		return rawValue <= 0;
	}

	@Override
	public String toString() {
		return rawValue + " droplets";
	}
}
