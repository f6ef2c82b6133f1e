/*
 * Builds and drives one hero in the scene. The index constructor runs initWithIndex, which reads
 * the selected hero type from GameState. It then creates a ranged and a melee weapon scaled by
 * that hero's summed item stats, loads the hero's sprite sheet and places it on screen. Last,
 * resetPlayer sets health, head and gun positions, per-animation frame timings and inventory; the
 * sprite must already exist because reset measures it. receiveDamage moves playerState to hurt or
 * dead. The eight @JsonProperty ints are what persists; the Map constructor and
 * loadRestoreValuesFrom copy exactly those eight.
 */
package com.quarino.battlebow.entity;

import com.badlogic.gdx.math.MathUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quarino.battlebow.GameLayer.PlayerStates;
import com.quarino.battlebow.GameLayer.WeaponTypes;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.OverallStatsItem;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE)
public class Player extends Entity  {
	
	private static final String LOG_TAG = Player.class.getSimpleName();

/*
 * Player Vars
 */
	
	protected CCSpriteSheet spriteSheet;
	protected ccColor3B aimpointColor;
	
	/**
	 * Computed in resetPlayer from the node position, scale and sprite size; not recomputed if the
	 * node moves later.
	 */
	protected CGPoint headPosition;
	/**
	 * Origin for fired projectiles, set per hero type in resetPlayer as the sprite's bottom-left
	 * corner plus a scaled hero-specific offset.
	 */
	protected CGPoint gunPosition;
	protected CGPoint aimVector;        // Trajectory of the shot we're lining up
	protected CGPoint tapBeganPosition; // Screen coordinate of last finger down
	protected CGPoint tapPosition;      // Screen coordinate of last finger move
	protected ArrayList aimpoints;       // Points along bolt trajectory for Player to aim with
	protected boolean isTouched = false;    // Flag for whether player is currently touching a tap
	protected boolean isShootPressed = false;
	protected boolean usingBottomAiming;
	/**
	 * Set and read only through the accessors here.
	 */
	protected int meleeDirection;
	/**
	 * Zeroed when the player enters the hurt state in receiveDamage.
	 */
	protected float timeSinceMeleeAttack;
	protected int rageTimer;
	public long touchBeganTimestamp;  // Timestamp for determining how much time has elapsed between when a tap began and when it was released (aka tapped quickly)
	/**
	 * Holds a PlayerStates ordinal, compared with ordinal() throughout rather than with enum
	 * values.
	 */
	protected int playerState;
	
	/*
	 * Melee Weapons/Items
	 */
	public Weapon meleeWeapon;
	/**
	 * Weapon ordinals available to this hero; replaced wholesale by updateInventory.
	 */
	protected ArrayList inventory;
	
	public Weapon gun;
	
	/**
	 * Starts at -1 and is not read or written elsewhere in this class.
	 */
	public int tapTouch = -1;
	
	// Gamepad controls:
    protected boolean usingGamepad = false;

/*
 * Persistent Player variables
 */
	
	// The player slot assigned to this player
	@JsonProperty
	public int playerIndex;
	@JsonProperty
	protected int heroType;
	@JsonProperty
	public int health;
	@JsonProperty
	protected int maxHealth;
	@JsonProperty
	protected int kills;
	@JsonProperty
	protected int rage;
	@JsonProperty
	protected int shotsFired;
	@JsonProperty
	protected int shotsHit;

/*
 * Utilities
 */
	
	public Player(int index) {
		initWithIndex(index);
	}
	
	/**
	 * Builds a data-only player: no sprite, weapons or inventory are created, and a null map
	 * leaves every field at its Java default.
	 */
	public Player(Map deserializeObject) {
		
		if (deserializeObject != null) {
			// Each key must be present and hold an Integer, otherwise intValue throws a
			// NullPointerException or the cast throws a ClassCastException.
			this.playerIndex = ((Integer)deserializeObject.get("playerIndex")).intValue();
			this.heroType = ((Integer)deserializeObject.get("heroType")).intValue();
			this.health = ((Integer)deserializeObject.get("health")).intValue();
			this.maxHealth = ((Integer)deserializeObject.get("maxHealth")).intValue();
			this.kills = ((Integer)deserializeObject.get("kills")).intValue();
			this.rage = ((Integer)deserializeObject.get("rage")).intValue();
			this.shotsFired = ((Integer)deserializeObject.get("shotsFired")).intValue();
			this.shotsHit = ((Integer)deserializeObject.get("shotsHit")).intValue();			
		}
	}
	
