package com.quarino.battlebow.items;

public class OverallStatsItem extends EquippableItem {
	
	public static OverallStatsItem create()
	{
		return new OverallStatsItem();
	}
	
	/**
	 * Both multipliers and both counts start at 1, not 0.
	 */
	public float rangedScale = 1.0f;
	public float meleeScale = 1.0f;
	
	public int rangedStrength = 1;
	public int weaponRankSum = 1;

	/**
	 * The hero's summed stats as the screens and the game read them, set by
	 * HeroStat.updateItemStatsSum from the sums above.
	 */
	public int level, waveBonus, offenseLevel;
	public int damage, meleeDamage, rangedDamage;
	public float meleeDamageBonus, rangedDamageBonus, enrage, rageBonus, healthBonus, defense;
	public float slashInterval, shootInterval, meleeCritChance, rangedCritChance;
	public float criticalPercent, lifeLeech;
	
}
