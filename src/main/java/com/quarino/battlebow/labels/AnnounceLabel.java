/*
 * Extends the flying label with a second bitmap-font text drawn over the base label with additive
 * blending; it sinks a little, fades out and grows during the first half of the duration.
 * Construction goes through FlyingLabel's constructor into the overridden setup. The base label is
 * built and animated first. Then the extra text is created, scaled through the overridden setScale
 * and given its own actions.
 */
package com.quarino.battlebow.labels;

import javax.microedition.khronos.opengles.GL10;

import com.quarino.battlebow.GameState;

import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

public class AnnounceLabel extends FlyingLabel{
	
	/**
	 * Extra text drawn above the base label; it is still null while FlyingLabel.setup runs,
	 * because only this class's setup assigns it.
	 */
	CCBitmapFontAtlas text;
	
	public AnnounceLabel(String string, String font, ccColor3B color, CGPoint position, float scale, float duration) {
		super(string, font, color, position, scale, duration);
	}

	public static AnnounceLabel createAtPosition(String string, String font, ccColor3B color, CGPoint position, float scale) {
		return new AnnounceLabel(string, font, color, position, scale, 2.5f);
	}

	public static AnnounceLabel createAnnounceLabel(String string, String font, ccColor3B color, CGPoint position, float scale) {
		return createAtPosition(string, font, color, position, scale);
	}

	/**
	 * Places the label at the screen centre plus offset.
	 */
	public static AnnounceLabel createWithOffset(String string, String font, ccColor3B color, CGPoint offset, float scale, float duration) {
		CGSize s = CCDirector.sharedDirector().winSize();
		// Example: on a 480×320 window an offset of (0, 40) gives the position (240, 200).
		return new AnnounceLabel(string, font, color, CGPoint.ccpAdd(CGPoint.ccp(s.width / 2, s.height / 2), offset), scale, duration);
	}
	
	public void runAnnounceActions(){
		
		// Additive blending
		ccBlendFunc additiveFunc = new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		
		// Stopping the text's running actions first keeps a repeated call from stacking a second
		// set of move, fade and scale actions.
		text.stopAllActions();
		
		//label
		CCMoveBy move = CCMoveBy.action(duration *.5f, CGPoint.ccp(0, -.1f * this.label.contentSize().height));
		CCPropertyAction fade = CCPropertyAction.action(duration *.5f, "setOpacity", 255.0f, 0.0f);
		CCPropertyAction scale = CCPropertyAction.action(duration *.5f, "setScale", this.text.getScale(), this.text.getScale() * 1.3f);
		text.runAction(move);
		text.runAction(fade);
		text.runAction(scale);		
		// GL_SRC_ALPHA with GL_ONE adds the text's color onto what is already drawn, so it
		// brightens the base label under it instead of covering it.
		text.setBlendFunc(additiveFunc);
	}

	@Override
	protected void setup(String string, String font, ccColor3B color, CGPoint position, float scale, float duration) {
		super.setup(string, font, color, position, scale, duration);
		
		// Assigned here and not in a field initializer, because setup runs from the superclass
		// constructor and a later initializer would reset the field.
		text = CCLabelBMFont.create(string, font);
		text.setColor(color);
		// Z-order 2 draws the text above the base label, which FlyingLabel added at 1.
		addChild(text, 2);
		text.setVertexZ(1001);	
		
		// Goes through the overridden setScale, so the base label and the text get the same scale
		// before the scale action reads it.
		this.setScale(GameState.getInstance().getDeviceScale() * scale);
		
		this.runAnnounceActions();
	}
	
	@Override
	public void setScale(float s) {
		super.setScale(s);
		// The null check covers the call from FlyingLabel.setup, which happens before the text
		// exists.
		if(text !=null)
			text.setScale(s);
	}

}
