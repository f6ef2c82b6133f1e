/*
 * Holds the stats of one item as read from a row of the items table. loadFromCursor fills every
 * field by column position, raises each multiplier to at least 0.1, zeroes strength and capacity
 * for types other than 0 and 1, then scales by rank. Items compare by rank so ItemData can sort
 * them. Hero checks test a per-hero bit in heroTypeMask against the hero's level held in
 * GameState.
 */
package com.quarino.battlebow.items;

import android.database.Cursor;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.utils.javolution.MathLib;

public class EquippableItem implements Comparable
{
	public int itemId;
	public String itemName;
	public int itemType;
	public int heroTypeMask;
	public int rank;
	public int requiredLevel;
	public float cooldown;
	public int strength;
	public int capacity;
	public float bonus;
	public float damageMultiplier;
	public float rangeMultiplier;
	public float speedMultiplier;
	public float accuracyMultiplier;
	public float criticalMultiplier;
	public float armorMultiplier;
	public float healthMultiplier;
	public float staminaMultiplier;
	public float dodgeMultiplier;
	public float magicMultiplier;
	public float reloadMultiplier;
	public int stackLimit;
	public float weightMultiplier;
	public String spriteSheetName;
	public String spriteName;
	public float maxDurability;
	public float rarity;
	public int equipSlot;
	// Shop fields: the price in gold or sapphires (currencyType 1), and the rarity class.
	public float price;
	public int currencyType;
	public int itemClass;

	/**
	 * These defaults apply only to items never passed through loadFromCursor; multipliers of 1.0
	 * leave stats unchanged, and price, currencyType and itemClass stay 0.
	 */
	public EquippableItem()
	{
		itemId 						= 0;
		itemType 					= 0;
		heroTypeMask 				= 0;
		requiredLevel 				= 0;
		rank 						= 0;
		cooldown 					= 0.1f;
		strength 					= 1;
		capacity 					= 100;
		bonus 						= 0.0f;
		damageMultiplier 			= 1.0f;
		rangeMultiplier 			= 1.0f;
		speedMultiplier 			= 1.0f;
		accuracyMultiplier 			= 1.0f;
		criticalMultiplier 			= 1.0f;
		armorMultiplier 			= 1.0f;
		healthMultiplier 			= 1.0f;
		staminaMultiplier 			= 1.0f;
		dodgeMultiplier 			= 1.0f;
		magicMultiplier 			= 1.0f;
		reloadMultiplier 			= 1.0f;
		stackLimit 					= 1;
		weightMultiplier 			= 1.0f;
		maxDurability 				= 10.0f;
		rarity 						= 1.0f;
		equipSlot 					= 0;
	}

	public static EquippableItem create()
	{
		return new EquippableItem();
	}

	/**
	 * Positive when this item ranks higher, so ascending sorts put low ranks first.
	 */
	public int compareRank(EquippableItem otherItem)
	{
		return rank - otherItem.rank;
	}

	/**
	 * Rank 0 or below leaves the values as loaded. The int casts truncate: a scale of 1.25 turns
	 * strength 10 into 12 and capacity 100 into 125. Each call multiplies again, so calling it
	 * twice compounds the scaling.
	 */
	public void applyLevelScaling()
	{
		if (rank >= 1)
		{
			float scale				= GunnarExtensions.calcLevelScale((float) rank);
			strength 				= (int)(strength * scale);
			capacity 				= (int)(capacity * scale);
			bonus 					= bonus * scale;
		}
	}

