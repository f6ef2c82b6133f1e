package com.quarino.battlebow;

/**
 * The last two constants name death causes; ordinal() follows declaration order.
 */
public enum GameLayer$ProjectileTypes {
	kTagProjectileTypeArrow,
	kTagProjectileTypeBurningArrow,
	kTagProjectileTypeSpreadArrow,
	
	kTagProjectileTypeCannonball,
	kTagProjectileTypeGrenade,
	kTagProjectileTypeBuckshot,
	
	kTagProjectileTypeBolt,
	kTagProjectileTypeStickyBolt,
	kTagProjectileTypeHeavyBolt,
	
	kTagProjectileTypeLightning,
	kTagProjectileTypeFireball,
	kTagProjectileTypePsychoBolt,
	
	kTagProjectileTypeLightningBall,
	kTagProjectileTypeFire,
	kTagProjectileTypeRock,
	
	kTagDeathTypeFall,
	kTagDeathTypeMelee
}
