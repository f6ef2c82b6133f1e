/*
 * Builds an end-of-map results screen on top of the info dialog. After the inherited setup it adds
 * labels for time survived, accuracy and grade, plus a grade image; all of them start transparent
 * and are revealed by timed actions with sound effects. The labels appear at 0.3, 0.6 and 0.9 s,
 * and the grade image shrinks in from 1.5 s. The base class would enable the confirm buttons after
 * 0.5 s; here each button's own 2 s delayed callback enables them instead. Statistics and the
 * grade name are read from the shared game state singleton.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.actions.ease.CCEaseExponentialIn;
import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class GradeLayer extends InfoLayer {

	public GradeLayer(final String message, final CCLayer aLayer, final int aType) {
		super(message, aLayer, aType);
	}

	public static GradeLayer create(final String message, final CCLayer aLayer, final int aType, final MenuConfirmProtocol listener) {
		final GradeLayer confirmLayer = new GradeLayer(message, aLayer, aType);
		confirmLayer.listener = listener;
		return confirmLayer;
	}

	@Override
	protected void initLayer(final String message, final CCLayer aLayer, final int aType) {
		super.initLayer(message, aLayer, aType);
		showGradeInfo();
	}

	@Override
	public void addButtons(final ArrayList buttonList) {
		super.addButtons(buttonList);
		// The base addButtons schedules enableMenu after 0.5 s, and unscheduling it here keeps the
		// menu disabled until the per-button delays below fire.
		this.unschedule("enableMenu");
		final CCMenu menu = (CCMenu) this.getChildByTag(30);
		// Only MenuItemWithLabel children of the menu tagged 30 get the delay, and with several
		// such buttons activateConfirmMenu runs once per button, 2 s after this call.
		for (final Object child : menu.getChildren()) {
			if (child.getClass () == MenuItemWithLabel.class) {
				final MenuItemWithLabel button = (MenuItemWithLabel) child;
				button.runAction(CCSequence.actions(CCDelayTime.action(2.0f), CCCallFuncN.action(this, "activateConfirmMenu")));
			}
		}
	}

	/**
	 * Callback target for CCCallFuncN, which passes the acting node as sender; the sender is
	 * ignored and the menu is enabled with argument 0.
	 */
	public void activateConfirmMenu (final Object sender) {
		this.enableMenu(0);
	}

	public void showGradeInfo () {
		// timeMapPlayed is in seconds, so 125 s gives about 2.083 minutes.
		final float minutesPlayed = (float) (GameState.getInstance().getStats().timeMapPlayed / 60.0);

		// Whole minutes come from flooring, and seconds come from the remainder of the truncated
		// seconds, so 125 s becomes 2 and 5 and prints as "2:05 min".
		final String timePlayed = NSString.formatString("%.0f:%02.0f min", MathLib.floor(minutesPlayed), (float) ((long) GameState.getInstance().getStats().timeMapPlayed % (long) 60.0));
		final String timePlayedString = NSString.formatString("Time survived: %s", timePlayed);

		// accuracy is treated as a 0 to 1 fraction, so 0.8734 prints as "Accuracy: 87.34%".
		final double accuracyPercentage = GameState.getInstance().getStats().accuracy * 100.0;
		final String accuracyString = NSString.formatString("Accuracy: %.2f%%", accuracyPercentage);

		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		CCLabelBMFont timeLabel = CCLabelBMFont.create(timePlayedString, "GentiumGunnar30.fnt");
		timeLabel.setScale(0.5f * GameState.getInstance().getDeviceScale());
		// With a top-left anchor and x set to the screen centre minus half its scaled width, this
		// label is centred; the next two labels reuse that x, so all three share its left edge.
		timeLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		timeLabel.setPosition(CGPoint.ccp(screenSize.width / 2 - (0.5f * timeLabel.contentSize().width * timeLabel.scaleX()), screenSize.height * 0.7f));
		timeLabel.setColor(ccColor3B.ccc3(255, 255, 255));
		timeLabel.setOpacity(0);
		this.addChild(timeLabel, 4, 103);

		final CCLabelBMFont accuracyLabel = CCLabelBMFont.create(accuracyString, "GentiumGunnar30.fnt");
		accuracyLabel.setScale(0.5f * GameState.getInstance().getDeviceScale());
		accuracyLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		// Each label's top sits one scaled label height below the previous label's top, which
		// stacks them without gaps.
		accuracyLabel.setPosition(CGPoint.ccp(timeLabel.getPosition().x, timeLabel.getPosition().y - timeLabel.contentSize().height * timeLabel.scaleY()));
		accuracyLabel.setColor(ccColor3B.ccc3(255, 255, 255));
		accuracyLabel.setOpacity(0);
		this.addChild(accuracyLabel, 4, 104);

		final CCLabelBMFont gradeLabel = CCLabelBMFont.create("Grade:", "GentiumGunnar30.fnt");
		gradeLabel.setScale(0.5f * GameState.getInstance().getDeviceScale());
		gradeLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		gradeLabel.setPosition(CGPoint.ccp(timeLabel.getPosition().x, accuracyLabel.getPosition().y - accuracyLabel.contentSize().height * accuracyLabel.scaleY()));
		gradeLabel.setColor(ccColor3B.ccc3(255, 255, 255));
		gradeLabel.setOpacity(0);
		this.addChild(gradeLabel, 4, 105);

		// The labels are staggered 0.3 s apart, and each pops in with a near-instant fade and
		// plays its sound; until then they stay invisible because their opacity was set to 0.
		timeLabel.runAction(CCSequence.actions(CCDelayTime.action(0.3f), CCFadeIn.action(0.01f), CCCallFuncN.action(this, "playLabelSound")));
		accuracyLabel.runAction(CCSequence.actions(CCDelayTime.action(0.6f), CCFadeIn.action(0.01f), CCCallFuncN.action(this, "playLabelSound")));
		gradeLabel.runAction(CCSequence.actions(CCDelayTime.action(0.9f), CCFadeIn.action(0.01f), CCCallFuncN.action(this, "playLabelSound")));

		ccMacros.CCLOGWARNING("GradeLayer", NSString.formatString("Seconds Played: %f, Minutes Played: %f ,Time played: %s", GameState.getInstance().getStats().timeMapPlayed, minutesPlayed, timePlayed));

		final CCSprite gradeSprite = CCSprite.sprite(NSString.formatString("Grades/grade_%s.png", GameState.getInstance().getGradeName()));
		gradeSprite.setScale(0.5f * GameState.getInstance().getDeviceScale());

		// Captured before the scale is tripled, so the shrink action below can return to it and
		// the position uses the final on-screen height.
		final float grade_scale = gradeSprite.getScale();
		// The sprite's centre sits half its final scaled height below the bottom of the grade
		// label, so its top edge touches that label.
		gradeSprite.setPosition(CGPoint.ccp(screenSize.width / 2,
								gradeLabel.getPosition().y - gradeLabel.contentSize().height * gradeLabel.scaleY() -
										gradeSprite.contentSize().height * 0.5f * gradeSprite.getScale()));
		gradeSprite.setOpacity(0);
		gradeSprite.setScale(3 * grade_scale);
		// Two actions run in parallel on the sprite: from 1.5 s it shrinks from triple size to its
		// normal scale with an exponential ease-in and then plays the grade sound, while from 1.55
		// s it fades in over 0.2 s.
		gradeSprite.runAction(CCSequence.actions(
												CCDelayTime.action(1.5f),
												CCEaseExponentialIn.action(CCScaleTo.action(0.3f, grade_scale)),
												CCCallFuncN.action(this, "playGradeSound")));
		gradeSprite.runAction(CCSequence.actions(
												CCDelayTime.action(1.55f),
												CCFadeIn.action(0.2f)));
		this.addChild(gradeSprite);
	}

	/**
	 * Only the items of the confirm menu (tag 30) are examined; each matching item is hidden and
	 * then fades to full opacity after the given delay.
	 */
	@Override
	public void delayConfirmMenu (final float delay) {
		for (final Object child : this.getChildByTag(30).getChildren()) {
			if (child.getClass() == MenuItemWithLabel.class) {
				final MenuItemWithLabel button = (MenuItemWithLabel) child;
				button.setOpacity(0);
				button.runAction(CCSequence.actions(CCDelayTime.action(delay), CCFadeTo.action(0.1f, 255)));
			}
		}
	}

	/**
	 * Both sound callbacks ignore the sender node and only play their effect.
	 */
	public void playGradeSound (Object sender) {
		MyAudioEngine.getInstance().playEffect("SoundFX/EquipRingEffect.wav", 3);
	}

	public void playLabelSound (Object sender) {
		MyAudioEngine.getInstance().playEffect("SoundFX/CrossbowShootHeavyBolts.wav", 3);
	}
}
