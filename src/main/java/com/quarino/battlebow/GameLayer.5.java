package com.quarino.battlebow;
import android.view.MotionEvent;

import com.badlogic.gdx.a.a;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Entity;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.hudelements.XPHudElement;
import com.quarino.battlebow.labels.AnnounceLabel;
import com.quarino.battlebow.labels.QuestUpdateLabel;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFuncBT;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

/**
 * Game layer that owns the players, projectiles and XP HUD elements, and answers confirm dialogs
 * through MenuConfirmProtocol.
 */
public class GameLayer extends CCColorLayer implements MenuConfirmProtocol
{
	private static final String logTag = GameLayer.class.getSimpleName();

	protected float difficultyFactor;



	protected float blessingXpBuffer;

	protected ArrayList actionBarFills;



	protected ArrayList projectiles;




	protected ArrayList players;


	protected Player player1;

	protected Player player2;


	public void showAimPoints(int playerIndex)
	{
		Player player = (Player) players.get(playerIndex);
		// A dead player gets no update, so the aim point sprites keep whatever visibility and
		// position they had before.
		if (player.health > 0)
		{
			CGSize s = CCDirector.sharedDirector().winSize();

			Iterator i = player.getAimpoints().iterator();
			CCSprite aimpoint;

			while (i.hasNext())
			{
				aimpoint = (CCSprite) i.next();
				aimpoint.setVisible(true);
				// Aim point k sits k/15 of the screen height along the aim vector. With a 480 high
				// screen, point 3 lands 96 units from the gun. The float cast keeps the division
				// from truncating to zero.
				aimpoint.setPosition(CGPoint.ccpAdd(player.getGunPosition(), CGPoint.ccpMult(player.getAimVector(), (float) player.getAimpoints().indexOf(aimpoint) / 15 * s.height)));
				aimpoint.setRotation(GunnarExtensions.getAngleFromPoint(player.getAimVector()));
			}
		}
	}



	public void awardKillXp(int playerIndex, int weaponLevel)
	{
		Player player = (Player) players.get(playerIndex);
		player.setKills(player.getKills() + 1);

		updateHud();

		HeroStat r = GameState.getInstance().getHeroStat(playerIndex);

		// add kill xp to round xp if below the level cap
		if (r.lvl < 60)
		{
			// The multiplier grows by 0.1 for each wave the total is ahead of the hero level. For
			// example, 20 waves at level 10 gives 2.0.
			float mult = (0.1f * (GameState.getInstance().getTotalWaves() - r.lvl) + 1f);
			mult = a.a(mult, 0.100000000f, 2.00000006f);

			// This bonus ramps linearly to 2x at 60 total waves. For example, 30 waves gives 1 +
			// 0.5 = 1.5.
			float mult2 = MathLib.min(1f, GameState.getInstance().getTotalWaves() / 60f);
			mult2 = 1.0f +  mult2 * 1;

			mult = mult * mult2;

			// The product is truncated to an int before the floor of 1, so every kill below the
			// cap earns at least one point.
			int points = (int) MathLib.max((int) (mult * weaponLevel), 1f);

			if (GameState.getInstance().isBlessingActive())
			{
				blessingXpBuffer += points * GameState.getInstance().getBlessingBonusAmount();
				// Fractional blessing XP builds up across kills and pays out only once it reaches
				// a whole point. For example, 0.6 + 0.6 = 1.2 is rounded to 1 and paid, and the
				// leftover fraction is dropped.
				if (blessingXpBuffer >= 1f)
				{
					blessingXpBuffer = MathLib.round(blessingXpBuffer);
					points += blessingXpBuffer;
					XPHudElement xpHud = (XPHudElement) xpHudElements.get(playerIndex);
					// The HUD's maximum is raised by the same bonus so the bar stays in proportion
					// to the extra points.
					xpHud.maxXp += blessingXpBuffer;
					blessingXpBuffer = 0;
				}

			}

			r.roundxp += points;
		}
	}


	protected ArrayList xpHudElements;







