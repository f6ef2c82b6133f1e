/*
 * A menu item that shows a stored setting between 0 and 1 as eight horn sprites on a scaled track
 * sprite. setup reads the value from GameState settings under settingKey, builds the track and
 * horns, then lights them. Touches and step changes go through setSliderValue, which refreshes
 * opacities, and those two paths then write the value back as a Double. Padding and the track size
 * must exist before segmentWidth and horn positions are computed.
 */
package com.quarino.battlebow.hudelements;

import com.quarino.battlebow.GameState;

import java.util.ArrayList;

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class SegmentedSlider extends CCMenuItem {
	protected CCSprite track;

	protected float padding;	// padding on the left and right of the track

	protected float sliderValue;	// a value between 0 and 1. 
	protected float segmentWidth;  // width of a segment

	public ArrayList horns = new ArrayList();
	public String settingKey;

	/**
	 * A Double is narrowed; any other value is unboxed as a Float, so other types throw
	 * ClassCastException and null throws NullPointerException.
	 */
	private float toFloat(Object value)
    {
        if (value instanceof Double) {
            return (float) (double) ((Double) value);
        } else return (float) value;
    }

	public static SegmentedSlider create(String settingKey, String spriteName, float scale) {
		return new SegmentedSlider(settingKey, spriteName, scale);
	}
	public SegmentedSlider(String settingKey, String spriteName, float scale) {
		super(null,null);
		setup(settingKey, spriteName, scale);
	}

	private void setup(String settingKey, String spriteName, float scale) {
		padding = 20/GameState.getInstance().getDeviceScale();

		this.settingKey = settingKey;
		sliderValue = toFloat(GameState.getInstance().getSettings().get(settingKey));

		track = CCSprite.sprite(spriteName);
		track.setAnchorPoint(CGPoint.ccp(0,0));
		addChild(track, 1);
		track.setScaleX(scale);
		track.setScaleY(scale);
		setContentSize(track.contentSize());

		// The width between the two paddings is split into 8: a width of 340 with padding 20 gives
		// 37.5 per horn.
		segmentWidth = (contentSize().width - 2.0f * padding)/8;
		createHorns(8);
		updateHorns();
		// Comes after createHorns because it reads the first horn's height.
		setContentSize(CGSize.make(contentSize().width, ((CCSprite)horns.get(0)).contentSize().height));
	}

	public void updateHorns(){
		// Truncation decides the lit count: 0.5 of 8 lights horns 0 to 3, and 0.99 lights seven.
		int litHorns = (int)(sliderValue*horns.size());

		for (int i = 0; i < horns.size(); i++)
		{
			if(litHorns <= i)
				((CCSprite)horns.get(i)).setOpacity(0);
			else
				((CCSprite)horns.get(i)).setOpacity(255);
		}
	}

	public void createHorns(int count){
		horns = new ArrayList(count);
		for(int i = 0; i < count; i++){
			CCSprite horn = CCSprite.sprite("HUD/horn.png");
			horn.setAnchorPoint(CGPoint.ccp(0.5f,0.3f));

			int zValue = 1;
			// Even horns sit behind the track and odd ones in front.
			if(i%2==0)
				zValue = -1;

			track.addChild(horn, zValue);
			horns.add(horn);
			horn.setPosition(CGPoint.ccp(padding + (i+0.5f)*segmentWidth, track.contentSize().height/2));
		}
	}

	public void setValueFromTouch(CGPoint touchLocation)
	{
		CGPoint local = track.convertToNodeSpace(touchLocation);
		track.getBoundingBox().origin = this.convertToWorldSpace(0,0);

		// A touch left of the padding gives a negative fraction that snaps to 0; past 0.98 it
		// snaps to 1.
		setSliderValue((local.x - padding) / (contentSize().width - 2.0f * padding));
		if(sliderValue < .05)
			setSliderValue(0);
		else if(sliderValue > .98f)
			setSliderValue(1);

		GameState.getInstance().getSettings().put(settingKey, (double) sliderValue);
	}

	public void adjustByStep(int segmentCount){
		// One step is one horn: from 0.8, +1 gives 0.925, which snaps to 1.
		float segmentValue = (1.0f/8.0f);
		setSliderValue(sliderValue + (segmentCount*segmentValue));
		if(sliderValue < 0.1f)
			setSliderValue(0);
		else if(sliderValue > 0.9f)
			setSliderValue(1);

		GameState.getInstance().getSettings().put(settingKey, (double) sliderValue);
	}

	public void setSliderValue(float value) {
		sliderValue = value;

		updateHorns();
	}
}
