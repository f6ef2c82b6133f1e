/*
 * Shows a bitmap-font text as a short-lived node. The constructor calls setup, which places the
 * node, creates and scales the label and starts animate. The move sequence in animate ends by
 * calling finishedLabelAnimation, which removes the node from its parent. Subclasses override
 * setup, animate and setScale, and share the label, baseScale and duration fields.
 */
package com.quarino.battlebow.labels;

import com.quarino.battlebow.GameState;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class FlyingLabel extends CCNode {

	/**
	 * The text shown; its size and scale also set how far animate moves the node.
	 */
	CCBitmapFontAtlas label;
	/**
	 * Device scale times the requested scale; subclasses reuse it to rescale the children they
	 * add.
	 */
	float baseScale;
	/**
	 * Seconds for the whole animation; subclass animate overrides may replace it.
	 */
	float duration;

	public FlyingLabel(String string, String font, ccColor3B color, CGPoint position, float scale, float duration) {
		// This calls an overridable method from the constructor, so a subclass's setup runs before
		// that subclass's field initializers. Any field it assigns must have no initializer, or
		// the value gets reset afterwards.
		setup(string, font, color, position, scale, duration);
	}


	public static FlyingLabel create(String string, String font, ccColor3B aColor)
	{				
		// Position (0, 0) takes the x == 0 branch in setup, so the label appears at the window
		// center.
		return new FlyingLabel(string, font, aColor, CGPoint.ccp(0, 0), 1.0f, 2.5f);
	}

	public static FlyingLabel createAt(String string, String font, ccColor3B aColor, CGPoint position, float scale)
	{				
		return new FlyingLabel(string, font, aColor, position, scale, 2.5f);
	}

	public static FlyingLabel createWithDuration(String string, String font, ccColor3B aColor, CGPoint position, float scale, float duration)
	{				
		return new FlyingLabel(string, font, aColor, position, scale, duration);
	}

	/**
	 * Invoked by name through CCCallFuncN at the end of the move, so the name and the Object
	 * parameter must stay as they are; the node must still have a parent.
	 */
	public void finishedLabelAnimation(Object sender) {
		this.getParent().removeChild(this, true);	
	}

	protected void setup(String string, String font, ccColor3B color, CGPoint position, float scale, float duration)
	{		
		// Get window size
		CGSize s = CCDirector.sharedDirector().winSize();

		// A position with x == 0 centers the label on screen
		if(position.x ==0){
			this.setPosition(CGPoint.ccp( s.width/2 ,s.height/2));
		}else{
			setPosition(position);
		}
		
		// The label must exist before setScale, which this class forwards straight to it.
		label = CCBitmapFontAtlas.bitmapFontAtlas(string, font);
		label.setColor(color);
		addChild(label,1);
		// Put the label on top of everything else
		label.setVertexZ(989);

		baseScale = GameState.getInstance().getScaleForDevice() * scale;

		setScale(baseScale);
		this.duration = duration;

		// Called last, because the actions read the label's size and scale and the stored
		// duration.
		animate();
	}

	/**
	 * Action block, either override in a label subclass or call the individual
	 * parts...
	 * 
	 */
	protected void animate() {
		this.stopAllActions();
		label.stopAllActions();
		
		// Over the whole duration the node drifts down by a fifth of the label's scaled height,
		// and it is removed when the move ends.
		CCMoveBy move = CCMoveBy.action(duration, CGPoint.ccp(0, -.2f * this.label.getContentSize().height * this.label.getScale()));
		CCSequence sequence = CCSequence.actions(move, CCCallFuncN.action(this, "finishedLabelAnimation"));
		this.runAction(sequence);

		CCDelayTime delay = CCDelayTime.action(duration * .66f);
		CCFadeOut fade = CCFadeOut.action(duration * .34f);
		CCSequence fadeSequence = CCSequence.actions(delay, fade);
		label.runAction(fadeSequence);		
		
		CCDelayTime tintDelay = CCDelayTime.action(duration * .33f);
		// Tint toward (255, 255, 200) starts at one third of the duration. Fade and tint end with the
		// move, which removes the node.
		CCTintTo tint = CCTintTo.action(duration * .67f, ccColor3B.ccc3(255, 255, 200));
		CCSequence tintSequence = CCSequence.actions(tintDelay, tint);
		label.runAction(tintSequence);
	}

	@Override
	public void setScale(float s) {
		// Only the label is scaled; the node itself keeps its own scale.
		label.setScale(s);		
	}
}