	/**
	 * Columns are read by position, so the table's column order must match; note column 15 is
	 * magic and 16 is health. Integer columns go through parseInt on the text, which throws
	 * NumberFormatException on null or non-numeric text.
	 */
	public void loadFromCursor(Cursor cursor)
	{
		itemId 										= Integer.parseInt(cursor.getString(0));
		itemType 									= Integer.parseInt(cursor.getString(1));
		itemName = cursor.getString(2);
		heroTypeMask 								= Integer.parseInt(cursor.getString(3));
		requiredLevel 								= Integer.parseInt(cursor.getString(4));
		cooldown 									= cursor.getFloat(5);
		strength 									= Integer.parseInt(cursor.getString(6));
		capacity 									= Integer.parseInt(cursor.getString(7));
		bonus 										= cursor.getFloat(8);
		// A stored multiplier of 0 or below becomes 0.1.
		damageMultiplier 							= MathLib.max(0.1f, cursor.getFloat(9));
		rangeMultiplier 							= MathLib.max(0.1f, cursor.getFloat(10));
		speedMultiplier 							= MathLib.max(0.1f, cursor.getFloat(11));
		accuracyMultiplier 							= MathLib.max(0.1f, cursor.getFloat(12));
		criticalMultiplier 							= MathLib.max(0.1f, cursor.getFloat(13));
		armorMultiplier 							= MathLib.max(0.1f, cursor.getFloat(14));
		magicMultiplier 							= MathLib.max(0.1f, cursor.getFloat(15));
		healthMultiplier 							= MathLib.max(0.1f, cursor.getFloat(16));
		staminaMultiplier 							= MathLib.max(0.1f, cursor.getFloat(17));
		dodgeMultiplier 							= MathLib.max(0.1f, cursor.getFloat(18));
		stackLimit 									= Integer.parseInt(cursor.getString(19));
		weightMultiplier 							= MathLib.max(0.1f, cursor.getFloat(20));
		spriteSheetName = cursor.getString(21);
		spriteName = cursor.getString(22);
		maxDurability 								= cursor.getFloat(23);
		rarity 										= Integer.parseInt(cursor.getString(24));
		reloadMultiplier 							= MathLib.max(0.1f, cursor.getFloat(25));
		rank 										= Integer.parseInt(cursor.getString(26));
		equipSlot 									= Integer.parseInt(cursor.getString(27));
		// No column holds the price or the class: the value and the rarity stand for them. The
		// currencyType column after the 28 read above is 0 for gold, 1 for sapphires.
		price = maxDurability;
		itemClass = (int) rarity;
		// Unlike the other columns, this one is found by name.
		currencyType = cursor.getInt(cursor.getColumnIndex("currencyType"));

		// Zeroing before applyLevelScaling keeps these stats at 0 after scaling.
		if (itemType != 0 && itemType != 1)
		{
			strength = 0;
			capacity = 0;
		}

		applyLevelScaling();
	}

	public boolean isAvailableForHero(int heroType)
	{
		return isAvailableForHero(heroType, true);
	}

	/**
	 * A mask of 0 means any hero. Otherwise the hero's bit must be set: mask 5 with the
	 * Crossbowman flag 4 gives 4 & 5 = 4, so it matches. Passing false skips the level check.
	 */
	public boolean isAvailableForHero(int heroType, boolean considerLevelRequirement)
	{
		int heroTypeFlag = ItemData.getHeroTypeFlag(heroType);
		return ((heroTypeMask == 0 || (heroTypeFlag & heroTypeMask) != 0) &&
				(GameState.getInstance().getHeroStatByType(heroType).lvl >= requiredLevel || !considerLevelRequirement));
	}

	/**
	 * The level requirement is checked here, so an item no hero has reached the level for counts
	 * as unusable.
	 */
	public boolean isUsableByAnyHero()
	{
		return (isAvailableForHero(GameState.HeroTypes.kTagHeroArcheress.ordinal()) ||
				isAvailableForHero(GameState.HeroTypes.kTagHeroArtilleryman.ordinal()) ||
				isAvailableForHero(GameState.HeroTypes.kTagHeroSorceress.ordinal()) ||
				isAvailableForHero(GameState.HeroTypes.kTagHeroCrossbowman.ordinal()));
	}

	/**
	 * A positive shop filter always wins. Otherwise only single-hero masks 1, 2, 4 or 8 map to a
	 * hero type; a mask such as 3 or 0 yields 0.
	 */
	public int getCharacterType()
	{
		int characterType = 0;
		if (GameState.getInstance().getShopFilterCharacterType() > 0)
			characterType = GameState.getInstance().getShopFilterCharacterType();
		else if (heroTypeMask == 1 || heroTypeMask == 2 || heroTypeMask == 4 || heroTypeMask == 8)
			characterType = ItemData.getHeroTypeForFlag(heroTypeMask);
		return characterType;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when given anything but an EquippableItem.
		return this.compareRank((EquippableItem)another);
	}

}
