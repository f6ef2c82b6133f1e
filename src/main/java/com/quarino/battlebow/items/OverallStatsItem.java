package com.quarino.battlebow.items;

public class OverallStatsItem extends EquippableItem {
	
	public static OverallStatsItem create2()
	{
		OverallStatsItem item = new OverallStatsItem();
		
		return item;
	}
	
	/**
	 * Both multipliers and both counts start at 1, not 0.
	 */
	public float multiplierOne = 1.0f;
	public float multiplierTwo = 1.0f;
	
	public int countOne = 1;
	public int countTwo = 1;
	
}
