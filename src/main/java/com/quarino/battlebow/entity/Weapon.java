/*
 * Fixes a weapon's stats from a type index, all inside the constructor. Other code reads the
 * public fields and the GameLayer-written gun state. Projectile weapons name the projectile
 * through projectileType, a ProjectileTypes ordinal in the same numbering as
 * Projectile.typeOrdinal. The sword and axe types set no projectileType and use splashRadius and
 * summonCount instead. Range and both radii are then scaled by the device scale, but damage and
 * cooldown are not.
 */
package com.quarino.battlebow.entity;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameLayer.ProjectileTypes;
import com.quarino.battlebow.GameState;

public class Weapon extends Entity {

    public int type;
    public int damage;
    public int range;
    public float cooldown;
    public float spread;
    /**
     * Only the burning bow sets ammo, to 30. Every other type leaves it at 0.
     */
    public int ammo;
    public float drawStrength;

    public int projectileType;
    public float splashRadius;

    /**
     * shotCount is the number of projectiles per shot. It is set to 1 before the switch, so types
     * that do not set it fire one.
     */
    public int burstCount;
    public int shotCount;
    public boolean piercing;
    public boolean retrievable;

    /**
     * Only the sticky bolt, grenade, fireball and psycho bolt types set explosion values. The rest
     * stay at 0.
     */
    public float explosionRadius;
    public int explosionDamage;
    public int summonCount;

    // Gun state written by GameLayer. triggerHeld arms the gun: a tap sets it, and updatePlayers
    // fires once elapsed passes cooldown. elapsed is the time since the last shot or tap, and
    // during a draw it is the charge time.
    public boolean triggerHeld;
    public float elapsed;
    // Bows draw: one shot per tap, no automatic fire, and the charge bar plays the draw.
    public boolean chargeable;
    // No type aims by holding. A held aim fires only on the gamepad's A, so a touch could never
    // fire it. quickShotThreshold only matters with holdToAim.
    public boolean holdToAim;
    public float quickShotThreshold;
    // No type runs dry, so hideBar always empties the bar.
    public boolean depleted;

    public Weapon(int type) {
        this.type = type;
        // This must come before the switch so the per-type shotCount values override it.
        this.shotCount = 1;

        // The type indexes GameLayer.weaponTypes. With no default branch, an unmatched type keeps
        // zero stats apart from shotCount 1.
        switch (GameLayer.weaponTypes[this.type]) {
            case kTagWeaponCrossbow:
                damage = 60;
                cooldown = 0.250f;
                spread = 0.5f;
                projectileType = ProjectileTypes.kTagProjectileTypeBolt.ordinal();
                range = 300;
                retrievable = false;
                break;

            case kTagWeaponCrossbowSticky:
                damage = 20;
                cooldown = 0.9f;
                spread = 0.5f;
                projectileType = ProjectileTypes.kTagProjectileTypeStickyBolt.ordinal();
                range = 300;
                retrievable = false;
                explosionRadius = 120.0f;
                explosionDamage = 100;
                break;

            case kTagWeaponCrossbowHeavy:
                damage = 100;
                cooldown = 0.350f;
                spread = 0.5f;
                projectileType = ProjectileTypes.kTagProjectileTypeHeavyBolt.ordinal();
                range = 400;
                retrievable = false;
                break;

            case kTagWeaponBow:
                chargeable = true;
                damage = 400;
                cooldown = 0.5f;
                spread = 0.8f;
                drawStrength = 0.9f;
                projectileType = ProjectileTypes.kTagProjectileTypeArrow.ordinal();
                range = 600;
                retrievable = true;
                break;

            case kTagWeaponBowBurning:
                chargeable = true;
                damage = 30;
                cooldown = 0.5f;
                spread = 0.7f;
                drawStrength = 0.8f;
                projectileType = ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal();
                range = 400;
                retrievable = false;
                ammo = 30;
                burstCount = 3;
                shotCount = 3;
                break;

            case kTagWeaponBowSpread:
                chargeable = true;
                damage = 55;
                cooldown = 0.5f;
                spread = 0.8f;
                drawStrength = 0.9f;
                projectileType = ProjectileTypes.kTagProjectileTypeSpreadArrow.ordinal();
                range = 600;
                retrievable = true;
                shotCount = 6;
                break;

            case kTagWeaponCannon:
                damage = 200;
                cooldown = 1.1f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypeCannonball.ordinal();
                range = 500;
                retrievable = false;
                break;

            case kTagWeaponCannonGrenade:
                damage = 130;
                cooldown = 1.3f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypeGrenade.ordinal();
                range = 400;
                retrievable = false;
                explosionRadius = 130.0f;
                explosionDamage = 40;
                break;

            case kTagWeaponCannonBuckshot:
                damage = 25;
                cooldown = 0.9f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypeBuckshot.ordinal();
                range = 600;
                retrievable = false;
                shotCount = 10;
                break;

            case kTagWeaponStaffLightning:
                damage = 60;
                cooldown = 1.0f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypeLightning.ordinal();
                // Lightning has range 0, and scaling below keeps it 0.
                range = 0;
                retrievable = false;
                break;

            case kTagWeaponStaffFireball:
                damage = 100;
                cooldown = 0.7f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypeFireball.ordinal();
                range = 200;
                retrievable = false;
                explosionRadius = 80.0f;
                explosionDamage = 25;
                break;

            case kTagWeaponStaffPsychoBolt:
                damage = 20;
                cooldown = 0.8f;
                spread = 1.0f;
                projectileType = ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal();
                range = 150;
                retrievable = false;
                explosionRadius = 80.0f;
                explosionDamage = 20;
                break;

            // No projectileType is set here, so it stays at the int default of 0.
            case kTagWeaponSwordArcheress:
                damage = 120;
                cooldown = 0.250f;
                spread = 0.5f;
                splashRadius = 80.0f;
                summonCount = 1;
                break;

            case kTagWeaponAxeArtilleryman:
                damage = 120;
                cooldown = 0.250f;
                spread = 0.5f;
                splashRadius = 100.0f;
                summonCount = 3;
                break;

            case kTagWeaponSwordCrossbowman:
                damage = 120;
                cooldown = 0.250f;
                spread = 0.5f;
                splashRadius = 80.0f;
                summonCount = 1;
                break;

            case kTagWeaponSwordSorceress:
                damage = 120;
                cooldown = 0.250f;
                spread = 0.5f;
                splashRadius = 80.0f;
                summonCount = 2;
                break;
        }   // switch
        // range is an int, so the compound assignment truncates. For example, 150 × 1.33 = 199.5
        // becomes 199.
        range *= GameState.getInstance().getDeviceScale();
        splashRadius *= GameState.getInstance().getDeviceScale();
        explosionRadius *= GameState.getInstance().getDeviceScale();
    }

    public static Weapon create(int type) {
        return new Weapon(type);
    }
}