	/**
	 * Mutates the weapon in place using the hero's summed item stats. Type ordinals at or above
	 * the archeress sword count as melee, everything below as ranged. For example, rangedScale 1.5
	 * turns damage 10 into 15 and ammo 4 into 6.
	 */
	private void applyItemStatsTo(Weapon weapon) {
		
		OverallStatsItem itemStats = GameState.getInstance().getHeroStat(this.playerIndex).itemStatsSum;
		
		// Melee weapons scale damage and cooldown; ranged weapons also scale explosion damage and ammo
		if (weapon.type >= WeaponTypes.kTagWeaponSwordArcheress.ordinal()) {
			
			// The cooldown is multiplied, so a speedMultiplier below 1 shortens it and one above 1
			// lengthens it.
			weapon.damage *= itemStats.meleeScale;
			weapon.cooldown *= itemStats.speedMultiplier;
		} else {
			
			weapon.damage *= itemStats.rangedScale;
			weapon.explosionDamage *= itemStats.rangedScale;
			weapon.cooldown *= itemStats.rangeMultiplier;
			weapon.ammo *= itemStats.rangedScale;
		}
	}
	
	/**
	 * Falls back to the crossbowman prefix when the hero type matches no case.
	 */
	private String getPlayerClassPrefix() {
		
		String prefix = "hero_crossbowman";
		
		// HERO_TYPES maps the stored int heroType to the enum used by the switch.
		switch (GameState.HERO_TYPES[this.heroType]) {
		case kTagHeroCrossbowman:	
			// Change class prefix to crossbowman:
			prefix = "hero_crossbowman";
			break;
		case kTagHeroArcheress:
			prefix = "hero_archeress";
			break;
		case kTagHeroSorceress:
			prefix = "hero_sorceress";
			break;
		case kTagHeroArtilleryman:
			prefix = "hero_artilleryman";
			break;
		default:
			break;
		}
		return prefix;
	}
	
	/**
	 * Order matters: weapons need heroType, and loadAnimation needs spriteName before resetPlayer
	 * reads the sprite's size.
	 */
	private void initWithIndex(int index) {
		
		this.playerIndex = index;
		// Set the heroType
		this.heroType = (Integer)GameState.getInstance().getPlayerSelectedHeroes().get(index);
		// Ordinal 0 is the hero's first ranged weapon; updateInventory lists ordinals from 0
		// upward.
		int gunType = GameState.weaponOrdinal(this.heroType, 0);
		int meleeGunType =  GameState.getMeleeWeaponType(this.heroType);
		this.gun = giveWeaponOfType(gunType);
		this.meleeWeapon = giveWeaponOfType(meleeGunType);
		// resetPlayer calls updateInventory, which replaces this list right away.
		this.inventory = new ArrayList<Integer>(5);
		// Overwrites the cooldown that giveWeaponOfType just scaled, so speedMultiplier has no
		// effect on the initial melee cooldown.
		this.meleeWeapon.cooldown = 0.5f;
		
		// The prefix is stored in the inherited spriteName and then passed to loadAnimation;
		// resetPlayer runs after it and needs the created sprite.
		spriteName = getPlayerClassPrefix();
		
		this.shotsFired = 0;
		this.shotsHit = 0;
		
		// Do animation load:
		this.loadAnimation(spriteName);
		// Do reset:
		resetPlayer();
	}
	
