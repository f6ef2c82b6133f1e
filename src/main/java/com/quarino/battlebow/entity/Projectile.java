/*
 * Turns a projectile type index into flight settings and visuals, then runs each step through the
 * Entity physics hooks. setType resets shared state and applies per-type values, and it is run by
 * the constructor. The lightning, lightning-ball and fire types build a looping effect sprite.
 * Psycho bolts home in: think picks the nearest eligible enemy on a 0.2 s schedule, and
 * accumulateForces steers toward it. Wind sets acceleration until a slowed projectile switches to
 * gravity. updateAnim flips the sprite at a fixed interval for types that set animInterval.
 */
package com.quarino.battlebow.entity;

import com.badlogic.gdx.math.MathUtils;
import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameLayer.ProjectileTypes;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.CCFormatter;

public class Projectile extends Entity {

    /**
     * Ordinal of ProjectileTypes. It is compared with ordinal() in the branches below and indexes
     * GameLayer.projectileTypes in setType.
     */
    public int typeOrdinal;
    public boolean exploded;
    public int pierces;
    public int bounces;
    public float spin;
    public int hitCount;
    public int flags;

    public boolean hit;

    public int index;
    public int spawnIndex;

    public float timer;
    public float drag;
    public float animInterval;
    /**
     * Time built up toward animInterval. updateAnim resets it to zero on each flip.
     */
    public float animTimer;

    public AlphaSpriteBatchNode effectBatch;
    public float scale;

    public CGPoint tempPosition = CGPoint.ccp(0, 0);
    public CGPoint previousPosition = CGPoint.ccp(0, 0);

    /**
     * Set only by think for psycho bolts. accumulateForces clears it once the bolt is no longer
     * below the target.
     */
    public Entity target;

    /**
     * All per-type setup happens here, including building the effect sprite and scheduling think.
     */
    public Projectile(int type) {
        this.setType(type);
    }

    public static Projectile create(int type) {
        return new Projectile(type);
    }

