/* Stand-in for Gobber2's configuration: the GENERAL section with the settings other mods read. */
package com.kwpugh.gobber2.config;

public class GobberConfig {
	public final General GENERAL = new General();

	public static class General {
		public int medallionSufferingRange = 6;
		public int medallionSufferingDamage = 2;
		public boolean enableExpBoost = true;
		public int effectDurationExpBoost = 60;
		public int effectDelayExpBoost = 60;
		public int ExperienceBaseXPPerTick = 8;
	}
}
