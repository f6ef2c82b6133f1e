/*
 * Holds one hero's persistent progress (type, level, experience, unlocked ammo count and a
 * per-slot list of equipped item ids) and derives an equipment summary from it. Instances come
 * either fresh from a type at level 1 or from a Jackson-deserialized map, and both paths end by
 * recomputing unlockedAmmo from the level. updateItemStatsSum looks the equipped ids up in
 * GameState's item data and folds the five slots into an OverallStatsItem. Flat values are added
 * and multipliers multiplied, then some results are averaged, inverted and clamped.
 */
package com.quarino.battlebow;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.OverallStatsItem;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.utils.javolution.MathLib;

public class HeroStat {
	@JsonIgnoreProperties({})
	public int heroType; // Type of the hero
	public int lvl; // Level of the hero
	public int roundxp;
	public int xp;
	/**
	 * Kept within 1..3 by updateUnlockedAmmo.
	 */
	public int unlockedAmmo; // max 3
	/**
	 * Item ids as Integers, one per slot; updateItemStatsSum takes ranged stats from slot 0 and
	 * melee stats from slot 1.
	 */
	public ArrayList heroDoll; // hero equipment
	/**
	 * Not serialized; rebuilt by updateItemStatsSum.
	 */
	public @JsonIgnore OverallStatsItem itemStatsSum; // Equipment Summation
	
	public HeroStat(int type) {
		initWithType(type);
	}
	
	@JsonCreator
	public HeroStat(Map m) {
		this.heroType = (Integer) m.get("heroType");
		this.lvl = (Integer) m.get("lvl");
		this.xp = (Integer) m.get("xp");
		this.heroDoll = (ArrayList) m.get("heroDoll");
		updateUnlockedAmmo();
	}
	
	public static HeroStat heroOfType(int type) {
		return new HeroStat(type);
	}
	
	private void initWithType(int type) {
		this.heroType = GameState.HeroTypes.kTagHeroCrossbowman.ordinal();
		this.lvl = 1;
		this.xp = 0;
		this.roundxp = 0;
		this.unlockedAmmo = 1;
		this.itemStatsSum = OverallStatsItem.create();
		this.heroType = type;
		updateUnlockedAmmo();
	}