	public void handleTouch(MotionEvent touchEvent)
	{
		Player player;
		int count = touchEvent.getPointerCount();
		for (int i = 0; i < count; i++)
		{
			CGPoint p = CGPoint.ccp(touchEvent.getX(i), touchEvent.getY(i));
			CGPoint glPoint = CCDirector.sharedDirector().convertToGL(p);
			player = player1;
			// Every pointer maps to player 1 unless coop is on and the pointer id is the one
			// player 2 started touching with.
			if (gameState.isCoop() && player2.tapTouch == touchEvent.getPointerId(i))
			{
				player = player2;
			}

			// Only the pointer that began this player's touch can move the aim.
			if (player.isTouched() && player.tapTouch == touchEvent.getPointerId(i))
			{
				player.setTapPosition(glPoint);
				player.setAimVector(computeAimVector(CCDirector.sharedDirector().convertToGL(p), player.playerIndex, 0f));
				showAimPoints(player.playerIndex);
			}
		}
	}






	public void showLevelUpEffect(HeroStat hstats, Player player)
	{
		CGSize s = CCDirector.sharedDirector().winSize();
		CGPoint labelPos = CGPoint.ccp(player.getPosition().x, s.height / 2);
		AnnounceLabel announceLabel = AnnounceLabel.createAnnounceLabel(
		                                CCFormatter.format("LEVEL UP!"),
		                                "GentiumGunnarShadow30.fnt",
		                                GunnarExtensions.colorLime,
		                                labelPos,
		                                1.0f);
		addChild(announceLabel, 3000);

		labelPos = CGPoint.ccp(labelPos.x, s.height * 0.4f);

		announceLabel = AnnounceLabel.createAnnounceLabel(
		                  CCFormatter.format("%d", hstats.lvl),
		                  "GentiumGunnarShadow30.fnt",
		                  GunnarExtensions.colorLime,
		                  labelPos,
		                  1.0f);
		addChild(announceLabel, 3000);





		CGPoint fxPos = CGPoint.ccp(player.getHeadPosition().x, player.getPosition().y - 0.4f * player.sprite.getContentSize().height * player.getScaleY());
		ccBlendFunc oldBlend = new ccBlendFunc(770,1);

		// light column
		CCSprite fx0 = CCSprite.sprite("Effects/levelup_light.png");
		fx0.setScale(GameState.getInstance().getDeviceScale() * 1.0f);
		fx0.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		fx0.setPosition(fxPos);
		addChild(fx0, 2900);
		fx0.setVertexZ(900);
		fx0.runAction(
		  CCSequence.actions(
		    CCPropertyAction.action(0.5f, "setScaleY", fx0.getScaleY(), fx0.getScaleY() * 6.0f),
		    CCDelayTime.action_3(1.6f),
		    CCCallFuncBT.action_2(fx0, "removeFromParentAndCleanup")
		  )
		);
		fx0.runAction(CCMoveBy.action_3(0.5f, CGPoint.ccp(0, -0.1f * player.sprite.getContentSize().height * player.getScale())));
		// hack the blend func
		fx0.setBlendFunc(oldBlend);
		fx0.setOpacity(220);


		// radial light (flash)


		fxPos = CGPoint.ccp(player.getHeadPosition().x, player.getHeadPosition().y - 0.3f * player.sprite.getContentSize().height * player.getScaleY());
		CCSprite fx1;
		// two layers
		for (int i = 0; i < 2; i++)
		{
			String name = "Effects/radial_light.png";
			if (i == 1)
			{
				name = "Effects/radial_light_fill.png";
			}
			fx1 = CCSprite.sprite(name);
			fx1.setScale(GameState.getInstance().getDeviceScale() * 0.200f);
			fx1.setPosition(fxPos);
			addChild(fx1, 2900, 10);
			fx1.setVertexZ(900);

			// hack the blend func
			fx1.setBlendFunc(oldBlend);
			fx1.setOpacity(220);
			int rotDir = 360;
			if (i == 1)
			{
				rotDir = -360;
				fx1.setFlipX(true);
			}
			fx1.runAction(CCRepeatForever.action(CCRotateBy.action(12f, rotDir)));
			float scl = 14.0f;

			// The glow grows from 0.2 to 2.8 times device scale over 1 s and is then removed,
			// which ends the endless rotation too.
			fx1.runAction(CCSequence.actions(CCPropertyAction.action(1.0f, "setScale", fx1.getScaleY(), scl * 0.200f),
			                                 (CCCallFuncBT.action_2(fx1, "removeFromParentAndCleanup"))
			                                ));
			// The opacity goes to 0 so the fade-in starts from nothing. The fade-in and fade-out
			// together last the same 1 s as the scale action.
			fx1.setOpacity(0);
			fx1.runAction(CCSequence.actions(CCFadeIn.action_3(0.25f), CCFadeOut.action_3(0.75f)));
		}

		MyAudioEngine.getInstance().playEffectWithVolume("SoundFX/LevelupEffect.wav", 3, 2.0f);
	}

