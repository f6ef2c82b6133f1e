package com.quarino.battlebow;

/**
 * ordinal() follows declaration order, so new weapons go at the end to keep existing ints.
 */
public enum GameLayer$WeaponTypes {
	kTagWeaponCrossbow,
	kTagWeaponCrossbowSticky,
	kTagWeaponCrossbowHeavy,
	kTagWeaponBow,
	kTagWeaponBowBurning,
	kTagWeaponBowSpread,
	kTagWeaponCannon,
	kTagWeaponCannonGrenade,
	kTagWeaponCannonBuckshot,
	kTagWeaponStaffLightning,
	kTagWeaponStaffFireball,
	kTagWeaponStaffPsychoBolt,
	kTagWeaponSlingshot,
	kTagWeaponSwordArcheress,
	kTagWeaponAxeArtilleryman,
	kTagWeaponSwordCrossbowman,
	kTagWeaponSwordSorceress
}