	public void updateItemStatsSum() {
		this.itemStatsSum = null;
		this.itemStatsSum = OverallStatsItem.create();
		for (int i = 0; i < 5; i++) {
			// Ids come from GameState's consistent-stats list at index heroType-1, not from this
			// object's heroDoll, and that entry's heroDoll must hold at least five ids. Ids with
			// no matching item are skipped.
			int itemid = ((Integer) ((HeroStat)GameState.getInstance().getHeroConsistentStats().get(heroType-1)).heroDoll.get(i)).intValue();
			EquippableItem currentItem = GameState.getInstance().getItemData().findItemById(itemid);
			if(currentItem != null) {
				itemStatsSum.requiredLevel += currentItem.requiredLevel;
				itemStatsSum.cooldown += currentItem.cooldown;
				// Slot 1 supplies strength. For the sorceress slot 0 supplies it as well, and slot
				// 0 always supplies rangedStrength.
				if(i == 1) {
					itemStatsSum.strength = currentItem.strength;
					itemStatsSum.meleeScale = GunnarExtensions.calcLevelScale((float) currentItem.rank);
					itemStatsSum.weaponRankSum += currentItem.rank;
				} else if(i == 0) {
					itemStatsSum.rangedStrength = currentItem.strength;
					itemStatsSum.rangedScale = GunnarExtensions.calcLevelScale((float) currentItem.rank);
					// Slot 0 is processed before slot 1, so an item in slot 1 later overwrites
					// these sorceress values.
					if(this.heroType == GameState.HeroTypes.kTagHeroSorceress.ordinal()) {
						itemStatsSum.strength = currentItem.strength;
						itemStatsSum.meleeScale = GunnarExtensions.calcLevelScale((float) currentItem.rank);
					}
					itemStatsSum.weaponRankSum += currentItem.rank;
				}
				itemStatsSum.capacity += currentItem.capacity;
				// Multipliers combine by product, e.g. 1.1 and 1.2 give 1.32.
				itemStatsSum.damageMultiplier *= currentItem.damageMultiplier;
				itemStatsSum.rangeMultiplier *= currentItem.rangeMultiplier;
				itemStatsSum.speedMultiplier *= currentItem.speedMultiplier;
				itemStatsSum.criticalMultiplier *= currentItem.criticalMultiplier;
				itemStatsSum.armorMultiplier *= currentItem.armorMultiplier;
				itemStatsSum.magicMultiplier *= currentItem.magicMultiplier;
				itemStatsSum.healthMultiplier *= currentItem.healthMultiplier;
				itemStatsSum.staminaMultiplier *= currentItem.staminaMultiplier;
				itemStatsSum.dodgeMultiplier *= currentItem.dodgeMultiplier;
				itemStatsSum.reloadMultiplier *= currentItem.reloadMultiplier;
				itemStatsSum.rank += currentItem.rank;
			}
		}
		
		// The range and speed products are inverted, then clamped. A product of 0.25 gives 4,
		// capped to 3. A product of 2 gives 0.5, which stays as is for range but is raised to 0.6
		// for speed.
		itemStatsSum.rangeMultiplier = MathUtils.clamp(1/itemStatsSum.rangeMultiplier, 0.5f, 3);
		itemStatsSum.speedMultiplier = MathUtils.clamp(1/itemStatsSum.speedMultiplier, 0.6f, 3);
		// Dividing by five averages over all slots, so empty slots count as zero.
		itemStatsSum.requiredLevel /= 5;
		itemStatsSum.rank /= 5;
		
		itemStatsSum.strength *= itemStatsSum.magicMultiplier;
		itemStatsSum.rangedStrength *= itemStatsSum.reloadMultiplier;
		itemStatsSum.meleeScale *= itemStatsSum.magicMultiplier;
		itemStatsSum.rangedScale *= itemStatsSum.reloadMultiplier;
		// Turns a multiplier into a percentage, e.g. 1.15 becomes 15.
		itemStatsSum.criticalPercent = 100 * (itemStatsSum.criticalMultiplier - 1);
		
		// weaponRankSum holds the slot 0 and slot 1 ranks added together; dividing by 2 gives
		// their mean. For example, ranks 4 and 6 give 5, while the sorceress keeps the sum of 10.
		int factor = 2;
		if(this.heroType == GameState.HeroTypes.kTagHeroSorceress.ordinal()) {
			factor = 1;
		}
		// weaponRankSum is halved for every hero except the sorceress.
		itemStatsSum.weaponRankSum /= (float)factor;

		// Named stats, each from the column ItemDescription shows under that name: the averaged
		// levels, melee (slot 1) and ranged (slot 0) damage with their bonuses, Enrage, Health,
		// Defense, Slashing Rate, Rate of Fire, Crit Melee, Crit Ranged and Leech.
		OverallStatsItem sum = itemStatsSum;
		// sum refers to the same object as itemStatsSum, so these assignments fill its fields.
		sum.level = sum.waveBonus = sum.requiredLevel;
		sum.offenseLevel = sum.rank;
		sum.damage = sum.meleeDamage = sum.strength;
		sum.rangedDamage = sum.rangedStrength;
		sum.meleeDamageBonus = sum.magicMultiplier;
		sum.rangedDamageBonus = sum.reloadMultiplier;
		sum.enrage = sum.rageBonus = sum.damageMultiplier;
		sum.healthBonus = sum.armorMultiplier;
		sum.defense = sum.healthMultiplier;
		sum.slashInterval = sum.speedMultiplier;
		sum.shootInterval = sum.rangeMultiplier;
		sum.meleeCritChance = sum.dodgeMultiplier;
		sum.rangedCritChance = sum.staminaMultiplier;
		sum.lifeLeech = sum.criticalPercent;
	}

	/**
	 * Returns whether the value changed. Levels 1-4 give 1 + floor(lvl/5) = 1 and levels 5-9 give
	 * 2; level 10 and above is clamped to 3, and level 0 or below is clamped up to 1.
	 */
	public boolean updateUnlockedAmmo() {
		int ammo = this.unlockedAmmo;
		this.unlockedAmmo = MathUtils.clamp((int)(1 + MathLib.floor(lvl/5.0)), 1, 3);
		return this.unlockedAmmo != ammo;
	}
}
