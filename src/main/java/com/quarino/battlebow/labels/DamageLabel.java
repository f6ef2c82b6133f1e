/*
 * Flying label for damage numbers that replaces the parent's animation with a faster one. The node
 * rises by four scaled label heights while the label pops larger, shrinks and fades, and the node
 * removes itself when the rise ends.
 */
package com.quarino.battlebow.labels;

import org.cocos2d.actions.instant.CCCallFuncN;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class DamageLabel extends FlyingLabel{

	public DamageLabel(String string, String font, ccColor3B color, CGPoint position, float scale, float duration) {
		super(string, font, color, position, scale, duration);
	}

	public static DamageLabel createDamage(String string, String font, ccColor3B color, CGPoint position, float scale)
	{				
		return new DamageLabel(string, font, color, position, scale, 2.5f);
	}
	
	@Override
	protected void animate() {

		// Overrides whatever duration the factory passed, so every damage label lasts 0.8 seconds.
		duration = 0.8f;
		stopAllActions();
		label.stopAllActions();
		
		CCMoveBy move = CCMoveBy.action(duration, CGPoint.ccp(0, 4 * this.label.getContentSize().height * this.label.getScale()));
		CCSequence sequence = CCSequence.actions(move, CCCallFuncN.action(this, "finishedLabelAnimation"));
		this.runAction(sequence);

		// The fade starts at 0.528 seconds and ends at about 0.79, just before the move ends and
		// removes the node.
		CCDelayTime delay = CCDelayTime.action(duration * .66f);
		CCFadeOut fade = CCFadeOut.action(duration * .33f);
		CCSequence fadeSequence = CCSequence.actions(delay, fade);
		label.runAction(fadeSequence);		
		
		// The scale steps take 0.08, 0.24 and 0.48 seconds and so end with the move; the label
		// finishes at 2 × 0.8 × 0.5 = 0.8 of its starting scale.
		CCScaleBy growScale = CCScaleBy.action(duration * 1f * .1f, 2.0f);
		CCScaleBy shrinkScale = CCScaleBy.action(duration * 1f * .3f, .8f);
		CCScaleBy settleScale = CCScaleBy.action(duration * 1f * .6f, .5f);
		CCSequence scaleSequence = CCSequence.actions(growScale, shrinkScale, settleScale);
		label.runAction(scaleSequence);

	}
}