	public void showQuestComplete(Quest quest)
	{
		String note;
		note = CCFormatter.format("Quest Accomplished\n%s\n\nRewards:\n%d XP\n%d Gold", quest.questName, quest.xpReward, quest.goldReward);


		QuestUpdateLabel questLabel = QuestUpdateLabel.createQuestUpdate(note,  "GentiumGunnar20.fnt", GunnarExtensions.colorBurgundy, CGPoint.ccp(0, 0), 0.5f);
		questLabel.setBackground("Shop/ShelfBackgroundHigh.png");
		this.addChild(questLabel, 3000);
	}





	protected GameState gameState;


	protected void scaleEnemyForWave(Enemy enemy)
	{
		int wave = GameState.getInstance().getTotalWaves();
		float scale;
		scale = GunnarExtensions.calcLevelScale((float) wave);

		// wave / 60 is integer division, so the factor is 0 and the max keeps it at 1 until wave
		// 60. It becomes 4 for waves 60 to 119 and 8 from 120.
		scale *= MathLib.max(1.0f, wave / 60 * 4f);

		enemy.contactDamage = (int) MathLib.max((enemy.contactDamage * scale), 1);

		enemy.hitPoints = (int) MathLib.max((scale * enemy.hitPoints), 1);

		// tougher enemies in coop
		if (gameState.isCoop())
		{
			// Compound assignment casts back to int and truncates. For example, 10 hit points
			// become 14.
			enemy.contactDamage *= 1.414f;
			enemy.hitPoints *= 1.414f;
			enemy.scoreValue *= 1.414f;
		}

		// soften the first waves
		int globalWave = GameState.getInstance().getWave() + GameState.getInstance().getWorldAddPreviousWaves();
		// Early global waves get half contact damage and 60% hit points. On local wave 4 the hit
		// points are halved again, to 30%. The max keeps both stats at 1 or more.
		if (globalWave < 5)
		{
			enemy.contactDamage = (int) MathLib.max(1, enemy.contactDamage * 0.5f);
			enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.6f);
			if (GameState.getInstance().getWave() == 4)
			{
				enemy.hitPoints = (int) MathLib.max(1, enemy.hitPoints * 0.5f);
			}
		}
		else if (globalWave < 7)
		{
			// top limit
			enemy.contactDamage = (int) MathLib.min(enemy.contactDamage, 2f);
		}

