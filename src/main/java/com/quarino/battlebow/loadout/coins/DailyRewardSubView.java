/*
 * Shows a five-day daily reward track made of a background, the coin and jewel shelves, a title, a
 * row of five reward slots, a countdown label and a Collect button. Construction decides
 * rewardReady from GameState's remaining seconds before the UI is built, because buildRewardUi
 * reads it to disable the button. tickSeconds is scheduled every second; it updates the countdown
 * and closes the subview once the timer runs out on a view opened while waiting. Collecting
 * credits the reward at GameState's next-reward index, refreshes the shelf labels, resets the
 * daily reward and closes the subview. Leaving the layer calls GameState.onStart.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.JewelsShelf;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class DailyRewardSubView extends CCLayer implements MenuConfirmProtocol {

	// member variables
	private static final String TAG = Player.class.getSimpleName();
	/**
	 * Raw list of the five CoinsItem rewards, built by loadRewardItems and indexed by
	 * GameState.getNextDailyReward.
	 */
	ArrayList rewardItems;
	CCLabelBMFont rewardLabel;
	/**
	 * True once the countdown has reached zero; it controls whether Collect is enabled and whether
	 * tickSeconds closes the view.
	 */
	boolean rewardReady;
	


	public DailyRewardSubView() {
		super();
		this.initLayout();

	}

	/** Static Methods */
	public static DailyRewardSubView create() {
		return new DailyRewardSubView();
	}

	/** Private Methods */
	private void initLayout() {
		CCSprite background = CCSprite.sprite("Shop/shop_background.png");
		background.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		background.setPosition(CGPoint.ccp(0.0f, 0.0f));
		CGSize winSize = CCDirector.sharedDirector().winSize();
		background.setScaleX(winSize.width / background.contentSize().width);
		background.setScaleY(winSize.height / background.contentSize().height);

		this.addChild(background, 0, 4);

		// layouting
		this.addChild(CoinsShelf.create(), 2, 2);
		this.addChild(JewelsShelf.create(), 2, 11);

		this.addTitleLabel();
		
		// Must be set before buildRewardUi, which disables the button when this is false.
		this.rewardReady = false;
		if (GameState.getInstance().getDailyRewardRemainingTimeInSeconds() <= 0.0) {
			this.rewardReady = true;
		}
		this.buildRewardUi();
		
		// The selector is given by name, so the public tickSeconds(float) signature must stay as
		// it is for the one-second callback to fire.
		this.schedule("tickSeconds", 1.0f);
		
	}

	/** Public Methods */

	@Override
	public void onConfirm(Map event) {
		GameState.getInstance().mainLoadoutLayer.onEnter();
		// Keys match those put into the map by ConfirmLayer.confirmCallback; the answer is the
		// pressed button's tag, so with the default buttons 0 is Cancel and 1 is OK.
		int answer = (Integer) event.get("kConfirmEventAnswer");
		int itemIndex = (Integer) event.get("kConfirmEventIndex");

		ccMacros.CCLOGWARNING(TAG, "The answer was:" + answer);
		
	}

	public void addTitleLabel() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCLabelBMFont label = CCLabelBMFont.create("DAILY REWARD", "GentiumGunnarShadow30.fnt");
		label.setScale(GameState.getInstance().getDeviceScale() * 0.7f);
		label.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		// The title is anchored top-center, so it hangs just below the main loadout layer's top
		// margin.
		label.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height	- GameState.getInstance().mainLoadoutLayer.topMargin));
		label.setColor(GunnarExtensions.colorWhite);
		this.addChild(label, 3);

	}
	
	public void buttonCollectPressed(Object sender) {
		//add reward
		CoinsItem item = (CoinsItem) rewardItems.get(GameState.getInstance().getNextDailyReward());
		if (item.currencyType == CoinsSubView.sapphireItemType) {
			GameState.getInstance().addJewels(item.amount);
		} else {
			GameState.getInstance().addCoins(item.amount);
		}
		// Shelves are refreshed after the credit so their labels show the new balance.
		this.refreshShelves();
		
		// delete this reward
		GameState.getInstance().resetDailyReward();
		// Clearing the flag matches the reset GameState state, so a later tick that sees time
		// running again does not treat the reward as ready.
		this.rewardReady = false;
		closeSubview();
	}
	
	public void loadRewardItems() {
		// The list has capacity 20, but the loop adds exactly five items.
		this.rewardItems = new ArrayList(20);
		for (int i = 0; i < 5; i++) {
			CoinsItem item = CoinsItem.create();
			item.index = i;
			item.spriteSheet = "Shop/CoinPacks";
			item.forSale = false;
			item.currencyType = CoinsSubView.coinItemType;
			item.caption = "Gold";
			
			// Days 1, 2 and 4 give gold of 100 times the day, so 100, 200 and 400. Days 3 and 5
			// give sapphires equal to the day number, so 3 and 5.
			switch(i) {
				case 0:
				case 1: 
				case 3:
					item.imageName = "coin_pack_small.png";
		    		item.currencyName = "Gold";
		    		item.price = 0;
		    		item.currencyType = CoinsSubView.coinItemType;
					item.amount = (i+1) * 100;
					// Produces a two-line caption, e.g. "Day 2\n200 G" for i = 1.
					item.caption = NSString.formatString("Day %d\n%d G", (i+1), item.amount);
					break;
				case 2:
				case 4:
					item.imageName = "sapphire_pack_small.png";
		    		item.currencyName = "Sapphires";
		    		item.price = 0;
		    		item.currencyType = CoinsSubView.sapphireItemType;
					item.amount = i+1;
					item.caption = NSString.formatString("Day %d\n%d Sapph.", (i+1), item.amount);
					break;
			}
			
			this.rewardItems.add(item);
		}
	}

	public void closeSubview() {
		// Hands control back to the main loadout layer by passing the daily reward subview's
		// ordinal to showSubview.
		GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagSubviewDailyReward.ordinal());
	}
		
	public void buildRewardUi() {
		// The items must exist before the slot loop below iterates over them.
		this.loadRewardItems();
		
		GameState gameState = GameState.getInstance();
		
		CGSize winSize = CCDirector.sharedDirector().winSize();

		// Only the x offsets are scaled by device scale; offset.x is the side margin and
		// offsetItems.x is the gap between slots.
		CGPoint offset = CGPoint.ccp(28, 4);
		offset.x *= GameState.getInstance().getDeviceScale();
		CGPoint offsetItems = CGPoint.ccp(7, 7);
		offsetItems.x *= gameState.getDeviceScale();
		
		// status label
		this.rewardLabel = CCLabelBMFont.create("Reward Ready", "GentiumGunnar30.fnt");
		rewardLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		rewardLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		// Placed at 75% of the height left below the top margin, horizontally centered.
		rewardLabel.setPosition(CGPoint.ccp(winSize.width / 2, 0.75f * (winSize.height - GameState.getInstance().mainLoadoutLayer.topMargin)));
		this.addChild(rewardLabel, 4);
		
		//first item position
		CGPoint itemPos = CGPoint.ccp((winSize.width - offset.x*2) / 5.0f, winSize.height / 2 - GameState.getInstance().mainLoadoutLayer.topMargin);
		
		int counter = 0;
		for(CoinsItem currentItem : (ArrayList<CoinsItem>) rewardItems) {
			String spriteSheetName = NSString.formatString("%s.png", currentItem.spriteSheet);
			// All items share the sheet "Shop/CoinPacks", so its frames are cached once, before
			// the first icon is looked up by frame name.
			if (counter == 0) {
				String spriteSheetPlistName = NSString.formatString("%s.plist", currentItem.spriteSheet);
				CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(spriteSheetPlistName);
			}
			
			
			CCSprite container = CCSprite.sprite("Shop/ShelfItemSpace.png");
			container.setScale(gameState.getDeviceScale() * 0.5f);
			// The container is centered one scaled container height above the row's baseline.
			container.setPosition(CGPoint.ccp(itemPos.x, itemPos.y + container.contentSize().height * container.scaleY()));
			container.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			this.addChild(container, 4);
			
			// Each slot gets its own sheet node inside the container, and the icon is drawn
			// through it.
			CCSpriteSheet spriteSheet = CCSpriteSheet.spriteSheet(spriteSheetName);
			container.addChild(spriteSheet, 0);

			// add item to shelf (in the middle)
			CCSprite iconSprite = CCSprite.sprite(NSString.formatString("%s", currentItem.imageName), true);
			iconSprite.setPosition(CGPoint.ccp(container.contentSize().width / 2.0f, container.contentSize().height / 2.0f));
			iconSprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			iconSprite.setScale(0.5f);
			spriteSheet.addChild(iconSprite, 0);
			
			// Every slot except the next reward is dimmed, so the slot that can be collected
			// stands out.
			if (gameState.getNextDailyReward() != counter) {
				iconSprite.setColor(GunnarExtensions.colorDarkGray);
			}
			
			CCLabelBMFont priceLabel = CCLabelBMFont.create(currentItem.caption, "GentiumGunnar20.fnt");
		    priceLabel.setScale(0.5f * gameState.getDeviceScale());
		    // The caption hangs from half a scaled container height above the baseline, below the
		    // slot's center.
		    priceLabel.setPosition(CGPoint.ccp(itemPos.x, itemPos.y + (container.contentSize().height * 0.5f) * container.scaleY()));
		    priceLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		    priceLabel.setColor(GunnarExtensions.colorWhite);
		    this.addChild(priceLabel, 4);
			
			// Advances by the scaled container width plus the gap, e.g. a 100-wide container at
			// scale 0.5 with gap 7 moves x by 57.
			itemPos = CGPoint.ccp(itemPos.x + offsetItems.x + container.contentSize().width * container.scaleX(), itemPos.y);
			counter++;
		}
		
		// select button
		MenuItemWithLabel collectButton = MenuItemWithLabel.createWithImage(
	    		CCLabelBMFont.create(NSString.formatString("Collect"), "GentiumGunnar19.fnt"), "Shop/short_button.png", this, "buttonCollectPressed");
		// The tag records the next-reward index, but buttonCollectPressed reads the index from
		// GameState again rather than from the tag.
		collectButton.setTag(gameState.getNextDailyReward());
		collectButton.setScaleX(1.0f * GameState.getInstance().getDeviceScale());
		collectButton.setScaleY(1.0f * GameState.getInstance().getDeviceScale());
		collectButton.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
		collectButton.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		collectButton.setPosition(CGPoint.ccp(winSize.width*0.5f, winSize.height*0.25f));
		collectButton.label.setColor(GunnarExtensions.colorWhite);
	    
	    CCMenu menu = CCMenu.menu(collectButton);
	    // The menu sits at the origin, so the button position is in this layer's coordinates.
	    menu.setPosition(CGPoint.ccp(0.0f, 0.0f));
		this.addChild(menu, 10);
		
		if(this.rewardReady == false) {
			// A disabled button is also drawn at opacity 70 of 255, so it looks inactive.
			collectButton.setIsEnabled(false);
			collectButton.setOpacity(70);
		}
	    
	    // update the daily reward countdown right away
	    this.tickSeconds(0.0f);
	    
	}
	
	public void refreshShelves() {
		// coin and jewel shelf
		CoinsShelf coinsShelfNode = (CoinsShelf) this.getChildByTag(2);
		if (coinsShelfNode != null) {
			coinsShelfNode.updateCoinsLabel(true);
		}
		
		JewelsShelf jewelsShelfNode = (JewelsShelf) this.getChildByTag(11);
		if (jewelsShelfNode != null) {
			jewelsShelfNode.updateJewelCount(true);
		}
	}
	

	@Override
	public void onEnter() {
		super.onEnter();
		
	}

	@Override
	public void onExit() {
		super.onExit();

		GameState.getInstance().onStart();
	}
	
	public void tickSeconds(float dt) {
		String remainingTimeString = GameState.getInstance().getDailyRewardRemainingTime();
		double remainingTimeInSeconds = GameState.getInstance().getDailyRewardRemainingTimeInSeconds();
		
		// At zero, a view opened while the countdown was still running closes itself; a view that
		// was ready from the start keeps its initial "Reward Ready" label. While time remains, the
		// label shows GameState's formatted remaining time.
		if (remainingTimeInSeconds <= 0.0) {
			if(this.rewardReady ==  false) {
				closeSubview();
			}
			this.rewardReady = true;
		} else if (remainingTimeInSeconds > 0.0) {
			rewardLabel.setString(NSString.formatString("Next Reward in: %s", remainingTimeString));
		} else {
			rewardLabel.setString("Reward Ready!");
		}
	}
	

}