	/**
	 * Frames from the plist are registered in the shared frame cache before the stand sprite is
	 * created by frame name, since that lookup depends on them. Position: in co-op, player 0 goes
	 * to a quarter of the screen width and any other index to three quarters; otherwise the player
	 * is centred. On an 800-wide screen those are 200, 600 and 400.
	 */
	private void loadAnimation(String prefix) {
	    
	    CGSize s = CCDirector.sharedDirector().winSize();
	    
		String filename = "Heroes/"+prefix+".png";
		String plistFilename = "Heroes/"+prefix+".plist";

        CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(plistFilename);
        
        ccMacros.CCLOGWARNING(LOG_TAG, "PList:"+plistFilename+"SpriteName:"+filename);

        // Create and add to SpriteSheet Node
        spriteSheet = CCSpriteSheet.spriteSheet(filename);

        // Create a sprite, using texture from SpriteSheet, add to SpriteSheet
        String spriteStand = prefix + "_stand.png";
        
        sprite = CCSprite.sprite(spriteStand,true);
        spriteSheet.addChild(sprite);
        
        // Add SpriteSheet to layer, all sprites on same layer
        addChild(spriteSheet);
        
        spriteSheet.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
        
       // Half the device scale factor; getScaleX is what the head and gun offsets in resetPlayer
       // multiply by.
       setScale(0.5f * GameState.getInstance().getScaleForDevice());
       
       ccMacros.CCLOGINFO(LOG_TAG, "********************* Player scaleX: " + this.getScaleX());
        
       if(GameState.getInstance().isCoop())
       {
    	   // The co-op height uses getDeviceScale while the single-player height uses
    	   // getScaleForDevice.
    	   if (this.playerIndex == 0) setPosition(CGPoint.ccp(s.width/4, 70.0f * GameState.getInstance().getDeviceScale()));
    	   else setPosition(CGPoint.ccp(s.width/4 * 3, 70.0f * GameState.getInstance().getDeviceScale()));
       }
       else
       {
    	   setPosition(CGPoint.ccp(s.width/2, 70.0f * GameState.getInstance().getScaleForDevice()));
       }
	}
	
	 /**
	  * Static factory equivalent to the index constructor, so it loads sprites and resets too.
	  */
	 public static Player playerWithIndex(int index) {
		 
		 return new Player(index);
	 }
	 
	 /*
	  * Getters & Setters
	  */
	 
	 public CGPoint getAimVector() {
		return aimVector;
	}

	public ccColor3B getAimpointColor() {
		return aimpointColor;
	}

	public ArrayList getAimpoints() {
		return aimpoints;
	}

	public Weapon getGun() {
		return gun;
	}

	public CGPoint getGunPosition() {
		return gunPosition;
	}

	public CGPoint getHeadPosition() {
		return headPosition;
	}

	public int getHealth() {
		return health;
	}

	public int getHeroType() {
		return heroType;
	}

	public ArrayList getInventory() {
		return inventory;
	}