    /**
     * Picks the sprite name, frame count and frame rate by type. Any type not matched keeps
     * "lightning" with 2 frames and an empty effect name.
     */
    public void setupEffectSprite() {
        // Randomized so effects do not animate in lockstep: random(1) lies in [0,1), so fps lies
        // in [12,18). For example, 15 fps gives a frame delay of 1/15 ≈ 0.067 s.
        float fps = 12.0f + MathUtils.random(1.0f) * 6.0f;
        int imageCount = 2;

        String effectName = "";
        spriteName = "lightning";

        if(typeOrdinal == ProjectileTypes.kTagProjectileTypeLightning.ordinal()) {
            imageCount = 3;
            spriteName = "lightning_beam";
            effectName = "lightning_fx";
        } else if(typeOrdinal == ProjectileTypes.kTagProjectileTypeLightningBall.ordinal()) {
            imageCount = 2;
            spriteName = "lightning_ball";
            effectName = "lightning_fx";
        } else if(typeOrdinal == ProjectileTypes.kTagProjectileTypeFire.ordinal()) {
            imageCount = 2;
            spriteName = "fire";
            // Fire animates far slower, at 3 to 4 fps.
            fps = 3.0f + MathUtils.random(1.0f) * 1.0f;
            effectName = "explosion";
        }

        // Builds the batch texture path from the effect name, for example
        // "Effects/lightning_fx.png". The first frame below must be drawn from this batch's
        // texture.
        effectBatch = AlphaSpriteBatchNode.createFromFile("Effects/" + CCFormatter.format("%s.png", effectName));
        sprite = CCSprite.sprite(CCFormatter.format("%s_0.png", spriteName), true);
        effectBatch.addChild(sprite);
        addChild(effectBatch);
        // Anchors at the bottom centre so the effect rises from the projectile's position.
        effectBatch.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));

        // Animation
        ArrayList<CCSpriteFrame> animFrames = new ArrayList<CCSpriteFrame>();

        CCSpriteFrameCache frameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
        // Frames are looked up in the shared cache as name_0 up to name_(imageCount-1). The
        // lightning beam uses _0, _1 and _2.
        for (int index = 0; index < imageCount; ++index) {
            animFrames.add(frameCache.spriteFrameByName(CCFormatter.format("%s_%d.png", spriteName, index)));
        }
        loopAnimation = CCAnimation.animation("anim", 1.0f / fps, animFrames);
        // Loops for the sprite's lifetime. The false keeps the last frame instead of restoring the
        // original.
        sprite.runAction(CCRepeatForever.action(CCAnimate.action(loopAnimation, false)));
    }

    /**
     * Overwrites acceleration rather than adding to it. A wind of (10,0) with the default modifier
     * 2 gives (20,0). Types with modifier 0 ignore wind.
     */
    public void applyWind(CGPoint wind) {
        acceleration = CGPoint.ccpMult(wind, windModifier);
    }

    @Override
    public void accumulateForces(float deltaTime) {
        if(typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
            if(target != null) {
                // Steers only while the target is higher on screen. Once the bolt draws level or
                // passes it, homing stops for good until think picks a target again.
                if(target.getPosition().y > getPosition().y) {
                    // The aim point is the target position plus its shadow sprite's offset. The
                    // pull is a fixed magnitude of 150 times the device scale.
                    acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(CGPoint.ccpSub(CGPoint.ccpAdd(target.getPosition(), target.shadowSprite.getPosition()), getPosition())), 150.0f * GameState.getInstance().getScaleForDevice());
                } else {
                    target = null;
                }
            } else {
                // With no target, the bolt keeps speeding up along its current heading.
                acceleration = CGPoint.ccpMult(CGPoint.ccpNormalize(velocity), 150.0f * GameState.getInstance().getScaleForDevice());
            }

            setRotation(GunnarExtensions.getAngleFromPoint(CGPoint.ccpNormalize(velocity)));
        } else if(typeOrdinal == ProjectileTypes.kTagProjectileTypeCannonball.ordinal() && bounces <= 0 && isAboveGround((int) GameState.getInstance().getMainGameLayer().getGroundHeight())) {
            // Gravity is latched only once. behindGround then stays set, so later steps reuse the
            // same accelerationZ.
            if(!behindGround) {
                accelerationZ = gravityAcceleration;
                behindGround = true;
            }

            acceleration = CGPoint.ccp(0, accelerationZ);
        }
    }

    @Override
    public void applyConstraints(float deltaTime) {
        // Once a cannonball drops behind the ground, it skips Entity's constraint step.
        if(!behindGround) {
            super.applyConstraints(deltaTime);
        }
    }

    @Override
    public void applyPhysics(float deltaTime) {
        // On the ground, acceleration is cleared and updateAnim stops flipping.
        if(positionZ <= 0.0f) {
            acceleration = CGPoint.ccp(0, 0);
            animInterval = 0;
        }

        // Only types whose windModifier is above 1, the default 2, slow into a fall. Speed is
        // divided by the device scale first, so at scale 2 a raw speed of 250 counts as 125 and
        // triggers gravity and near-zero friction.
        if(windModifier > 1.0f && CGPoint.ccpLength(velocity) / GameState.getInstance().getScaleForDevice() < 150.0f) {
            accelerationZ = gravityAcceleration;
            friction = 0.01f;

            // Any bounces left are removed, and the arrow texture is reapplied once.
            if(bounces > 0) {
                bounces = 0;
                setArrowTexture();
            }
        }

        // Runs after the changes above, so the base integration sees the updated acceleration and
        // friction.
        super.applyPhysics(deltaTime);

        // Check if we are in flight, if so set the arrow rotation
        if(physicsState == 0 && rotVelocity == 0.0f && positionZ > 0 && windModifier > 0) {
            setRotation(GunnarExtensions.getAngleFromPoint(velocity));
        }
    }

    public void setArrowTexture() {
        // Only the plain and burning arrow types change texture.
        if(typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal() ||
                typeOrdinal == ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal()) {
            sprite.setTexture(CCTextureCache.sharedTextureCache().addImage("arrow.png"));
        }
    }

    public void setType(int type) {
        typeOrdinal = type;
        target = null;
        animInterval = 0;

        // Starts just above zero so the ground check in applyPhysics does not fire on the first
        // step.
        positionZ = 0.1f;
        velocityZ = 0.0f;
        windModifier = 2.0f;

        scale = 0.5f;

        // The type must be a valid index into GameLayer.projectileTypes, or Java throws
        // ArrayIndexOutOfBoundsException. The default case leaves maxLife and both damping values
        // as they already were.
        switch(GameLayer.projectileTypes[type]) {
            case kTagProjectileTypeArrow:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                break;

            case kTagProjectileTypeBurningArrow:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                break;

            case kTagProjectileTypeSpreadArrow:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                break;

            case kTagProjectileTypeCannonball:
                maxLife = 6.0f;
                velocityDamping = 0.99f;
                rotDamping = 0.5f;
                break;

            case kTagProjectileTypeGrenade:
                maxLife = 6.0f;
                velocityDamping = 0.91f;
                rotDamping = 0.5f;
                break;

            case kTagProjectileTypeBuckshot:
                scale = 0.7f;
                maxLife = 6.0f;
                velocityDamping = 0.99f;
                rotDamping = 0.5f;
                break;

            case kTagProjectileTypeBolt:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                break;

            case kTagProjectileTypeStickyBolt:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                animInterval = 0.15f;
                break;

            case kTagProjectileTypeHeavyBolt:
                maxLife = 50.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                break;

            case kTagProjectileTypeLightning:
                scale = 1.0f;
                maxLife = 0.5f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                windModifier = 0.0f;
                setupEffectSprite();
                break;

            case kTagProjectileTypeFireball:
                maxLife = 3.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                animInterval = 0.15f;
                windModifier = 1.0f;
                break;

            case kTagProjectileTypePsychoBolt:
                scale = 0.15f;
                maxLife = 6.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                animInterval = 0.15f;
                windModifier = 0.0f;

                // Retargets every 0.2 s. The immediate think(0) call sets a target at spawn.
                schedule("think", 0.2f);
                think(0);
                break;

            case kTagProjectileTypeLightningBall:
                scale = 0.7f;
                maxLife = 0.8f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                windModifier = 0.0f;
                setupEffectSprite();
                break;

            case kTagProjectileTypeFire:
                scale = 0.55f;
                maxLife = 3.0f;
                velocityDamping = 0.99f;
                rotDamping = 1.0f;
                windModifier = 0.0f;
                setupEffectSprite();
                break;

            case kTagProjectileTypeRock:
                maxLife = 10.0f;
                velocityDamping = 0.6f;
                rotDamping = 1.0f;
                scale = 0.4f;
                break;

            default:
                break;
        }
        // Device scaling is applied last, so buckshot's 0.7 at scale 2 becomes 1.4.
        scale *= GameState.getInstance().getScaleForDevice();
    }

    /**
     * Only psycho bolts search. If no enemy qualifies, target keeps its previous value.
     */
    public void think(float deltaTime) {
        if(typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal()) {
            ArrayList enemies = GameState.getInstance().getMainGameLayer().getEnemies();
            Enemy checkEnemy;
            float enemyDist;
            // -1 marks that nothing has been found yet. Distances are stored truncated to int.
            int closestDist = -1;

            for (Object enemy : enemies) {
                checkEnemy = (Enemy) enemy;
                if (checkEnemy.enemyState != 11 &&
                        checkEnemy.enemyState != 1 &&
                        checkEnemy.enemyType != 5) {
                    enemyDist = CGPoint.ccpDistance(getPosition(), checkEnemy.getPosition());
                    // Because of truncation, a first enemy at 40.7 is stored as 40, and a later
                    // one at 40.2 does not replace it, since 40.2 < 40 is false.
                    if (enemyDist < closestDist || closestDist == -1) {
                        closestDist = (int) enemyDist;
                        target = checkEnemy;
                    }   // if
                } // if
            }   // enemy
        }   // if
    }   // think

    /**
     * Flips the sprite whenever the built-up time exceeds animInterval. With 0.15 s and 1/60 s
     * steps, that is about every tenth step. Any overshoot is dropped when the timer resets.
     */
    public void updateAnim(float deltaTime) {
        if(animInterval != 0.0f) {
            animTimer += deltaTime;
            if(animTimer > animInterval) {
                animTimer = 0.0f;
                sprite.setFlipX(!sprite.getFlipX());
            }   // if
        }   // if
    }   // updateAnim
}   // class
