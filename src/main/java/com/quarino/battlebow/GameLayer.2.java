package com.quarino.battlebow;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.AlphaSprite;
import com.quarino.battlebow.entity.AlphaSpriteBatchNode;
import com.quarino.battlebow.entity.Debris;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.DamageLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Iterator;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class GameLayer extends CCColorLayer implements MenuConfirmProtocol
{
    public static final WeaponTypes[] weaponTypes = WeaponTypes.values();

    public static final ccColor3B DEFAULT_COLOR = new ccColor3B(200, 0, 55);

    protected AlphaSpriteBatchNode projectileBatch;
    protected AlphaSpriteBatchNode aimpointBatch;
    protected AlphaSpriteBatchNode explosionBatch;

    protected boolean paused;
    protected float elapsedTime;
    protected int countdown;

    protected boolean gameOver;

    protected boolean fixedAim;

    protected boolean displayDamageNumbers;


    protected ArrayList enemies;    // An array of all enemies currently in the game.
    protected ArrayList projectiles;
    protected ArrayList effects;    // An array of all other sprites in the game (debris etc.).


    protected ArrayList players;
    protected Player player1;
    protected Player player2;

    protected CCColorLayer backgroundLayer;

    protected CCBitmapFontAtlas countdownLabel;

    protected GameState gameState;

    protected String currentLevelKey;

    private int dealDamage( Enemy enemy, int baseDamage, final int playerIndex, final float spin, final int typeOrdinal )
    {
        if( baseDamage == 0 ) { return 0; }
        if( enemy.hitPoints <= 0 ) { return 0; }
        if( enemy.getEnemyState() == 11 ) { return 0; }
            Player player = (Player) players.get( playerIndex );
            final boolean isRaging = player.getRageTimer() > 0;
            // Rage always counts as a crit. Otherwise a crit is rolled only when spin exceeds 1.0.
            final boolean crit = isRaging || (spin > 1.0 && rollChance( spin ));
            if( isRaging )
            {
                // Rage multiplies by 1.66 plus up to 0.1 random, then truncates. Base 100 gives
                // 166 to 176. A non-rage crit gives 133 to 143.
                baseDamage = (int) (baseDamage * 1.66f + baseDamage * 0.1f * MathLib.CCRANDOM_0_1());
            }
            else if( crit )
            {
                baseDamage = (int) (baseDamage * 1.33f + baseDamage * 0.1f * MathLib.CCRANDOM_0_1());
            }

            int removedHitPoints = enemy.takeDamage( baseDamage, playerIndex );
            final HeroStat stat = GameState.sharedState().getHeroStat( playerIndex );
            final boolean meleeKill = typeOrdinal == ProjectileTypes.kTagDeathTypeMelee.ordinal() 
            			|| typeOrdinal == ProjectileTypes.kTagProjectileTypePsychoBolt.ordinal();
			// HEAL ME
			if( !(enemy.enemyType == 5) && meleeKill && stat.itemStatsSum.damageMultiplier > 1f
					&& player.health < player.getMaxHealth() )
			{
				float chance = 0.03f;
				// Heals 3% of the hit points actually removed, scaled by the multiplier above 1.
				// With 200 removed and a 1.5 multiplier, round(200 * 0.03 * 0.5) = 3. The result
				// is capped at max health on the next lines.
				int addhp = MathLib.round( removedHitPoints * chance * (stat.itemStatsSum.damageMultiplier - 1) );
				player.health += addhp;
				player.health = MathLib.min( player.health, player.getMaxHealth() );
				updateHud();
				if( addhp > 0 )
				{
					final CGPoint dp = CGPoint.ccpAdd( player.getPosition(), CGPoint.ccpMult(
							CGPoint.ccp( 30 + 10 * MathLib.CCRANDOM_MINUS1_1(), 10 * MathLib.CCRANDOM_MINUS1_1() ),
							GameState.sharedState().getScaleForDevice() ) );
					final DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "+%d", addhp ),
							"GentiumGunnar20.fnt", GunnarExtensions.HEAL_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
			}

            if( enemy.hitPoints <= 0 )
            {
				hitEnemyWithProjectiles( enemy );
				
				if( enemy.enemyType == 1 )
				{
					enemy.shadowSprite.setPosition( CGPoint.ccp( 0, enemy.startYOffset * 0.2f * enemy.sprite.getContentSize().height ) );
				}

				// Passes 0 when the enemy died in the air (positionZ above 0), otherwise -1.
				int jumpeDFlag = enemy.positionZ > 0 ? 0 : -1 ;
				GameState.sharedState().advanceQuestsWithTag( 0, enemy.enemyType, typeOrdinal, player.getHeroType(), jumpeDFlag );
            }

            // The ABSORBED label is shown even when damage numbers are off. Other labels show the
            // multiplied base damage, not the hit points actually removed.
            if( displayDamageNumbers || removedHitPoints <= 0 )
            {
                CGPoint dp = CGPoint.ccpAdd( enemy.sprite.getPosition(), CGPoint.ccpMult( 
                        			CGPoint.ccp( 10 * MathLib.CCRANDOM_MINUS1_1(), 10 * MathLib.CCRANDOM_MINUS1_1() ),
                					GameState.sharedState().getScaleForDevice() ) );
				if( removedHitPoints <= 0 )
				{
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "ABSORBED" ),
							"GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
                else if( crit )
				{
					ccColor3B critColor = isRaging ? GunnarExtensions.CRIT_COLOR : GunnarExtensions.CRIT_COLOR;
					DamageLabel critLabel = DamageLabel.createDamage( "CRIT", "GentiumGunnar20.fnt", critColor,
							CGPoint.ccpAdd( dp, CGPoint.ccp( 0,16*GameState.sharedState().getDeviceScale() ) ), 0.3f );
					addChild( critLabel, 3000 );
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "%d", baseDamage ),
							"GentiumGunnar20.fnt", critColor, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
				else
				{
					DamageLabel dmgLabel = DamageLabel.createDamage( CCFormatter.format( "%d", baseDamage ),
							"GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR, dp, 0.5f );
					addChild( dmgLabel, 3000 );
				}
			}
			return removedHitPoints;
	}

	private int dealProjectileDamage(Enemy enemy, Projectile projectile)
	{
		return dealDamage( enemy, projectile.bounces, projectile.index, projectile.spin, projectile.typeOrdinal );
	}

    private Entity spawnDebris( CGPoint position, CGPoint velocity, int depth, int frameIndex, String debrisType )
	{
		Debris debris = Debris.create();
		debris.spriteName = debrisType;

		debris.sprite = AlphaSprite.createFromFrame( NSString.formatString( "%s_%d.png", debris.spriteName, 0 ), true );

		projectileBatch.addChild( debris.sprite );

		effects.add( debris );

		debris.setScale( gameState.getDeviceScale() * 0.5f );
		debris.setPosition( position );
		addChild( debris, depth, 6 );
		
		if( MathLib.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}

		final String frame = NSString.formatString( "_%d", frameIndex );
		debris.displayFrame( frame );
		debris.velocity = CGPoint.ccpMult( velocity, GameState.sharedState().getDeviceScale() );
		debris.isNewVelocity = true;
		debris.maxVelocity = 500 * GameState.sharedState().getDeviceScale();
		// Spin magnitude is between 200 and 600, with a random sign.
		debris.rotVelocity = MathLib.max( 200f, MathLib.CCRANDOM_0_1() * 600 );
		if( MathLib.CCRANDOM_0_1() > 0.5f )
			debris.rotVelocity *= -1;
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		// Vertical launch speed is random around +100. At scale 1 it ranges from -300 to 500.
		debris.velocityZ = MathLib.CCRANDOM_MINUS1_1() * 400 * GameState.sharedState().getDeviceScale() + 100;
		debris.accelerationZ = debris.gravityAcceleration;
		debris.friction = 0.005f;

		debris.maxLife = 50 + MathLib.CCRANDOM_0_1() * 5;

		updateDepth(debris, 0, 13, 100);
		return debris;	}

	private Entity spawnExplosion(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName)
	{
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		
		debris.sprite = AlphaSprite.createFromFrame( NSString.formatString( "%s_%d.png", debris.spriteName, 0 ), true );
		explosionBatch.addChild( debris.sprite );

		effects.add( debris );

		debris.setScale( 0.8f * gameState.getDeviceScale() );
		debris.setPosition( position );
		addChild( debris, depth, 8 );
		
		if( MathLib.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}
		
		// Five frames at 1/15 s last about 0.33 s, so the 0.4 s maxLife below lets the animation
		// finish before the debris expires.
		float rate = 1f/15;
		int numberOfFrames = 5;
		
		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		for( int i = 0; i < numberOfFrames; ++i )
		{
			frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( NSString.formatString( "%s_%d.png", spriteName, i ) ) );
		}

		final CCAnimation explodeAnimation = CCAnimation.animation( "explode", rate, frames );
		final CCAction explodeAction = CCAnimate.action( explodeAnimation, false );

		debris.sprite.runAction( explodeAction );
		
		// Unlike spawnDebris, the velocity here is not multiplied by the device scale.
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500;
		debris.setRotation( MathLib.CCRANDOM_MINUS1_1() * 360 ); // always random rotation start
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		// No vertical acceleration is applied, so the effect drifts at a vertical speed of -25 to
		// 75 times the scale.
		debris.velocityZ = GameState.sharedState().getDeviceScale() * (25 + MathLib.CCRANDOM_MINUS1_1() * 50);
		debris.accelerationZ = 0;
		debris.friction = 0.005f;

		debris.maxLife = 0.4f;

		updateDepth(debris, (int)(CCDirector.sharedDirector().winSize().height * 1), 13, 100);
		return debris;
	}

	private Entity spawnAnimatedDebris(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName, int frames, float scale)
	{
		return spawnAnimatedDebrisFull( position, velocity, depth, explosionType, spriteName, frames, scale, 1f/15, false );
	}
	private Entity spawnAnimatedDebrisFull(CGPoint position, CGPoint velocity, int depth, String explosionType, String spriteName, int numberOfFrames, float scale, float rate, boolean reverse )	
	{
		Debris debris = Debris.create();
		debris.spriteName = spriteName;
		
		debris.sprite = AlphaSprite.createFromFrame( CCFormatter.format( "%s_%d.png", debris.spriteName, 0 ), true );
		explosionBatch.addChild( debris.sprite );

		effects.add( debris );

		debris.setScale( gameState.getDeviceScale() * scale );
		debris.setPosition( position );
		addChild( debris, depth, 8 );
		
		if( ccMacros.CCRANDOM_0_1() < 0.5f )
		{
			debris.sprite.setFlipX( true );
		}
		
		ArrayList<CCSpriteFrame> frames = new ArrayList<CCSpriteFrame>();
		if( !reverse )
		{
			for( int i = 0; i < numberOfFrames; ++i )
				frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( CCFormatter.format( "%s_%d.png", spriteName, i ) ) );
		}
		else
		{
			// Reverse mode plays the frames from name_(n-1) down to name_0. The initial sprite
			// frame is still name_0.
			for( int i = numberOfFrames - 1; i >= 0; --i )
				frames.add( CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName( CCFormatter.format( "%s_%d.png", spriteName, i ) ) );
		}

		CCAnimation explodeAnimation = CCAnimation.animation( "explode", rate, frames );

		final CCAction explodeAction = CCAnimate.action( explodeAnimation, false );

		debris.sprite.runAction( explodeAction );
		
		debris.velocity = velocity;
		debris.isNewVelocity = true;
		debris.maxVelocity = 500;
		debris.setRotation( ccMacros.CCRANDOM_MINUS1_1() * 360 ); // always random rotation start
		debris.rotDamping = 0.8f;
		debris.positionZ = 10;

		debris.friction = 0.005f;

		// Lifetime equals the animation length, so the effect is removed as the last frame ends.
		// For example, 8 frames at 1/15 s give about 0.53 s.
		debris.maxLife = numberOfFrames * rate;

		updateDepth(debris, (int)(CCDirector.sharedDirector().winSize().height * 1), 13, 100);
		return debris;
	}

	public static CCScene createScene()
    {
        final CCScene scene = CCScene.node();
        final GameLayer layer = new GameLayer( ccColor4B.ccc4( 120, 0, 0, 255 ) );

        final CCLayer menuParentLayer = CCLayer.node();
        final CCLayer menuLayer = CCLayer.node();

        GameState.sharedState().setMainParentLayer( menuParentLayer );
        GameState.sharedState().setMainMenuLayer( menuLayer );

        // The game layer is added before the menu layer, so at equal z the menu draws on top of
        // it.
        scene.addChild( menuParentLayer );
        menuParentLayer.addChild( layer );
        menuParentLayer.addChild( menuLayer );

        return scene;
    }

    private CGPoint computeAimVector( CGPoint location, int playerIndex, float angleOffset )
    {
        final Player player = (Player) players.get( playerIndex );
        CGPoint direction;     // Direction vector
        // Hysteresis: bottom aiming switches on only when the touch is more than 30 * scale below
        // the gun and off only when it is more than 30 * scale above. Inside that band the current
        // mode is kept, so the mode does not toggle on small moves.
        if( !player.isUsingBottomAiming() )
        {
            if( location.y < player.getGunPosition().y - 30 * GameState.sharedState().getScaleForDevice() )
                player.setUsingBottomAiming( true );
        }
        else
        {
            if( location.y > player.getGunPosition().y + 30 * GameState.sharedState().getScaleForDevice() )
                player.setUsingBottomAiming( false );
        }

        if( player.isUsingBottomAiming() )
        {
            if( !fixedAim )
            {
                float atan = 300f;
                if( gameState.isCoop() )
                {
                    atan = 100f;
                }
                // Lift of 30 * scale at the gun's x that falls off with the square of the
                // horizontal distance and never goes below zero. With scale 1 and divisor 300, dx
                // = 60 gives 30 - 3600 / 300 = 18, and dx of 95 or more gives 0. Co-op's divisor
                // of 100 makes it reach 0 from dx of about 55.
                float extra = (float) MathLib.max( 0, -1 * MathLib.pow( (location.x - player.getGunPosition().x)
                                                                        , 2 ) / atan + 30 * GameState.sharedState().getScaleForDevice() );

                direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( a.a( (float) ( 1 *
                                                                                           MathLib.toDegrees( CGPoint.ccpToAngle(
                        CGPoint.ccpSub( CGPoint.ccp( location.x, MathLib.max( extra + location.y, 10
                                                                                                 * GameState.sharedState()
                                        .getScaleForDevice
                                                                                                         () ) ),
                                      CGPoint.ccp( player
                                                           .getGunPosition().x,
                                                   10 * GameState
                                                           .sharedState().getScaleForDevice() )
                        ) ) ) ), 0, 180 ) + angleOffset ) );
            }
            else
            {
                // With fixed aim the target is never higher than the gun, and the vector points
                // from the target to the gun.
                CGPoint d2 = CGPoint.ccp( location.x, MathLib.min( player.getGunPosition().y, location.y ) );
                direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( a.a( (float) ( 1 *
                                                                                           MathLib.toDegrees( CGPoint.ccpToAngle( CGPoint.ccpSub( player.getGunPosition()
                        , d2 ) ) ) ),
                                                                                 0, 180 ) + angleOffset ) );
            }
        }
        else
        {
            // The target's y is raised to at least the gun's y, so the aim vector is taken from
            // the gun toward a point no lower than it.
            direction = CGPoint.ccpForAngle( (float) MathLib.toRadians( a.a( (float) ( 1 *
                                                                                       MathLib.toDegrees
                    (CGPoint.ccpToAngle
                            (CGPoint.ccpSub(CGPoint.ccp(location.x, MathLib.max(player.getGunPosition().y,location
                                    .y)), player.getGunPosition()))))
                    , 0 , 180) + angleOffset ));
        }
        return direction;
    }
    
	private void updateDebris(float dt)
	{
		ArrayList toRemove = new ArrayList();
		CGSize stageSize = CCDirector.sharedDirector().winSize();
		boolean isBriefDebrisUpdate = false;
		
		elapsedTime += dt;
		// Depth is refreshed only about every 0.2 s, not every frame.
		if(elapsedTime > 0.2)
		{
			elapsedTime = 0.0f;
			isBriefDebrisUpdate = true;
		}

		for( Iterator it = effects.iterator(); it.hasNext(); )
		{
			Debris debris = (Debris) it.next();

			debris.lifetime += dt;
			
			// Expired debris is only flagged here. It still gets one more physics step below in
			// this pass, because state 1 is not skipped.
			if(debris.lifetime > debris.maxLife)
			{
				toRemove.add(debris);
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris,true);
				debris.entityState = 1;
			}
			
			if(debris.entityState == 2)
			{
				continue;
			}
			
			debris.applyPhysics(dt);
			debris.copyValuesToSprite();

			if(isBriefDebrisUpdate)
			{
				if (debris.getClass( ) == Debris.class)
				{
					if(!debris.behindGround)
					{
						if(debris.entityState != 2)
						{ 
							updateDepth(debris, 0, 13, 100); 
						}
					}
					else
					{
						debris.setVertexZ(9.0f);
					}
				}
				else
				{
					if(debris.entityState != 2)
					{ 
						updateDepth(debris, 0, 13, 100); 
					}
				}
			}
			float deviceScale = GameState.sharedState().getDeviceScale();
			float check = 10 * deviceScale;
			// Comes to rest only when it is just above the ground, with positionZ in [0, 1), and
			// both the vertical and horizontal speed are under 10 * scale.
			if( debris.positionZ >= 0 && debris.positionZ < 1 && MathLib.abs( debris.velocityZ ) < check && CGPoint.ccpLength( debris.velocity ) < check )
			{
				debris.entityState = 2; // resting: skipped by the physics updates from now on
			}

			// Remove debris below screen
			if( debris.positionZ < -1 * stageSize.height )
			{
				toRemove.add( debris );
				debris.sprite.removeFromParentAndCleanup(true);
				removeChild(debris,true);
				debris.entityState = 1;
			}
		}

		// Removal happens after the loop because removing from the list while iterating it would
		// throw a ConcurrentModificationException.
		effects.removeAll(toRemove);
	}
	
    private void applyBlast( float roll, CGPoint position, float range, float velocity, float spin, int index, int typeOrdinal )
	{
		applyBlastToEnemies( roll, position, range, velocity, spin, index, typeOrdinal, true );
	}

    private void applyBlastToEnemies( float roll, CGPoint position, float range, float velocity, float spin, int index, int typeOrdinal, boolean withDying )
	{
		for( int j = 0; j < enemies.size(); j++ )
		{
			final Enemy e = (Enemy) enemies.get(j);
			// Enemies in states 11 and 1 are ignored. An enemy in state 3 is moved to state 5 for
			// 0.2 s.
			if( e.getEnemyState() == 11 || e.getEnemyState() == 1 ) continue;
			if(CGPoint.ccpDistance(position, e.getPosition()) < range)
			{
				if( e.getEnemyState() == 3 )
				{
					e.setEnemyState( 5 );
					e.stateTimer = 0.2f;
				}
				e.setPushVelocityZ( 250 * ccMacros.CCRANDOM_0_1() );
				dealDamage( e, (int) roll, index, spin, typeOrdinal );
				if( e.hitPoints <= 0 )
				{
					// withDying picks between exploding a killed enemy and only stepping it.
					if( withDying )
    				{
						explodeEnemy( e );
					}
					else
					{
						stepEnemy( e );
					}
				}
				// The push adds a vector pointing away from the blast centre, with length
				// velocity, to the enemy's existing velocity.
				CGPoint pushVelo = CGPoint.ccpAdd( e.velocity, CGPoint.ccpMult(
						CGPoint.ccpNormalize( CGPoint.ccpSub( e.getPosition(), position ) ),
						velocity ) );
				e.setPushVelocity( pushVelo );
				e.isNewVelocity = true;
				// Enemies with behavior type 3 keep their own vertical acceleration.
				if( e.behaviorType != 3 )
				{
					e.accelerationZ = e.gravityAcceleration;
				}
					
			}
		}
	}

    private void handleTouchedGun( Player player )
    {
        if( player.isTouched() )
		{
			// Each touch restarts the gun's charge from zero.
			player.gun.touched = true;
			player.gun.chargeTime = 0f;
		}
    }
    
	private void damagePlayer( Player player, int roll )
	{
		// State 3 is checked before damage is applied, so the quest counts a hit taken while in
		// that state.
		if( player.getPlayerState() == 3 )
		{
			GameState.sharedState().advanceQuestsWithTag( 6, -1, -1, player.getHeroType(), 2 );
		}

		// Every hit removes at least 1/40 of max health. With a max of 400, the minimum is 10.
		roll = (int) MathLib.max(roll, player.getMaxHealth() / 40f );

		final int removedHitPoints = player.receiveDamage( roll );
		if( displayDamageNumbers )
		{
			final CGPoint dp = CGPoint.ccpAdd( player.getPosition(), CGPoint.ccpMult( CGPoint.ccp( 10
					* ccMacros.CCRANDOM_MINUS1_1(), 10
					* ccMacros.CCRANDOM_MINUS1_1() ), GameState.sharedState().getDeviceScale() ) );
			if( removedHitPoints > 0 )
			{
				final DamageLabel dmgLabel = DamageLabel.createDamage(
						CCFormatter.format( "%d", removedHitPoints ),
						"GentiumGunnar20.fnt", GunnarExtensions.PLAYER_DAMAGE_COLOR, dp, 0.5f );
				addChild( dmgLabel, 3000 );
			}
			if( player.getPlayerState() == 3 )
			{
				DamageLabel vshieldLabel = DamageLabel.createDamage( "BLOCKED", "GentiumGunnar20.fnt", GunnarExtensions.DAMAGE_COLOR,
						CGPoint.ccpAdd( dp, CGPoint.ccp( 0, 16*GameState.sharedState().getDeviceScale() ) ), 0.3f );
				addChild( vshieldLabel, 3000 );
			}
		}

		// Rage is charged with the clamped roll, not with the hit points actually removed.
		chargeRage( roll, player.playerIndex );

		updateHud();

		flashDamage( player.playerIndex );

		if( player.health <= 0 )
		{
			clearAimpointList( player.playerIndex );
			// In co-op the game ends only when both players are down. Otherwise the downed
			// player's countdown starts at 12.
			if( GameState.sharedState().isCoop() )
			{
				if( player1.health <= 0 && player2.health <= 0 )
				{
					gameOver = true;
				}
				else
				{
					countdown = 12;
					updateCountdownLabel();
				}
			}
			else
			{
				gameOver = true;
			}
		}
		if( gameOver )
		{
			this.schedule( "updateXPBars", 1.5f );
		}
	}

	private boolean isMeleeInRange( Player player, Enemy enemy )
	{
		final CGSize gunContentSize = player.sprite.getContentSize();
		
		final float width = gunContentSize.width * player.getScaleX();
		
		// Direction 0 hits within a third of the sprite width on either side. Direction 1 hits
		// anything right of x - width/8. Direction 3 hits anything left of x + width/8. Direction
		// 2 never hits.
		switch( player.getMeleeDirection() )
		{
		case 0:
			if( MathLib.abs( player.getPosition().x - enemy.getPosition().x ) < width / 3f )
			{
				return true;
			}
			break;
		case 1:
			if( (player.getPosition().x - width / 8f) < enemy.getPosition().x )
			{
				return true;
			}
			break;
		case 2:
			return false;
		case 3:
			if( (width / 8f + player.getPosition().x) > enemy.getPosition().x )
			{
				return true;
			}
			break;
		}
		return false;
	}
	
	private boolean isProjectileHitting( Projectile projectile, Enemy enemy ) 
    {
        // Only arrow and bolt types count, and only against their own target. They hit once they
        // are above the target sprite's position.
        final boolean arrowHit = projectile.target == enemy
                                 && ( projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeArrow.ordinal()
                                      || projectile.typeOrdinal ==
                                         ProjectileTypes.kTagProjectileTypeSpreadArrow
                                                 .ordinal()
                                      || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeBolt.ordinal()
                                      || projectile.typeOrdinal == ProjectileTypes.kTagProjectileTypeHeavyBolt
                                                 .ordinal() );

        if( arrowHit )
        {
			final CCSprite sprite = projectile.target.sprite;
            
            if( projectile.getPosition().y > sprite.getPosition().y )
			{
				return true;
			}
		}
		return false;
	}

	private boolean isNearSegment(CGPoint d1, CGPoint d2, CGPoint e2, float distance)
	{
		boolean ret = false;
		CGPoint delta = CGPoint.ccpSub(d2, d1);
		delta = CGPoint.ccpMult(delta, 0.1f);
		CGPoint s2 = CGPoint.ccp(d1.x, d1.y);
		// Samples 10 points from d1 in steps of a tenth of the segment, up to d1 + 0.9 * (d2 -
		// d1). d2 itself is never tested.
		for(int i = 0; i < 10; i++)
		{	
			if(CGPoint.ccpDistance(e2, s2) < distance)
			{
				ret = true;
				break;
			}
			s2 = CGPoint.ccpAdd(s2, delta);
		}
		return ret;
	}

	private boolean refreshMapIfChanged(boolean fade)
	{
		boolean refreshed = false;
		
		// The world advances on every call, even when the map name is unchanged.
		GameState.sharedState().advanceWorld();

		// Map names are compared ignoring case.
		if(!currentLevelKey.equalsIgnoreCase(GameState.sharedState().getCurrentMapName()))
		{
			refreshed = true;
			currentLevelKey = GameState.sharedState().getCurrentMapName();		
			updateSnowVisibility();	

			if(fade)
			{
				backgroundLayer.setVisible(true);
				backgroundLayer.setOpacity(1);
				backgroundLayer.setColor(GunnarExtensions.FADE_COLOR);
				// Fades in over 1.5 s to fully cover the screen, calls doFadeUpdateMap while
				// covered, then fades out over 2 s. That method is looked up by name, so the
				// string must match it. resetRound is called directly only in the non-fade path.
				CCSequence seq = CCSequence.actions(CCFadeTo.action(1.5f, 255), CCCallFuncN.action(this, "doFadeUpdateMap"), 
												CCFadeTo.action(2, 0));
				backgroundLayer.runAction(seq);										
			}
			else
			{
				resetRound();
			}
		}
		return refreshed;
	}

}