	public int getKills() {
		return kills;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int getMeleeDirection() {
		return meleeDirection;
	}

	public Weapon getMeleeWeapon() {
		return meleeWeapon;
	}

	public int getPlayerIndex() {
		return playerIndex;
	}

	public int getPlayerState() {
		return playerState;
	}

	public int getRage() {
		return rage;
	}

	public int getRageTimer() {
		return rageTimer;
	}

	public int getShotsFired() {
		return shotsFired;
	}

	public int getShotsHit() {
		return shotsHit;
	}

	public CCSpriteSheet getSpriteSheet() {
		return spriteSheet;
	}

	public CGPoint getTapBeganPosition() {
		return tapBeganPosition;
	}

	public CGPoint getTapPosition() {
		return tapPosition;
	}

	public float getTimeSinceMeleeAttack() {
		return timeSinceMeleeAttack;
	}
	
	/**
	 * Each call creates a fresh weapon and applies the item stats to it exactly once.
	 */
	public Weapon giveWeaponOfType(int type) {
		
		Weapon weapon = Weapon.create(type);
		
		applyItemStatsTo(weapon);
		
		return weapon;
	}

	public boolean isShootPressed() {
		return isShootPressed;
	}

	public boolean isTouched() {
		return isTouched;
	}

	public boolean isUsingBottomAiming() {
		return usingBottomAiming;
	}

	public boolean isUsingGamepad() {
		return usingGamepad;
	}

	// Applies the values of a saved player to this player.
	public void loadRestoreValuesFrom(Player loadPlayer) {

		this.playerIndex = loadPlayer.playerIndex;
		this.heroType = loadPlayer.heroType;
		this.health = loadPlayer.health;
		this.maxHealth = loadPlayer.maxHealth;
		this.kills = loadPlayer.kills;
		this.rage = loadPlayer.rage;
		this.shotsFired = loadPlayer.shotsFired;
		this.shotsHit = loadPlayer.shotsHit;
	}
	
	/**
	 * The taken share is clamp(1 - (healthMultiplier - 1) * 0.33, 0.25, 1) of the amount,
	 * truncated, then raised to at least 1. With multiplier 1.3 and amount 20 that is 0.901 * 20 =
	 * 18. A multiplier at or below 1 takes the full amount. The method returns the damage
	 * subtracted, which can exceed the health that was left.
	 */
	public int receiveDamage(int amount) {
		
		// Can receive a minimum of 1 damage
		int damage = MathLib.max((int)(MathUtils.clamp(1.0f-(GameState.getInstance().getHeroStat(this.playerIndex).itemStatsSum.healthMultiplier - 1.0f) * 0.33f, 0.25f, 1.0f) * amount),1);
		
		if (this.playerState == PlayerStates.kTagPlayerBlocking.ordinal()) {
			
			// Truncating back to int makes blocked hits small: 18 becomes 1, and anything below 10
			// becomes 0.
			damage *= 0.1;
		}
		
		health -= damage;
		
		// Only unblocked hits strip the gun's piercing and spread.
		if (this.playerState != PlayerStates.kTagPlayerBlocking.ordinal()) {
			
			// Destroy any piercing ammo
			this.gun.piercing = false;
			this.gun.spread = 0.0f;
			
			// Only switch to hurt state if player isn't in melee sequence
			if (this.playerState != PlayerStates.kTagPlayerSlashing.ordinal()) {
				
				// The hurt frame is shown and animFrame restarts at 0 so the hurt animation plays
				// from its start.
				this.playerState = PlayerStates.kTagPlayerHurt.ordinal();
				this.displayFrame("_hurt_0");
				animFrame = 0;
				timeSinceMeleeAttack = 0;
			}
		}
		
		// Die if you have no health left, play necessary animation
		if (health <= 0) {
			// The death check runs even while blocking or slashing and replaces any hurt state
			// just set.
			health = 0;
			
			// Stop animating
			sprite.stopAllActions();
			// Set current display to dead / falling frame
			this.displayFrame("_dead");
			this.playerState = PlayerStates.kTagPlayerDead.ordinal();
			// Restarts the inherited lifetime counter at the moment of death.
			lifetime = 0;
			sprite.setVertexZ(14);
		}
		
		return damage;
	}
	
	/**
	 * Health is 100 scaled by armorMultiplier and the level scale, then truncated; for example 1.2
	 * * 1.5 * 100 = 180, which also becomes maxHealth. The head position sits 142 scaled pixels
	 * right of the sprite's left edge and a quarter of the scaled height above the node.
	 */
	public void resetPlayer() {
		
		HeroStat heroStat = GameState.getInstance().getHeroStat(this.playerIndex);
		
		health = 100;
		
		health = (int) (heroStat.itemStatsSum.armorMultiplier * GunnarExtensions.calcLevelScale(heroStat.lvl) * health);
		
		maxHealth = health;
		rage = 0;
		shotsFired = 0;
		shotsHit = 0;
		
		// Adjust head position to match player position for drawing
		this.headPosition = CGPoint.ccp(getPosition().x - 0.5f * getScaleX() * this.sprite.getContentSize().width + 142 * getScaleX(), getPosition().y + 0.25f * getScaleY() * this.sprite.getContentSize().height);	
		
		// Set current player's inventory
		this.updateInventory();
		
		// Set gunner weapon position for fired projectiles, add to array
		if (anims != null) {
			// Cleared first so that repeated resets do not append a second set of timing lists.
			anims.clear();
		}
		
		// Each hero case sets gunPosition and appends six timing lists, one per animation slot,
		// whose entries ascend. For an unlisted hero type, gunPosition keeps its previous value
		// and anims stays empty.
		switch (GameState.HERO_TYPES[heroType]) {
		case kTagHeroCrossbowman:
			// With x 400, scale 0.5 and sprite width 300: 400 - 75 + 148 * 0.5 = 399.
			this.gunPosition = CGPoint.ccp(getPosition().x - 0.5f * getScaleX() * this.sprite.getContentSize().width + 148 * getScaleX(), getPosition().y - 0.5f * getScaleY() * this.sprite.getContentSize().height + 177 * getScaleY());
			// Frame timings of the six animations
			for (int i = 0; i < 6; i++) {
				
				switch (i) {
					case 0: {
						ArrayList anim = new ArrayList();
						anim.add(0.20f);
						anim.add(0.45f);
						anims.add(anim);
						break;
					}
					case 1: {
						ArrayList anim = new ArrayList();
						anim.add(0.2f);
						anim.add(0.45f);
						anims.add(anim);
						break;
					}
					case 2: {
						ArrayList anim = new ArrayList();
						anim.add(1.0f);
						anims.add(anim);
						break;
					}
					case 3: {
						
						ArrayList anim = new ArrayList();
						anim.add(0.20f);
						anim.add(0.45f);
						anims.add(anim);
						break;
					}
					case 4: {
						ArrayList anim = new ArrayList();
						anim.add(0.10f);
						anims.add(anim);
						break;
					}
					case 5: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anims.add(anim);
						break;
					}
				
				}
				
			}
			
			break;
		case kTagHeroArcheress:
			this.gunPosition = CGPoint.ccp(getPosition().x - 0.5f * getScaleX() * this.sprite.getContentSize().width + 149 * getScaleX(), getPosition().y - 0.5f * getScaleY() * this.sprite.getContentSize().height + 175 * getScaleY());
			
			// Frame timings of the six animations
			for (int i = 0; i < 6; i++) {
				
				switch (i) {
					case 0: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anim.add(0.35f);
						anims.add(anim);
						break;
					}
					case 1: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anim.add(0.4f);
						anims.add(anim);
						break;
					}
					case 2: {
						ArrayList anim = new ArrayList();
						anim.add(1.0f);
						anims.add(anim);
						break;
					}
					case 3: {
						
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anim.add(0.4f);
						anims.add(anim);
						break;
					}
					case 4: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anim.add(0.30f);
						anims.add(anim);
						break;
					}
					case 5: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anims.add(anim);
						break;
					}
				
				}
				
			}
			
			break;
		case kTagHeroSorceress:
			this.gunPosition = CGPoint.ccp(getPosition().x - 0.5f * getScaleX() * this.sprite.getContentSize().width + 108 * getScaleX(), getPosition().y - 0.5f * getScaleY() * this.sprite.getContentSize().height + 215 * getScaleY());
			
			// Frame timings of the six animations
			for (int i = 0; i < 6; i++) {
				
				switch (i) {
					case 0: {
						ArrayList anim = new ArrayList();
						anim.add(0.25f);
						anim.add(0.4f);
						anims.add(anim);
						break;
					}
					case 1: {
						ArrayList anim = new ArrayList();
						anim.add(0.2f);
						anim.add(0.4f);
						// This is the only timing list with three entries.
						anim.add(0.6f);
						anims.add(anim);
						break;
					}
					case 2: {
						ArrayList anim = new ArrayList();
						anim.add(0.8f);
						anims.add(anim);
						break;
					}
					case 3: {
						
						ArrayList anim = new ArrayList();
						anim.add(0.20f);
						anim.add(0.4f);
						anims.add(anim);
						break;
					}
					case 4: {
						ArrayList anim = new ArrayList();
						anim.add(0.5f);
						anims.add(anim);
						break;
					}
					case 5: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anims.add(anim);
						break;
					}
				
				}
				
			}
			
			break;
		case kTagHeroArtilleryman:
			this.gunPosition = CGPoint.ccp(getPosition().x - 0.5f * getScaleX() * this.sprite.getContentSize().width + 152 * getScaleX(), getPosition().y - 0.5f * getScaleY() * this.sprite.getContentSize().height + 145 * getScaleY());
			
			// Frame timings of the six animations
			for (int i = 0; i < 6; i++) {
				
				switch (i) {
					case 0: {
						ArrayList anim = new ArrayList();
						anim.add(0.30f);
						anim.add(0.6f);
						anims.add(anim);
						break;
					}
					case 1: {
						ArrayList anim = new ArrayList();
						anim.add(0.3f);
						anim.add(0.6f);
						anims.add(anim);
						break;
					}
					case 2: {
						ArrayList anim = new ArrayList();
						anim.add(1.0f);
						anims.add(anim);
						break;
					}
					case 3: {
						
						ArrayList anim = new ArrayList();
						anim.add(0.35f);
						anim.add(0.63f);
						anims.add(anim);
						break;
					}
					case 4: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anims.add(anim);
						break;
					}
					case 5: {
						ArrayList anim = new ArrayList();
						anim.add(0.15f);
						anims.add(anim);
						break;
					}
				
				}
				
			}
			
			break;
		default:
			break;
		}
		
		// Reset kills
		kills = 0;
		// Returning to idle also lifts a dead state, and full opacity undoes any fade applied to
		// the sprite.
		playerState = PlayerStates.kTagPlayerIdle.ordinal();
		this.sprite.setOpacity(255);
		this.displayFrame("_stand");
	}
	
	public void setAimVector(CGPoint aimVector) {
		this.aimVector = aimVector;
	}

	public void setAimpointColor(ccColor3B aimpointColor) {
		this.aimpointColor = aimpointColor;
	}

	public void setAimpoints(ArrayList aimpoints) {
		this.aimpoints = aimpoints;
	}

	public void setGun(Weapon gun) {
		this.gun = gun;
	}
	
	public void setGunPosition(CGPoint gunPosition) {
		this.gunPosition = gunPosition;
	}

	public void setHeadPosition(CGPoint headPosition) {
		this.headPosition = headPosition;
	}

	public void setHealth(int health) {
		this.health = health;
	}

	public void setHeroType(int heroType) {
		this.heroType = heroType;
	}

	public void setInventory(ArrayList inventory) {
		this.inventory = inventory;
	}

	public void setKills(int kills) {
		this.kills = kills;
	}

	public void setMaxHealth(int maxHealth) {
		this.maxHealth = maxHealth;
	}

	public void setMeleeDirection(int meleeDirection) {
		this.meleeDirection = meleeDirection;
	}

	public void setMeleeWeapon(Weapon meleeWeapon) {
		this.meleeWeapon = meleeWeapon;
	}

	public void setPlayerIndex(int playerIndex) {
		this.playerIndex = playerIndex;
	}

	public void setPlayerState(int playerState) {
		this.playerState = playerState;
	}

	public void setRage(int rage) {
		this.rage = rage;
	}

	public void setRageTimer(int rageTimer) {
		this.rageTimer = rageTimer;
	}

	public void setShootPressed(boolean isShootPressed) {
		this.isShootPressed = isShootPressed;
	}

	public void setShotsFired(int shotsFired) {
		this.shotsFired = shotsFired;
	}

	public void setShotsHit(int shotsHit) {
		this.shotsHit = shotsHit;
	}

	public void setSpriteSheet(CCSpriteSheet spriteSheet) {
		this.spriteSheet = spriteSheet;
	}

	public void setTapBeganPosition(CGPoint tapBeganPosition) {
		this.tapBeganPosition = tapBeganPosition;
	}

	public void setTapPosition(CGPoint tapPosition) {
		this.tapPosition = tapPosition;
	}

	public void setTimeSinceMeleeAttack(float timeSinceMeleeAttack) {
		this.timeSinceMeleeAttack = timeSinceMeleeAttack;
	}
	
	public void setTouched(boolean isTouched) {
		this.isTouched = isTouched;
	}

	public void setUsingBottomAiming(boolean usingBottomAiming) {
		this.usingBottomAiming = usingBottomAiming;
	}

	public void setUsingGamepad(boolean usingGamepad) {
		this.usingGamepad = usingGamepad;
	}

	/**
	 * Replaces the list instead of clearing it, so a list handed out earlier by getInventory is
	 * not changed. unlockedAmmo 2 yields the hero's weapon ordinals for indices 0 and 1; the
	 * capacity of 3 is only an initial size.
	 */
	public void updateInventory() {
		
		inventory = new ArrayList<Integer>(3);
		for (int i = 0; i < GameState.getInstance().getHeroStat(this.playerIndex).unlockedAmmo; i++) {
			inventory.add(GameState.weaponOrdinal(this.heroType, i));
		}
	}
	
}
