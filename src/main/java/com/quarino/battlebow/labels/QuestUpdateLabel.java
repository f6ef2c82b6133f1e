/*
 * Shows a quest update as a banner: a tinted background sprite and white text slide down from
 * above the window top, stay, then fade. After the fade the node is removed and GameState is told
 * the announcement ended. Construction runs FlyingLabel.setup, AnnounceLabel.setup and then this
 * setup. FlyingLabel.setup calls the animate override here, which sets a 4.5-second duration and
 * drops the parent's move, so removal comes from the background's action sequence. setBackground
 * swaps the sprite later and restarts the slide.
 */
package com.quarino.battlebow.labels;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class QuestUpdateLabel extends AnnounceLabel {
	
	CCSprite background;

	public QuestUpdateLabel(String string, String font, ccColor3B color,CGPoint position, float scale, float duration) {
		super(string, font, color, position, scale, duration);
	}

	public static QuestUpdateLabel createQuestUpdate(String string, String font, ccColor3B color, CGPoint position, float scale)
	{				
		return new QuestUpdateLabel(string, font, color, position, scale, 2.5f);
	}
	
	/**
	 * Replaces the current background and keeps its color, so a background must already exist.
	 * setup guarantees this.
	 */
	public void setBackground(String fileName) 
	{
		ccColor3B color = background.getColor();
		removeChild(background, true);
		background = CCSprite.sprite(fileName);		
		background.setAnchorPoint(CGPoint.ccp(0, 1));
		background.setColor(color);
		background.setVertexZ(987);
		
		setScale(baseScale);
		
		CGSize s = CCDirector.sharedDirector().winSize();
		// Keeps x but lifts the node above the window top by the new sprite's scaled height, so
		// the restarted slide brings the banner back in from off screen.
		this.setPosition(CGPoint.ccp(getPosition().x, s.height + (background.getContentSize().height * background.getScaleY())) );
		
		addChild(background, 0);
		
		startBackgroundAnimation();
	}

	@Override
	protected void setup(String string, String font, ccColor3B color, CGPoint position, float scale, float duration) {
		super.setup(string, font, color, position, scale, duration);
	
		// The color argument tints the background; the text itself is forced to white.
		label.setColor(GunnarExtensions.colorWhite);

		// Both the text and the background use anchor (0, 1). A padding of (16, 9) times the
		// device scale therefore puts the text's top-left corner just inside the background's
		// top-left corner.
		CGPoint labelPadding = CGPoint.ccpMult(CGPoint.ccp(16, 9), GameState.getInstance().getDeviceScale());
		label.setAnchorPoint(CGPoint.ccp(0, 1));
		label.setPosition(CGPoint.ccp(labelPadding.x, 0-labelPadding.y));
		
		
		background = CCSprite.sprite("Shop/ShelfBackground.png");
		background.setAnchorPoint(CGPoint.ccp(0, 1));
		background.setColor(color);
		background.setVertexZ(987);

		baseScale = GameState.getInstance().getDeviceScale() * scale;
		setScale(baseScale);
		
		CGSize s = CCDirector.sharedDirector().winSize();
		setScale(GameState.getInstance().getDeviceScale() * scale);
		
		if(position.x ==0){
			// With x == 0 the banner is right-aligned and sits wholly above the window. Example: a
			// 480×320 window and a 200×60 scaled background put the node at (280, 380).
			setPosition(CGPoint.ccp(s.width - (background.contentSize().width * background.scaleX()),s.height + (background.contentSize().height * background.scaleY())));
		}else{
			setPosition(position);
		}
		
		addChild(background, 0);
		
		startBackgroundAnimation();
		
	}

	@Override
	public void animate() {
		// Runs from FlyingLabel.setup before the background exists, so it only sets the duration
		// and the text fade. AnnounceLabel's actions and startBackgroundAnimation also read this
		// 4.5 seconds. The text waits 4.05 seconds, then fades over 4.5.
		duration = 4.5f;
	
		CCDelayTime delay = CCDelayTime.action(duration * .9f);
		CCPropertyAction fade = CCPropertyAction.action(duration, "setOpacity", 255.0f, 0.0f);
		CCSequence fadeSequence = CCSequence.actions(delay, fade);
		label.runAction(fadeSequence);
	}

	public void startBackgroundAnimation() {
		
		background.stopAllActions();
		
		// Slide in from above the screen
		CCMoveBy move = CCMoveBy.action(0.2f, CGPoint.ccp(0, -1 * this.background.contentSize().height * this.background.scaleY()));
		this.runAction(move);
		
		// With the 4.5-second duration the background waits 4.05 seconds and fades over 4.5.
		// Removal therefore happens at 8.55 seconds, when the text fade also ends.
		CCDelayTime delay = CCDelayTime.action(duration * .9f);
		CCFadeOut fade = CCFadeOut.action(duration);
		CCCallFuncN call = CCCallFuncN.action(this,"finishedLabelAnimation");
		CCSequence fadeSequence = CCSequence.actions(delay, fade, call);
		background.runAction(fadeSequence);		
	}
	
	@Override
	public void finishedLabelAnimation(Object sender) {
		super.finishedLabelAnimation(sender);
		GameState.getInstance().onAnnouncementFinished();
	}
	
	@Override
	public void setScale(float s) {
		super.setScale(s);
		// The guard is needed because the superclass setup chain calls setScale before the
		// background is created.
		if (background != null)
		{
			background.setScale(s);	
		}
	}
}
