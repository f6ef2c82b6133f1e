/*
 * Builds a full-screen shop layer with a background stretched to the window, the coin and jewel
 * shelves, and a CoinsShelfLayer of coin packs. The constructor runs the whole build at once. The
 * static currency codes are shared with DailyRewardSubView, which compares each reward's
 * currencyType against them. layoutMode is static, so changing it to 3 for target platform 1
 * affects every instance.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.JewelsShelf;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CoinsSubView extends CCLayer {

	public enum itemTags {
		kItemJewelPackFree,
		kItemJewelPackExchange,
		kItemJewelPackExchangeFive,
		kItemJewelPackOne,
		kItemJewelPackTwo,
		kItemJewelPackThree,

		kItemCoinPackOne,
		kItemCoinPackTwo,
		kItemCoinPackThree,
		kItemCoinPackFour;
	}

	// member variables
	public static int layoutMode = 10;
	/**
	 * Caches the enum values once so an ordinal can be mapped back to its itemTags constant.
	 */
	public static final CoinsSubView.itemTags[] itemTagValues = CoinsSubView.itemTags.values();

	/**
	 * Currency codes stored in CoinsItem.currencyType; sapphireItemType selects jewels when
	 * rewards are paid out.
	 */
	public static int coinItemType = 0;
	public static int sapphireItemType = 1;

	public CoinsSubView() {
		super();

		buildLayout();

	}
	

	// private methods
	private void buildLayout() {
		CCSprite background = CCSprite.sprite("Shop/shop_background.png");
		background.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		background.setPosition(CGPoint.ccp(0.0f, 0.0f));
		CGSize winSize = CCDirector.sharedDirector().winSize();
		// Stretches the texture to fill the window on each axis independently, e.g. a 240-wide
		// texture on a 480-wide window gets scaleX 2.
		background.setScaleX(winSize.width / background.contentSize().width);
		background.setScaleY(winSize.height / background.contentSize().height);
		
		
		// Tags 2 and 11 for the shelves follow the same scheme that
		// DailyRewardSubView.refreshShelves uses to find them.
		this.addChild(background, 0, 4);
		
		//layouting
		this.addChild(CoinsShelf.create(), 2, 2);
		this.addChild(JewelsShelf.create(), 2, 11);		
		if (GameState.getInstance().getTargetPlatform() == 1) {
			layoutMode = 3;
		}
		
		// 1. available coin packs
		CoinsShelfLayer childLayer = CoinsShelfLayer.newInstance();
		this.addChild(childLayer, 1);
	}

	
}
