/* Stand-in for Tech Reborn's techreborn.config.TechRebornConfig: the configuration values other mods read. */
package techreborn.config;

public final class TechRebornConfig {
	/** One in this many recycled items gives scrap. */
	public static int recyclerChance = 6;
	/** Speed added by each overclocker: the time shrinks by this share. */
	public static double overclockerSpeed = 0.25;
	/** Power added by each overclocker: the power use grows by this share. */
	public static double overclockerPower = 0.75;

	private TechRebornConfig() {
	}
}
