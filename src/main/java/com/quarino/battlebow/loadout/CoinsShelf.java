/*
 * Shows the player's coin total in the top-right corner of the window: a coin sprite, the total as
 * a bitmap-font label to its left, and a plate behind both. layout builds these nodes once, and
 * updateCoinsLabel finds the label again by its tag. While on stage the node listens to GameState
 * and redraws the label whenever a property named coins changes.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

public class CoinsShelf extends CCNode implements PropertyChangeListener {

	public CoinsShelf() {
		initialize();
	}

	public static CoinsShelf create()
	{		
		return new CoinsShelf();
	}

	private void initialize()
	{
		layout();
	}

	public void updateCoinsLabel(boolean animated)
	{
		// Tag 3 must match the tag the label gets in layout, or the lookup and the cast fail.
		CCLabelBMFont lbl = (CCLabelBMFont)getChildByTag(3);
		// The %.0f format prints the total with no decimal places.
		lbl.setString(CCFormatter.format("%.0f",
				GameState.getInstance().getCoins()));
	}

	public void layout() 
	{
		// Obtain the size of the screen
		CGSize s = CCDirector.sharedDirector().winSize();
		
		// Paddings are given in base units and multiplied by the device scale below; their y parts
		// are 0 and stay 0.
		CGPoint	paddingValue = CGPoint.make(5,0);
		
		CGPoint	paddingUnit = CGPoint.make(6,0);
		
		paddingValue.x *= GameState.getInstance().getScaleForDevice();
		paddingUnit.x *= GameState.getInstance().getScaleForDevice();
		
		paddingValue.y *= GameState.getInstance().getScaleForDevice();
		paddingUnit.y *= GameState.getInstance().getScaleForDevice();
		
		// The placeholder text is overwritten with the real total a few lines below.
		CCLabelBMFont coinTotalLabel = CCLabelBMFont.create("00"	, "GentiumGunnar20.fnt");
		CCSprite sprCoin = CCSprite.sprite("Shop/coin.png");

		// The label and coin (tags 3 and 5) sit at z-order 6, above the plate, which is added at
		// z-order 5 with tag 2.
		addChild(coinTotalLabel, 6, 3);
		addChild(sprCoin, 6, 5);
		
		//Place the sprite at the upper right corner of the Screen
		sprCoin.setPosition(CGPoint.ccp(s.width - paddingValue.x, s.height - GameState.getInstance().screenLayout.topInset));
					
		sprCoin.setAnchorPoint(CGPoint.ccp(1, 1));
		
		sprCoin.setScale(GameState.getInstance().getScaleForDevice() * 0.5f );

		// The label's top-right corner sits left of the coin by the padding plus the coin's scaled
		// width, so a longer total grows to the left. It reads the coin's scale, so it must come
		// after the coin's setScale.
		coinTotalLabel.setPosition(CGPoint.ccp(sprCoin.getPosition().x - paddingUnit.x - sprCoin.getContentSize().width * sprCoin.getScaleX(),
				sprCoin.getPosition().y -paddingUnit.y));

		coinTotalLabel.setAnchorPoint(CGPoint.ccp(1, 1));
		
		coinTotalLabel.setScale(0.6f * GameState.getInstance().getScaleForDevice());

		coinTotalLabel.setString(CCFormatter.format("%.0f",
				GameState.getInstance().getCoins()));
		
		CCSprite backgroundShelfLower = CCSprite.sprite("Shop/side_plate.png");		
		backgroundShelfLower.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
		
		// The plate shares the coin's position, anchor (1, 1) and scale, so its top-right corner
		// lines up with the coin's.
		backgroundShelfLower.setPosition(sprCoin.getPosition());
		backgroundShelfLower.setAnchorPoint(CGPoint.ccp(1, 1));
		
		this.addChild(backgroundShelfLower,5,2);

		updateCoinsLabel(false);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Listen for property changes such as coins, while on stage
		GameState.getInstance().addPropertyChangeListener(this);
	}

	@Override
	public void onExit() {
		super.onExit();
		// Remove observers
		GameState.getInstance().removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The name is compared without regard to case; any other property change is ignored.
		if (event.getPropertyName().equalsIgnoreCase("coins"))
		{
			updateCoinsLabel(false);
		}
	}


}