		// save hp for healthbar calcs
		enemy.maxHitPoints = enemy.hitPoints;
	}

	public void spawnLightningBall(Enemy mob, int playerIndex)
	{
		Projectile p = Projectile.create(ProjectileTypes.kTagProjectileTypeLightningBall.ordinal());
		projectiles.add(p);
		// This averages projectile and enemy scale. For example, 1.0 and 2.0 give 1.5.
		p.setScale((p.scale + mob.getScale()) / 2); // add a little bit of enemy scale...

		if (mob.enemyType == 5 || mob.enemyType == 9) {
			p.setScale((float) (p.getScale() * 1.5f));
		}

		p.setPosition(mob.getPosition());
		addChild(p, 2000, 4);

		p.index = playerIndex;

		p.bounces = 0;
		// zap-ey rotation
		p.setRotation(MathLib.CCRANDOM_MINUS1_1() * 360f);
		int rotationRate = (int) (1500f + 800 * MathLib.CCRANDOM_0_1());
		// The spin rate is 1500 to 2300, with a random direction.
		p.rotVelocity = MathLib.CCRANDOM_0_1() < 0.5f ? rotationRate * -1 : rotationRate;


		p.physicsState = 1;
		p.target = mob;
	}

	public void spawnFireProjectile(Enemy mob, int playerIndex, Projectile refProjectile)
	{
		Projectile extraProjectile = Projectile.create(ProjectileTypes.kTagProjectileTypeFire.ordinal());
		projectiles.add(extraProjectile);
		extraProjectile.setScale((extraProjectile.scale + mob.getScale()) / 2); // add a little bit of enemy scale...

		if (mob.enemyType == 5) {
			extraProjectile.setScale((float) (extraProjectile.getScale() * 1.5f));
		}
		if (mob.enemyType == 4 || mob.enemyType == 9) {
			extraProjectile.setScale((float) (extraProjectile.getScale() * 1.8f));
		}



		extraProjectile.setPosition(mob.getPosition());
		extraProjectile.sprite.setOpacity(180);

		extraProjectile.sprite.setFlipX(MathLib.CCRANDOM_0_1() < 0.5f);

		addChild(extraProjectile, 2000, 4);
		extraProjectile.index = playerIndex;
		extraProjectile.pierces = refProjectile.pierces;
		extraProjectile.flags = refProjectile.flags;
		extraProjectile.drag = 0.0f ;
		extraProjectile.maxLife = refProjectile.flags;
		extraProjectile.bounces = 0;
		extraProjectile.physicsState = 1;
		extraProjectile.target = mob;
	}


	public void launchProjectile(Enemy mob, Enemy target, int playerIndex)
	{
		Player p = (Player) players.get(playerIndex);
		Projectile projectile = Projectile.create(p.gun.projectileType);
		projectiles.add(projectile);
		projectile.setScale(projectile.scale);

		projectile.setPosition(mob.sprite.getPosition());
		addChild(projectile, 2000, 4);

		CGPoint diff = CGPoint.ccpSub(target.sprite.getPosition(), mob.sprite.getPosition());
		float speed = p.gun.projectileSpeed;

		// This halves the gun's bounces, truncated. For example, 3 becomes 1.
		float bounces = p.gun.bounces * 0.5f;

		projectile.index = playerIndex;
		// The velocity is the raw offset times speed, so more distant targets give faster
		// projectiles.
		projectile.velocity = (CGPoint.ccpMult(diff, speed));
		projectile.isNewVelocity = true;
		projectile.setRotation(GunnarExtensions.getAngleFromPoint(diff));
		projectile.rotVelocity = 0;
		projectile.bounces = (int) bounces;

		if (target.getEnemyState() == 11)
		{
			projectile.bounces = 0;
		}
		projectile.typeOrdinal = p.gun.projectileType;


		// stretch the projectile from the source enemy to the target
		projectile.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		projectile.sprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		projectile.setScaleX(0.4f * gameState.getDeviceScale());
		// With the anchor at the bottom, a 600 unit gap gives scaleY 2, which stretches the sprite
		// from the source enemy to the target.
		projectile.setScaleY(CGPoint.ccpLength(CGPoint.ccpSub(target.sprite.getPosition(), mob.sprite.getPosition())) / 300f);
		projectile.tempPosition = target.sprite.getPosition();

		projectile.maxLife *= 1.5f;
		projectile.hitCount = 1;

		return;
	}



	public void updateDepth(Entity entity, int offset, int min, int range)
	{
		CGSize s = CCDirector.sharedDirector().winSize();

		// Lower entities get greater depth. With a 480 high screen, y 240, offset 0, range 100 and
		// min 0, the depth is 50. The bottom edge maps to min + range and the top edge to min.
		float newDepth = (s.height - entity.getPosition().y + offset) / s.height * range + min;

		// Depth is rewritten only when it moves by more than 2, so small position changes leave it
		// alone.
		if (MathLib.abs(entity.sprite.getVertexZ() - newDepth) > 2)
		{
			entity.sprite.setVertexZ(newDepth);
		}
	}



	@Override
	public void onConfirm(Map payload)
	{
		// The layer is re-entered first so the game resumes before the answer is acted on.
		onEnter();
		// resume
		int answer = (Integer) payload.get("kConfirmEventAnswer");
		int index = (Integer) payload.get("kConfirmEventIndex");
		ccMacros.CCLOGWARNING(logTag, "The answer was:" + answer);
		if (index == 0)
		{
			// For dialog 0, only answer 0 returns to the loadout. Dialogs 3 and 17 return to the
			// loadout whatever the answer.
			if (answer == 0)
			{
				returnToLoadout();
			}
		}
		else if (index == 3)
		{
			returnToLoadout();
		}
		else if (index == 12)
		{
			showTutorial(13);
		}
		else if (index == 17)
		{
			returnToLoadout();
		}

		return;
	}

}
