/*
 * Builds and drives one enemy whose stats, sprite frames and AI branch are picked by an integer
 * type in configure. Each call to move reads the integer enemyState and sets the acceleration for
 * that state: rising out of the ground, chasing, jumping, charging, raging, resting or the state
 * that die sets. The Entity hooks accumulateForces, applyConstraints and clampVelocity then adjust
 * that motion, keep the enemy inside screen bounds and push overlapping enemies apart. takeDamage
 * lowers hitPoints, plays hurt sounds and calls die, which awards score through the parent
 * GameLayer. Ground height, the player/enemy wall, the enemy list and the device scale all come
 * from GameState.sharedState() and its main game layer.
 */
package com.quarino.battlebow.entity;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class Enemy extends Entity {
  /**
   * Player the chase steers toward. The state-3 branch of move fills it when it is null and
   * replaces it with another living player, or null, once its health reaches zero.
   */
  public Player targetPlayer;

  public CGPoint spawnPoint;

  public Entity attachedEntity;

  /**
   * Unscaled sprite size cached by setupSprite. Screen clamps and wall-distance checks multiply it
   * by getScaleY or getScale.
   */
  public CGSize contentSize;

  /**
   * Read only by move. At 4 or more it raises the random jump chance from 0.01 to 0.03, and at
   * exactly 4 it lowers the charge multiplier from 1.05 to 1.025.
   */
  public int jumpAttempts;

  /**
   * Launch speed of a jump, used both as the horizontal or downward velocity and as the initial
   * velocityZ. Type 5 sets it to 0.
   */
  public float jumpSpeed;

  /**
   * Magnitude of the steering acceleration in state 3. State 8 uses it with a small multiplier.
   */
  public float chaseAcceleration;

  /**
   * Upward y acceleration applied while the enemy is in state 1, rising into view.
   */
  public float fallAcceleration;

  public int hitPoints;

  /**
   * Reference for the low-health blink in updateColors, which only runs while hitPoints is below
   * half of this.
   */
  public int maxHitPoints;

  /**
   * XP passed to awardKillXp when die runs. It defaults to 6, and the large types override it.
   */
  public int scoreValue;

  public int contactDamage;

  /**
   * Selects the AI branch in move. 1 makes random jumps, 2 makes straight charges with a sprint
   * animation, and 5 makes rare rage pauses. 3 changes the diagonal used by moveDirection and lets
   * the enemy stay airborne. 4 changes the screen clamp and is never pushed by applyConstraints.
   */
  public int behaviorType;

  /**
   * Current state of the move state machine. Most changes go through setEnemyState so that
   * friction follows the state.
   */
  protected int enemyState;

  public int enemyType;

  public ccColor3B tintColor;

  /**
   * Set by think. 1 and 2 steer along fixed diagonals. Any other value, including the 3 that
   * rounding can produce, heads straight for the target.
   */
  public int moveDirection;

  /**
   * Distance, scaled to the device, below which applyConstraints pushes two enemies apart.
   */
  public int pushRadius;

  /**
   * Accumulates dt while airborne in state 2. It is reset to 0 at each takeoff.
   */
  public float jumpTimer;

  /**
   * Velocity cap in state 3, applied by clampVelocity, and the initial downward speed of a state-8
   * charge.
   */
  public float chargeSpeed;

  /**
   * Only type 5 reads it: when the target is closer than this, the enemy switches to state 7.
   */
  public int detectionRange;

  public float hitFlashTimer;

  public float startYOffset;

  public float hitboxHeightRatio;

  public float bodyYRatio;

  /**
   * Base seconds per animation frame. setupSprite adds up to 0.05 of random jitter so that enemies
   * of one type animate out of step.
   */
  public float frameDelay;

  /**
   * Player index credited when the enemy dies by passing behind the ground line in
   * accumulateForces.
   */
  public int lastHitPlayer;

  /**
   * Countdown in seconds for the timed states 5, 8, 9 and 10. Each reverts to state 3 when it
   * reaches zero.
   */
  public float stateTimer;

  public float scaleFactor;

  public float pulseOffset;

  /**
   * blinkDirection is +1 or -1 and moves blinkTimer up and down between 0 and a threshold,
   * producing the low-health pulse in updateColors.
   */
  public int blinkDirection;

  public float blinkTimer;

  public boolean isRetreating;

  public Enemy(int enemyType) {
    // configure does all setup, including sprite creation and scheduling, so a new enemy is ready
    // to be added to a layer.
    this.configure(enemyType);
  }

  public static Enemy create(int enemyType) {
    return new Enemy(enemyType);
  }

  /**
   * Only the listed types assign stats. An unmatched type falls through to default, so its numeric
   * stats and enemyState keep their Java defaults of zero. numFrames stays 2 for every type except
   * 2, which uses three walk frames.
   */
  private void configure(int enemyType) {
    int numFrames = 2;
    this.enemyType = enemyType;
    // Every enemy starts behind the ground. move clears this flag once state 1 has lifted the
    // enemy past the ground line.
    this.behindGround = true;
    this.isRetreating = false;
    this.scoreValue = 6;
    this.jumpAttempts = 0;
    this.blinkDirection = 1;
    this.stateTimer = 0.0F;
    this.hitFlashTimer = 0.0F;
    // die and updateColors both compute the sprite color from this base tint.
    this.tintColor = GunnarExtensions.colorWhite;
    switch (this.enemyType) {
      case 2:
        this.spriteName = "harpy";
        this.positionZ = 50.0F;
        this.receivePushZFactor = 0.0F;
        this.hitPoints = 80;
        this.contactDamage = 6;
        this.behaviorType = 3;
        this.enemyState = 1;
        this.maxVelocity = 600.0F;
        this.chargeSpeed = 80.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 100.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 25;
        this.scaleFactor = 1.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 40;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.1F;
        this.hitboxHeightRatio = 0.4F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.13F;
        numFrames = 3;
        break;
      case 6:
        this.spriteName = "snowdemon";
        this.hitPoints = 150;
        this.contactDamage = 13;
        this.behaviorType = 5;
        this.enemyState = 1;
        this.maxVelocity = 600.0F;
        this.chargeSpeed = 45.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 100.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 30;
        this.scaleFactor = 1.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 50;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.28F;
        this.receivePushFactor = 0.5F;
        this.receivePushZFactor = 0.0F;
        break;
      case 7:
        this.spriteName = "ogre";
        this.hitPoints = 230;
        this.contactDamage = 23;
        this.behaviorType = 5;
        this.enemyState = 1;
        this.maxVelocity = 600.0F;
        this.chargeSpeed = 30.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 100.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 30;
        this.scaleFactor = 2.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 50;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.3F;
        this.receivePushFactor = 0.5F;
        this.receivePushZFactor = 0.0F;
        break;
      case 3:
        this.spriteName = "bulldemon";
        this.hitPoints = 130;
        this.contactDamage = 13;
        this.behaviorType = 2;
        this.enemyState = 1;
        this.maxVelocity = 600.0F;
        this.chargeSpeed = 25.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 100.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 30;
        this.scaleFactor = 1.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 50;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.25F;
        this.receivePushFactor = 0.2F;
        this.receivePushZFactor = 0.0F;
        break;
      case 1:
        this.spriteName = "fiend";
        this.hitPoints = 100;
        this.contactDamage = 10;
        this.behaviorType = 1;
        this.enemyState = 1;
        this.maxVelocity = 600.0F;
        this.chargeSpeed = 60.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 100.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 30;
        this.scaleFactor = 1.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 40;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.25F;
        this.hitboxHeightRatio = 0.35F;
        this.bodyYRatio = 0.45F;
        this.frameDelay = 0.2F;
        break;
      case 4:
        this.spriteName = "bulldemon_midboss";
        this.hitPoints = 2600;
        this.contactDamage = 20;
        this.behaviorType = 4;
        this.enemyState = 1;
        this.maxVelocity = 50.0F;
        this.chargeSpeed = 25.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 50.0F;
        this.chaseAcceleration = 400.0F;
        this.detectionRange = 70;
        this.scaleFactor = 3.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 60;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.45F;
        this.frameDelay = 0.35F;
        this.receivePushFactor = 0.2F;
        this.receivePushZFactor = 0.0F;
        this.scoreValue = 90;
        break;
      case 5:
        this.spriteName = "demonlord";
        this.hitPoints = 9000;
        this.contactDamage = 28;
        this.behaviorType = 4;
        this.enemyState = 1;
        this.maxVelocity = 50.0F;
        this.chargeSpeed = 20.0F;
        this.jumpSpeed = 0.0F;
        this.fallAcceleration = 50.0F;
        this.chaseAcceleration = 200.0F;
        this.detectionRange = 120;
        this.scaleFactor = 3.6F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 90;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.4F;
        this.hitboxHeightRatio = 0.25F;
        this.bodyYRatio = 0.45F;
        this.frameDelay = 0.45F;
        this.receivePushFactor = 0.0F;
        this.receivePushZFactor = 0.0F;
        this.scoreValue = 333;
        break;
      case 8:
        this.spriteName = "snowdemon_boss";
        this.hitPoints = 2400;
        this.contactDamage = 20;
        this.behaviorType = 4;
        this.enemyState = 1;
        this.maxVelocity = 50.0F;
        this.chargeSpeed = 50.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 50.0F;
        this.chaseAcceleration = 300.0F;
        this.detectionRange = 60;
        this.scaleFactor = 1.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 80;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.4F;
        this.receivePushFactor = 0.2F;
        this.receivePushZFactor = 0.0F;
        this.scoreValue = 100;
        break;
      case 9:
        this.spriteName = "ogre_boss";
        this.hitPoints = 9000;
        this.contactDamage = 30;
        this.behaviorType = 4;
        this.enemyState = 1;
        this.maxVelocity = 50.0F;
        this.chargeSpeed = 40.0F;
        this.jumpSpeed = 300.0F;
        this.fallAcceleration = 50.0F;
        this.chaseAcceleration = 300.0F;
        this.detectionRange = 90;
        this.scaleFactor = 3.0F;
        this.velocityDamping = 0.7F;
        this.pushRadius = 80;
        this.bounciness = 0.0F;
        this.maxLife = 10.0F;
        this.startYOffset = -0.3F;
        this.hitboxHeightRatio = 0.3F;
        this.bodyYRatio = 0.35F;
        this.frameDelay = 0.4F;
        this.receivePushFactor = 0.0F;
        this.receivePushZFactor = 0.0F;
        this.scoreValue = 400;
        break;
	  default:
		    break;
    }
    this.attachedEntity = null;
    // Must run after the switch, because setupSprite reads frameDelay and behaviorType to build
    // its animations.
    this.setupSprite(this.spriteName, numFrames);
    this.loadAnimations();
    // think re-rolls moveDirection every half second.
    this.schedule("think", 0.5F);
    // Doubled after the switch, so every listed type ends with 10 * 2 = 20.
    this.maxLife = this.maxLife * 2.0F;
    // Scale speeds and distances to the device
    this.maxVelocity *= GameState.sharedState().getScaleForDevice();
    this.chargeSpeed *= GameState.sharedState().getScaleForDevice();
    // The int casts truncate: detectionRange 25 at a device scale of 1.5 gives 37.5, stored as 37.
    this.detectionRange = (int) (this.detectionRange * GameState.sharedState().getScaleForDevice());
    this.jumpSpeed *= GameState.sharedState().getScaleForDevice();
    this.chaseAcceleration *= GameState.sharedState().getScaleForDevice();
    this.fallAcceleration *= GameState.sharedState().getScaleForDevice();
    this.pushRadius = (int) (this.pushRadius * GameState.sharedState().getScaleForDevice());
  }

  /**
   * Returns the damage actually applied. It returns 0 in state 11, and for type 5 in any state
   * other than 9. On a kill, adding the now non-positive hitPoints removes the overkill: 30 damage
   * on 20 HP leaves -10 and returns 20.
   */
  public int takeDamage(int damage, int playerIdx) {
    if (this.enemyState == 11) {
      damage = 0;
    } else if (this.enemyType == 5 && this.enemyState != 9) {
      damage = 0;
    } else {
      this.hitPoints -= damage;
      if (this.hitPoints <= 0) {
        // die receives playerIdx directly, so crediting the kill does not depend on lastHitPlayer
        // being updated afterwards.
        this.die("_dead", playerIdx);
        damage += this.hitPoints;
      } else {
        if(this.enemyType == 5) {
          this.displayFrame("_hurt_0");
        }
        // About 40% of non-lethal hits play a sound. A second roll picks between the two clips for
        // types that have two.
        if (MathUtils.random(1.f) > 0.6f) {
            float r = MathUtils.random(1.f);
            switch (this.enemyType) {
            case 1:
              if (r < 0.5f) {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/DemonUah.wav", 0, 0.8f);
              } else {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/DemonLow.wav", 0, 0.8f);
              }
              break;
            case 2:
              MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/HarpyAppear.wav", 0, 0.8f);
              break;
            case 3:
            case 4:
              if (r < 0.5f) {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/BulldemonHurt.wav", 0, 0.8f);
              } else {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/BulldemonHurt2.wav", 0, 0.8f);
              }
              break;
            case 5:
              MyAudioEngine.sharedEngine().playEffect("SoundFX/EndbossHurt.wav", 0);
              break;
            case 6:
            case 8:
              if (r < 0.5f) {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/snowdemon_hurt_01.wav", 0, 0.8f);
              } else {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/snowdemon_hurt_02.wav", 0, 0.8f);
              }
              break;
            case 7:
            case 9:
              if (r < 0.5f) {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/ogre_pain_02.wav", 0, 0.8f);
              } else {
                MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/ogre_pain_03.wav", 0, 0.8f);
              }
              break;
		    default:
			      break;
            }
        }
      }	
      // Recorded on every hit that is not zeroed, lethal or not, so that a later fall death in
      // accumulateForces credits the right player.
      this.lastHitPlayer = playerIdx;
    }
    return damage;
  }

  /**
   * Rebuilds anims as one list of frame delays per animation. The loop visits indices 0 to 3 but
   * only the cases present add a list, so type 1 gets two lists, type 5 gets four and types 2, 6
   * to 9 get one.
   */
  public void loadAnimations() {
    this.anims.clear();
    switch (this.enemyType) {
      case 1:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.4F);
              walkDelays.add(0.2F);
              walkDelays.add(0.3F);
              this.anims.add(walkDelays);
              break;

            case 1:
              ArrayList jumpDelays = new ArrayList();
              jumpDelays.add(0.15F);
              jumpDelays.add(0.3F);
              this.anims.add(jumpDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 2:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.15F);
              walkDelays.add(0.3F);
              this.anims.add(walkDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 6:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.4F);
              walkDelays.add(0.1F);
              walkDelays.add(0.3F);
              this.anims.add(walkDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 7:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.4F);
              walkDelays.add(0.1F);
              walkDelays.add(0.4F);
              this.anims.add(walkDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 8:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.6F);
              walkDelays.add(0.1F);
              walkDelays.add(0.4F);
              this.anims.add(walkDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 9:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.6F);
              walkDelays.add(0.1F);
              walkDelays.add(0.4F);
              this.anims.add(walkDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 5:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.6F);
              walkDelays.add(0.3F);
              this.anims.add(walkDelays);
              break;
            case 1:
              ArrayList grabDelays = new ArrayList();
              grabDelays.add(0.1F);
              this.anims.add(grabDelays);
              break;
            case 2:
              ArrayList spinDelays = new ArrayList();
              spinDelays.add(0.8F);
              this.anims.add(spinDelays);
              break;
            case 3:
              ArrayList restDelays = new ArrayList();
              restDelays.add(1.0F);
              this.anims.add(restDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 3:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.4F);
              walkDelays.add(0.1F);
              this.anims.add(walkDelays);
              break;

            case 1:
              ArrayList jumpDelays = new ArrayList();
              jumpDelays.add(0.15F);
              jumpDelays.add(0.3F);
              this.anims.add(jumpDelays);
              break;
			default:
				break;
          }
        }
        break;

      case 4:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.5F);
              walkDelays.add(0.2F);
              this.anims.add(walkDelays);
              break;

            case 1:
              ArrayList jumpDelays = new ArrayList();
              jumpDelays.add(0.15F);
              jumpDelays.add(0.3F);
              this.anims.add(jumpDelays);
              break;
			default:
				break;
          }
        }
        break;

      // Types not matched above, including 3 and 4 if their cases were absent, share a two-entry
      // walk list and a jump list.
      default:
        for (int i = 0; i < 4; i++) {
          switch (i) {
            case 0:
              ArrayList walkDelays = new ArrayList();
              walkDelays.add(0.1F);
              walkDelays.add(0.4F);
              this.anims.add(walkDelays);
              break;

            case 1:
              ArrayList jumpDelays = new ArrayList();
              jumpDelays.add(0.15F);
              jumpDelays.add(0.3F);
              this.anims.add(jumpDelays);
              break;
			default:
				break;
          }
        }
    }
  }

  /**
   * Creates the sprite from frame "<name>_walk_0.png" and builds a looping walk animation from
   * numFrames cached frames named "<name>_walk_<i>.png". These frames must already be in the
   * shared sprite frame cache.
   */
  public void setupSprite(String spriteName, int numFrames) {
    this.spriteName = spriteName;
    this.sprite = AlphaSprite.createFromFrame(
            CCFormatter.format("%s_walk_%d.png", new Object[]{spriteName, Integer.valueOf(0)}), true);
    ArrayList animFrames = new ArrayList();
    for (int i = 0; i < numFrames; i++) {
      animFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache()
		.spriteFrameByName(CCFormatter.format("%s_walk_%d.png",
			new Object[]{spriteName, Integer.valueOf(i)})));
    }
    // The frame delay is frameDelay plus MathUtils.random(1.f) * 0.05.
    this.loopAnimation = CCAnimation.animation("walk", this.frameDelay + MathUtils.random(1.f) * 0.05F, animFrames);
    // Charging enemies also get a sprint animation. Rage-capable enemies (behaviorType 5 or type
    // 9) get a two-frame rage animation, which move plays through specialAnimation.
    if (this.behaviorType == 2) {
      animFrames.clear();
      for (int i = 0; i < numFrames; i++) {
        animFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache()
			.spriteFrameByName(CCFormatter.format("%s_sprint_%d.png",
						new Object[]{spriteName, Integer.valueOf(i)})));
      }
      this.specialAnimation = CCAnimation.animation("sprint", this.frameDelay + MathUtils.random(1.f) * 0.05F, animFrames);
    } else if (this.behaviorType == 5 || this.enemyType == 9) {
      animFrames.clear();
      for (int i = 0; i < 2; i++) {
        animFrames.add(CCSpriteFrameCache.sharedSpriteFrameCache()
            .spriteFrameByName(
					    CCFormatter.format("%s_rage_%d.png",
					              new Object[]{spriteName, Integer.valueOf(i)})));
      }
      this.specialAnimation = CCAnimation.animation("rage", this.frameDelay + MathUtils.random(1.f) * 0.05F, animFrames);
    }
    // Starts the walk loop immediately. move later switches between loopAnimation and
    // specialAnimation through playAnimation.
    this.sprite.runAction(CCRepeatForever.action(CCAnimate.action(this.loopAnimation, false)));
    this.contentSize = this.sprite.getContentSize();
  }

  @Override
  public void accumulateForces(float dt) {
    if (this.enemyState != 1) {
      boolean isAbove = false;
      int size = 15;
      // Negating the offset moves the test line below the ground height, so a state-11 body is
      // counted as behind the ground only once it sinks further.
      if (this.enemyState == 11) {
        size *= -1;
      }
      isAbove = this.isAboveGround((int)(GameState.sharedState().getMainGameLayer().getGroundHeight() + size * GameState.sharedState().getScaleForDevice()));
      if (isAbove && !this.behindGround && (this.behaviorType != 3 && this.behaviorType != 4 || this.enemyState == 11)) {
        this.behindGround = true;
        if (this.enemyState != 11) {
          this.die("_walk_0", this.lastHitPlayer);
          GameState.sharedState().advanceQuests(0, this.enemyType, GameLayer.ProjectileTypes.kTagDeathTypeFall.ordinal(), GameState.sharedState().getHeroStat(this.lastHitPlayer).heroType);
        }
      }
      // While airborne (positionZ > 0), enemies other than behaviorType 3 lose their steering
      // acceleration, so a jump follows its launch velocity.
      if (this.enemyState != 11 && this.behaviorType != 3 && this.positionZ > 0.0F) {
        this.acceleration = CGPoint.ccp(0.0F, 0.0F);
      }
    }
  }

  /**
   * The base constraints are skipped only for a state-11 enemy that is already behind the ground.
   * After that, state-1 and state-11 enemies, and those with physicsState 1, skip all clamping and
   * pushing.
   */
  @Override
  public void applyConstraints(float dt) {
    if (!this.behindGround || this.enemyState != 11) {
      super.applyConstraints(dt);
    }
    if (this.physicsState == 1 || this.enemyState == 11) {
      return;
    }
    CGSize s = CCDirector.sharedDirector().winSize();
    if (!GameState.sharedState().getMainGameLayer().isGameOver()) {
      float verticalPadding;
      // Large enemies (behaviorType 4) are held above the player/enemy wall by a fraction of their
      // scaled height: 0.5 for type 5 and 0.35 otherwise. While behind the ground they may sink
      // two further heights. Example: with the wall at 100, height 80 and scaleY 3, type 5 in
      // front of the ground has a minimum y of 100 + 120 = 220.
      if(this.behaviorType == 4) {
        if(this.enemyType == 5) {
          verticalPadding = 0.0f;
          if (this.behindGround) {
            verticalPadding = 2 * this.contentSize.height * this.getScaleY();
          }
          this.setPosition(CGPoint.ccpClamp(this.getPosition(),
                                            CGPoint.ccp(0, GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() + 0.5f * this.contentSize.height * this.getScaleY() - verticalPadding),
                                            CGPoint.ccp(s.width,  s.height + this.contentSize.height)));
        } else {
          verticalPadding = 0.0f;
          if(this.behindGround) {
            verticalPadding = 2 * this.contentSize.height * this.getScaleY();
          }
          this.setPosition(CGPoint.ccpClamp(this.getPosition(),
              CGPoint.ccp(0, GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() + 0.35f * this.contentSize.height * this.getScaleY() - verticalPadding),
              CGPoint.ccp(s.width,  s.height + this.contentSize.height)));
        }
      } else {
        // Other enemies may drop lower while airborne, since positionZ is subtracted from the
        // minimum y, and may rise at most half a height above the screen top.
        this.setPosition(CGPoint.ccpClamp(
          this.getPosition(),
          CGPoint.ccp(0, GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() - (1 * this.positionZ) + 0.25F * this.contentSize.height * this.getScaleY()),
          CGPoint.ccp(s.width, s.height + this.contentSize.height / 2)));
      }
    } else {
      // After game over the lower bound drops to a full screen height below zero, so enemies can
      // leave through the bottom.
      this.setPosition(CGPoint.ccpClamp(this.getPosition(), CGPoint.ccp(0 + 0, -1 * s.height), CGPoint.ccp(s.width, s.height + this.contentSize.height)));
    }
    // Push overlapping living enemies apart
    Iterator i = GameState.sharedState().getMainGameLayer().getEnemies().iterator();
    // Loops until the iterator is exhausted. continue returns to the hasNext check.
    do {
      if (!i.hasNext()) {
        break;
      }
      Enemy other = (Enemy)i.next();
      // Pairs in which either enemy is in state 1, or the other is in state 11, are never pushed.
      if (this == other || other.enemyState == 11 || other.enemyState == 1 || this.enemyState == 1) {
        continue;
      }
      CGPoint dist = CGPoint.ccpSub(other.getPosition(), this.getPosition());
      // Each enemy in the pair moves by half the gap times dt along the line between them.
      // Example: a gap of 20 units at dt 0.016 moves each enemy 0.16 units apart.
      // receivePushFactor only gates the other enemy's move; it is not used as a multiplier.
      if (CGPoint.ccpLength(dist) < this.pushRadius) {
        // behaviorType 4 enemies and enraged enemies (state 10) hold their ground but still push
        // others.
        if (this.behaviorType != 4 && this.enemyState != 10) {
          this.setPosition(CGPoint.ccpSub(this.getPosition(), CGPoint.ccpMult(dist, 0.5f * dt)));
        }
        if (other.receivePushFactor > 0.0f && other.enemyState != 10) {
          other.setPosition(CGPoint.ccpAdd(other.getPosition(), CGPoint.ccpMult(dist, 0.5f * dt)));
        }
      }
    } while (true);
  }

  public void playGibSound()
  {
    float r = MathLib.CCRANDOM_0_1();
    if (r < 0.5F) {
      MyAudioEngine.sharedEngine().playEffect("SoundFX/Gib1.wav", 0);
    }
    else {
      MyAudioEngine.sharedEngine().playEffect("SoundFX/Gib2.wav", 0);
    }
  }

  /**
   * Stops all animation, shows the given frame and sets state 11, which lowers friction to 0.01.
   * It restarts lifetime and sets accelerationZ to gravity so that the body drops. The parent must
   * be a GameLayer for the XP award cast to succeed.
   */
  public void die(String frame, int lastHitPlayer)
  {
    this.sprite.stopAllActions();
    this.displayFrame(frame);
    this.setEnemyState(11);
    this.lifetime = 0.0F;
    this.accelerationZ = this.gravityAcceleration;
    // Restores the base tint in case updateColors had left the sprite mid-pulse.
    this.sprite.setColor(this.tintColor);
    ((GameLayer)this.getParent()).awardKillXp(lastHitPlayer, this.scoreValue);
  }

  /**
   * Each type has its own clip set. Types 1 and 2 randomise the volume, between 0.4 and 0.9 and
   * between 0.2 and 0.5 respectively.
   */
  public void playDeathSound()
  {
    float r;
    switch (this.enemyType) {
      case 1:
        r = MathLib.CCRANDOM_0_1();
        if (r < 0.5F)
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/FiendDie2.wav", 0, 0.4F + 0.5F * MathLib.CCRANDOM_0_1());
        else {
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/FiendDie2.wav", 0, 0.4F + 0.5F * MathLib.CCRANDOM_0_1());
        }break;
      case 2:
        r = MathLib.CCRANDOM_0_1();
        if (r < 0.5F)
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/HarpyDie2.wav", 0, 0.2F + 0.3F * MathLib.CCRANDOM_0_1());
        else {
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/HarpyDie.wav", 0, 0.2F + 0.3F * MathLib.CCRANDOM_0_1());
        }break;
      case 3:
      case 4:
        MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/BulldemonDie.wav", 0, 0.4F + 0.5F * MathLib.CCRANDOM_0_1());
        break;
      case 6:
      case 8:
        r = MathLib.CCRANDOM_0_1();
        if (r < 0.5F)
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/snowdemon_die_01.wav", 0, 0.8F);
        else {
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/snowdemon_roar_02.wav", 0, 0.8F);
        }
        break;
      case 7:
      case 9:
        r = MathLib.CCRANDOM_0_1();
        if (r < 0.5F)
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/ogre_die_01.wav", 0, 0.8F);
        else {
          MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/ogre_die_02.wav", 0, 0.8F);
        }break;
      case 5:
        MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/EndbossHumm.wav", 0, 1.0F);
    }
  }
  @Override
  public void clampVelocity(float dt) {
    if (this.enemyState == 2 || this.enemyState == 11 || this.enemyState == 5) {
      if (CGPoint.ccpLength(this.velocity) > this.maxVelocity) {
        this.velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(this.velocity), this.maxVelocity);
      }
    } else if (this.enemyState == 3) {
      if (CGPoint.ccpLength(this.velocity) > this.chargeSpeed) {
        this.velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(this.velocity), this.chargeSpeed);
      }
    } else if (CGPoint.ccpLength(this.velocity) > this.maxVelocity) {
      this.velocity = CGPoint.ccpMult(CGPoint.ccpNormalize(this.velocity), this.maxVelocity);
    }
  }

  public int getEnemyState() {
    return this.enemyState;
  }
  @Override
  public boolean isAboveGround(int groundHeight) {
    // Tests the shadow's local y, scaled by scaleY and added to the node position, against the
    // given height. This needs shadowSprite to exist.
    return this.getPosition().y + this.shadowSprite.getPosition().y * this.getScaleY() > groundHeight;
  }

  /**
   * State dispatcher called with the frame delta. Each branch sets acceleration, and sometimes
   * velocity, for its state. Timed states count stateTimer down and return to state 3.
   */
  public void move(float dt) {
    if (this.enemyState == 1) {
      // State 1: the enemy rises at fallAcceleration, drawn behind the ground by vertexZ 9, until
      // it passes 15 scaled units below the ground height. It then becomes state 3 with its shadow
      // visible and drawn in front.
      this.acceleration = CGPoint.ccp(0.0f, this.fallAcceleration);
      this.sprite.setVertexZ(9.0f);
      if (this.isAboveGround((int) (GameState.sharedState().getMainGameLayer().getGroundHeight() - 15 * GameState.sharedState().getScaleForDevice()))) {
        this.behindGround = false;
        this.setEnemyState(3);
        if (this.shadowSprite != null) {
          this.shadowSprite.setVertexZ(11.0f);
        }
        this.shadowSprite.setVisible(true);
      }
    } else if (this.enemyState == 2) {
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      this.jumpTimer += dt;
      // State 2 lands when positionZ reaches 0. The landing returns to the walk loop and plays the
      // landing sound.
      if (this.positionZ <= 0.0f) {
        this.setEnemyState(3);
        this.playAnimation(this.loopAnimation, true);
        MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/FiendLandHard.wav", 0, 0.5f);
      }
    } else if (this.enemyState == 7) {
      // State 7 freezes the enemy in place. isNewVelocity marks the zeroed velocity as freshly
      // assigned.
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      this.velocity = CGPoint.ccp(0.0f, 0.0f);
      this.isNewVelocity = true;
    } else if (this.enemyState == 3) {
      // Jumpers roll a 1% chance per call, or 3% after four attempts. They jump only while below
      // the ground-minus-20 line and more than 80 scaled units from the wall, measured at a
      // quarter of the scaled height below the centre.
      if (this.behaviorType == 1) {
        float jumpProbability = 0.01f;
        if (this.jumpAttempts >= 4) {
          jumpProbability = 0.03f;
        }
        if (MathUtils.random(1.f) < jumpProbability && !this.isAboveGround((int) (GameState.sharedState().getMainGameLayer().getGroundHeight() - 20 * GameState.sharedState().getScaleForDevice()))) {
          CGSize s = CCDirector.sharedDirector().winSize();
          if (MathLib.abs(this.getPosition().y - GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() - this.contentSize.getHeight() * 0.25f * this.getScale()) > 80 * GameState.sharedState().getScaleForDevice()) {
            float randomDirection = MathUtils.random(1.f);
            int jumpDirection;
            // About 40% of jumps go right and 40% go left, each reversed near the screen edges
            // (beyond 80% or within 20% of the width). The remaining 20% go straight down the
            // screen.
            if (randomDirection < 0.4) {
              if (this.getPosition().x < s.width * 0.8) {
                jumpDirection = 1;
              } else {
                jumpDirection = 3;
              }
            } else if (randomDirection < 0.8) {
              if (this.getPosition().x > s.width * 0.2) {
                jumpDirection = 3;
              } else {
                jumpDirection = 1;
              }
            } else {
              jumpDirection = 2;
            }
            if (jumpDirection == 1) {
              this.velocity = CGPoint.ccp(this.jumpSpeed, 0.0f);
              this.isNewVelocity = true;
            } else if (jumpDirection == 3) {
              this.velocity = CGPoint.ccp(this.jumpSpeed * -1.0f, 0.0f);
              this.isNewVelocity = true;
            } else {
              this.velocity = CGPoint.ccp(0.0f, this.jumpSpeed * -1.0f);
              this.isNewVelocity = true;
            }
            this.setEnemyState(2);
            this.jumpTimer = 0.0f;
            this.velocityZ = this.jumpSpeed;
            this.accelerationZ = this.gravityAcceleration;
            this.displayFrame("_jump_0");
            MyAudioEngine.sharedEngine().playEffect("SoundFX/BulldemonAttack.wav", 0);
            return;
          }
        }
      } else if (this.behaviorType != 2 || !(MathUtils.random(1.f) < 0.01f)) {
        if (this.behaviorType == 5 && MathUtils.random(1.f) < 0.001f || this.enemyType == 9 && MathUtils.random(1.f) < 0.01f) {
          // Rage is entered by assigning enemyState directly, not through setEnemyState, so
          // friction stays as it was. The enemy stops for 1.3 seconds with the rage animation.
          this.enemyState = 10;
          this.playAnimation(this.specialAnimation, true);
          this.stateTimer = 1.3f;
          this.velocity = CGPoint.ccp(0.0f, 0.0f);
          this.isNewVelocity = true;
          if (this.enemyType == 6) {
            if (MathUtils.random(1.f) < 0.33f) {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/snowdemon_roar_01.wav", 0);
            } else if (MathUtils.random(1.f) < 0.5f) {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/snowdemon_roar_02.wav", 0);
            } else {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/snowdemon_roar_03.wav", 0);
            }
          } else if (this.enemyType == 7 || this.enemyType == 9) {
            if (MathUtils.random(1.f) < 0.5f) {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/ogre_roar_01.wav", 0);
            } else {
              MyAudioEngine.sharedEngine().playEffect("SoundFX/ogre_roar_02.wav", 0);
            }
          }
          return;
        }
      } else if (MathLib.abs(this.getPosition().y - GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() - this.contentSize.getHeight() * 0.25F * this.getScale()) > 80.0F * GameState.sharedState().getScaleForDevice()) {
        this.setEnemyState(8);
        this.playAnimation(this.specialAnimation, true);
        this.stateTimer = 0.8f;
        // Charges run straight down the screen (negative y) at chargeSpeed for 0.8 seconds.
        this.velocity = CGPoint.ccp(0.0f, this.chargeSpeed * -1.0f);
        this.isNewVelocity = true;
        if (MathUtils.random(1.f) < 0.5f) {
          if (MathUtils.random(1.f) < 0.5f) {
            MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/BulldemonRun.wav", 0, 0.8f);
          } else {
            MyAudioEngine.sharedEngine().playEffectWithVolume("SoundFX/BulldemonRun2.wav", 0, 0.8f);
          }
        }
        return;
      }


      // Pick the nearest player as target, or a living one if the current target died
      Player checkedPlayer = this.targetPlayer;
      if (checkedPlayer == null) {
        checkedPlayer = ((GameLayer) this.getParent()).getPlayer();
        if (checkedPlayer != null) {
          if (GameState.sharedState().isCoop()) {
            Player player2 = ((GameLayer) this.getParent()).getPlayer2();
            // In co-op the first target is whichever player's head is nearer. The check below
            // still tests checkedPlayer, which holds the old target or player 1.
            if (CGPoint.ccpLength(CGPoint.ccpSub(checkedPlayer.headPosition, this.getPosition())) < CGPoint.ccpLength(CGPoint.ccpSub(player2.headPosition, this.getPosition()))) {
              this.targetPlayer = checkedPlayer;
            } else {
              this.targetPlayer = player2;
            }
          } else {
            this.targetPlayer = checkedPlayer;
          }
        }
      }

      // A dead target is replaced by player 1 if alive, otherwise by a living player 2, otherwise
      // by null, which makes the chase head straight down.
      if (checkedPlayer != null && checkedPlayer.health <= 0) {
        Player player1 = ((GameLayer) this.getParent()).getPlayer();
        Player player2 = ((GameLayer) this.getParent()).getPlayer2();
        if (player1.health > 0) {
          this.targetPlayer = player1;
        } else {
          if (player2 != null && player2.health > 0) {
            this.targetPlayer = player2;
          } else {
            this.targetPlayer = null;
          }
        }
      }

      // Type 5 stops into state 7 with its rest frame when the target is within detectionRange of
      // a point a quarter of its scaled height below its centre.
      if(this.enemyType == 5 && this.targetPlayer != null) {
        if(CGPoint.ccpDistance(this.targetPlayer.getPosition(), CGPoint.ccp(this.getPosition().x,
            (float) (this.getPosition().y - this.contentSize.getHeight() * 0.25 * this.getScale()))) < this.detectionRange) {
          this.setEnemyState(7);
          this.displayFrame("_rest_0");
        }
      }

      // Steering direction, scaled to chaseAcceleration. With no target it is straight down.
      // Within 80 scaled units of the wall it heads at the target's head. Further away,
      // moveDirection 1 uses (-1,-1) and 2 uses (1,-1); behaviorType 3 uses (-2,-1) for both. Any
      // other moveDirection heads at the target.
      this.acceleration = CGPoint.ccpMult(
          CGPoint.ccpNormalize(this.targetPlayer == null ? CGPoint.ccp(0.0f, -1.0f) : MathLib.abs(this.getPosition().y - GameState.sharedState().getMainGameLayer().getPlayerEnemyWall() - this.contentSize.height * 0.25f * this.getScale()) < 80.0F * GameState.sharedState().getScaleForDevice() ? CGPoint.ccpSub(this.targetPlayer.headPosition, this.sprite.getPosition()) : this.moveDirection == 1 ? (this.behaviorType == 3 ? CGPoint.ccpNormalize(CGPoint.ccp(-2.0f, -1.0f)) : CGPoint.ccpNormalize(CGPoint.ccp(-1.0f, -1.0f))) : this.moveDirection == 2 ? (this.behaviorType == 3 ? CGPoint.ccpNormalize(CGPoint.ccp(-2.0f, -1.0f)) : CGPoint.ccpNormalize(CGPoint.ccp(1.0f, -1.0f))) : CGPoint.ccpSub(this.targetPlayer.headPosition, this.sprite.getPosition())), this.chaseAcceleration);
    } else if (this.enemyState == 8) {
      // The charge keeps accelerating downward at 1.05 times chaseAcceleration, for example 420
      // for 400, until stateTimer runs out.
      float speedMultiplier = 1.05f;
      if (this.jumpAttempts == 4) {
        speedMultiplier = 1.025f;
      }
      this.acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(CGPoint.ccp(0.0f, -1.0f)), speedMultiplier * this.chaseAcceleration);
      this.stateTimer -= dt;
      if (this.stateTimer <= 0.0f) {
        this.setEnemyState(3);
        this.playAnimation(this.loopAnimation, true);
      }
    } else if (this.enemyState == 5) {
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      this.stateTimer -= dt;
      if (this.stateTimer <= 0.0f) {
        this.setEnemyState(3);
        this.playAnimation(this.loopAnimation, true);
      }
    } else if (this.enemyState == 9) {
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      this.stateTimer -= dt;
      if (this.stateTimer <= 0.0f) {
        this.setEnemyState(3);
        this.playAnimation(this.loopAnimation, true);
      }
    } else if (this.enemyState == 11) {
      // State 11 is pulled down by gravity only once behind the ground. In front of it the body
      // only coasts.
      if (!this.behindGround) {
        this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      } else {
        this.acceleration = CGPoint.ccp(0.0f, this.gravityAcceleration);
      }
    } else if (this.enemyState == 6) {
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      // In state 6, large enemies also stop dead; other enemies keep coasting under their
      // friction.
      if (this.behaviorType == 4) {
        this.velocity = CGPoint.ccp(0.0f, 0.0f);
        this.isNewVelocity = true;
      }
    } else if (this.enemyState == 10) {
      this.acceleration = CGPoint.ccp(0.0f, 0.0f);
      this.stateTimer -= dt;
      if (this.stateTimer <= 0.0f) {
        // Direct assignment again, so friction is left unchanged when rage ends.
        this.enemyState = 3;
        this.playAnimation(this.loopAnimation, true);
      }
    }
  }
  /**
   * Requests to enter state 5 are ignored from states 6 and 5, so neither can be overridden or
   * re-entered by state 5. Every accepted change also sets friction: 0.01 in state 11, 0.005 in
   * state 5, 0.2 in state 6 and 0.1 otherwise.
   */
  public void setEnemyState(int state){
    if (this.enemyState == 6 && state == 5) return;
    if (this.enemyState == 5 && state == 5) return;
    this.enemyState = state;
    if(this.enemyState == 11) {
      this.friction = 0.01F;
    } else if(this.enemyState == 5) {
      this.friction = 0.005F;
    } else if(this.enemyState == 6) {
      this.friction = 0.2F;
    } else {
      this.friction = 0.1F;
    }
  }

  /**
   * Runs on the half-second schedule set in configure, and only acts on a 50% roll while in state
   * 3. behaviorType 2 and 4 always head straight at the target.
   */
  public void think(float dt) {
    if (MathUtils.random(1.f) < 0.5 && this.enemyState == 3) {
      if (this.behaviorType == 2) {
        this.moveDirection = 0;
      } else if (this.behaviorType == 4) {
        this.moveDirection = 0;
      } else if (MathUtils.random(1.f) < 0.5) {
        this.moveDirection = 0;
      } else {	
        // round(random * 3) gives 0 with probability 1/6, 1 and 2 with 1/3 each, and 3 with 1/6.
        // Both 0 and 3 mean a straight chase in move.
        this.moveDirection = MathUtils.round(MathUtils.random(1.f) * 3.f);
      }
    }
  }

  /**
   * Runs only while 0 < hitPoints < half of maxHitPoints. Below a quarter, the pulse speeds up
   * (threshold 0.5 drops to 0.2) and deepens (offset 60 rises to 100).
   */
  public void updateColors(float dt){
    // Pulse the tint while health is low
    if (this.hitPoints < this.maxHitPoints * 0.5F && this.hitPoints > 0) {
      float thresh = 0.5F;
      int blinkOffset = 60;
      if (this.hitPoints < this.maxHitPoints * 0.25F) {
        blinkOffset = 100;
        thresh = 0.2F;
      }
      // blinkTimer moves back and forth between 0 and thresh, clamped at each end, making a
      // triangle wave.
      this.blinkTimer += this.blinkDirection * dt;
      if (this.blinkTimer > thresh) {
        this.blinkDirection = -1;
        this.blinkTimer = thresh;
      } else if (this.blinkTimer < 0) {
        this.blinkDirection = 1;
        this.blinkTimer = 0.0f;
      }
      // Green and blue drop by up to blinkOffset, while red drops by at most 1, so the sprite
      // pulses toward red. Example: white at thresh 0.2 with blinkTimer 0.1 gives a ratio of 0.5,
      // so red becomes 254 and green and blue 205.
      this.sprite.setColor(new ccColor3B(
                  (int) MathLib.max(this.tintColor.r - this.blinkTimer / thresh, 0.0f),
                  (int) MathLib.max(this.tintColor.g - this.blinkTimer / thresh * blinkOffset, 0.0f),
                  (int) MathLib.max(this.tintColor.b - blinkOffset * (this.blinkTimer / thresh), 0.0f)));
    }
  }
}
