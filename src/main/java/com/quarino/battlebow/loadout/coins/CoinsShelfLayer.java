/*
 * Builds and runs the shop shelf for gold and sapphire packs, where each entry is either an in-app
 * product or an exchange that spends sapphires for gold. populateItems fills the item list, and
 * buildItemShelves draws one shelf per item. While drawing, it appends to the inherited labels,
 * priceLabels, menuItems, buyLabels and currencyIcons lists in item order, so position i in every
 * list belongs to item i. Later refreshes (refreshPurchasedItems, then refreshItemViews) rely on
 * that shared indexing to restyle buttons after products load, jewels change or a confirm dialog
 * closes. onEnter and onExit register and unregister the property-change listener and start
 * product loading.
 */
package com.quarino.battlebow.loadout.coins;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.GenericShelfLayer;
import com.quarino.battlebow.loadout.JewelsShelf;
import com.quarino.battlebow.loadout.LoadoutLayer.menuButtonTags;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CoinsShelfLayer extends GenericShelfLayer implements MenuConfirmProtocol
{	
	private static final String TAG = CCNode.class.getSimpleName();	
	/**
	 * Raw list of CoinsItem built by populateItems; each item's tag equals its index, which is how
	 * button tags are turned back into items.
	 */
	ArrayList items;
	
	/// return a map with two values: "rewardForIdentifierAmount (int) and "rewardForIdentifierType" (int)		
	public static Map getRewardForIdentifier(String inProductIdentifier)
	{
		int amount = 0;
		int coinType = CoinsSubView.coinItemType;
		
		if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.CoinPackOne"))
		{
			amount = 1000;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.CoinPackTwo"))
		{
			amount = 2200;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.CoinPackThree"))
		{
			amount = 4000;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.CoinPackFour"))
		{
			amount = 9330;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.JewelPackOne"))
		{
			amount = 10;
			coinType = CoinsSubView.sapphireItemType;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.JewelPackTwo"))
		{
			amount = 40;
			coinType = CoinsSubView.sapphireItemType;
		}
		else if (inProductIdentifier.equalsIgnoreCase("com.example.battlebow.JewelPackThree"))
		{
			amount = 170;
			coinType = CoinsSubView.sapphireItemType;
		}
		
		Map toReturn = new HashMap();
		toReturn.put("rewardForIdentifierAmount", Integer.valueOf(amount));
		toReturn.put("rewardForIdentifierType", Integer.valueOf(coinType));
		
		return toReturn;
	}
	
	public static CoinsShelfLayer newInstance ()
	{
		return new CoinsShelfLayer();
	}

	String describeItem(CoinsItem inItem)
	{
		// Builds "amount currency" from the item, e.g. 4000 with coinItemType gives "4000 Gold";
		// every other currency type is shown as "Sapphires".
		String toReturn = NSString.formatString("%s %s","" + Integer.valueOf(inItem.amount).toString(), inItem.currencyType == CoinsSubView.coinItemType ? "Gold" : "Sapphires");
		// Tags are compared with itemTags ordinals, so an item tagged like kItemCoinPackThree
		// would read "4000 Gold\n(Most Popular)".
		if (inItem.tag == CoinsSubView.itemTags.kItemCoinPackThree.ordinal() || inItem.tag == CoinsSubView.itemTags.kItemJewelPackTwo.ordinal())
			toReturn = NSString.formatString("%s\n(Most Popular)",toReturn);
		else if (inItem.tag == CoinsSubView.itemTags.kItemJewelPackThree.ordinal())
			toReturn = NSString.formatString("%s\n(Best Deal)", toReturn);
		return toReturn;
	}

	@Override
	public void purchaseItem(int inButtonTag)
	{
		ccMacros.CCLOGWARNING(TAG, "Pressed buy item: " + inButtonTag);
		
		// The button tag was set to item.tag, which populateItems makes equal to the item's index,
		// so it works directly as a list index.
		CoinsItem item = (CoinsItem) items.get(inButtonTag);
					
		// log analytics event
		Map articleParams = new HashMap();
		articleParams.put("Item", NSString.formatString("%s",item.title));
		FlurryWrapper.logEventWithParams("CoinsSubView - shelfButtonPressed", articleParams);
		
		// In-app items go to the purchase manager only once refreshPurchasedItems has marked them
		// available; sapphire items go through the jewel balance check below.
		if (item.isInAppPurchase)
		{
			if (item.isAvailable)
				InAppPurchaseManager.getInstance().requestPurchase(item.productId);
			
		} else {
			// Returns before refreshItemViews when the player cannot afford the cost, so nothing
			// is redrawn for a rejected tap.
			if (item.jewelCost > GameState.getInstance().getJewels())
			{
				return;
			}
			else
			{
				if (inButtonTag == CoinsSubView.itemTags.kItemJewelPackExchange.ordinal() || inButtonTag == CoinsSubView.itemTags.kItemJewelPackExchangeFive.ordinal())
				{
					// exchange 
	            	ArrayList buttons = new ArrayList(); 
	            	buttons.add("NO"); 
	            	buttons.add("YES");
	                // The loadout layer is exited while the dialog is shown and re-entered at the
	                // start of onConfirm, so the two calls must stay paired.
	                GameState.getInstance().mainLoadoutLayer.onExit();
	                ConfirmLayer confirmLayer = ConfirmLayer.create(NSString.formatString("Really buy %d Gold\nfor %.0f Sapphires?",item.amount,item.jewelCost),GameState.getInstance().mainLoadoutLayer,2,this);
	                confirmLayer.addButtons(buttons);
	                // Stores the button tag on the dialog so onConfirm can find the item again
	                // through kConfirmEventTag.
	                confirmLayer.tagValue = inButtonTag;
	                GameState.getInstance().getMainMenuLayer().addChild(confirmLayer,3005);

				}
				else if (inButtonTag == CoinsSubView.itemTags.kItemJewelPackFree.ordinal())
				{
				}
			}
		}

		refreshItemViews();
	}

	/**
	 * Adds an alert overlay only when the daily reward is ready, which is when the remaining time
	 * is zero or negative.
	 */
	public void decorateDailyRewardLabel(MenuItemWithLabel inItem)
	{
		if (GameState.getInstance().getDailyRewardRemainingTimeInSeconds() <= 0)
		{
			inItem.setOverlay("Shop/bang_icon.png");
			inItem.overlay.setAnchorPoint(CGPoint.ccp(0.3f, 1.0f));

            // The overlay is a child of the scaled button, so its scale is divided by the button's
            // scale to cancel it; with a button scaleX of 0.9 an overlay at 1.0 becomes about 1.11
            // and still draws at 1.0.
            inItem.overlay.setScaleX(inItem.overlay.scaleX() / inItem.scaleX());
            inItem.overlay.setScaleY(inItem.overlay.scaleY() / inItem.scaleY());
        }
	}

	@Override
	public void onConfirm(Map inInfo)
	{
		// Undoes the onExit done when the dialog opened in purchaseItem or onEnter.
		GameState.getInstance().mainLoadoutLayer.onEnter();

		int keyConfirmEventAnswer = ((Integer)inInfo.get("kConfirmEventAnswer")).intValue();
		int keyConfirmEventIndex = ((Integer)inInfo.get("kConfirmEventIndex")).intValue();

		ccMacros.CCLOGWARNING(TAG, "The answer was: " + keyConfirmEventAnswer);

		switch (keyConfirmEventIndex)
		{

		// Index -1 from the tutorial InfoLayer, as well as 0 and 1, does nothing here except fall
		// through to the refresh at the end.
		case 0:
			break;
		case 1:
			break;
		case 2:
			if (keyConfirmEventAnswer == 1)
			{
				int buttonTag = ((Integer)inInfo.get("kConfirmEventTag"));
				CoinsItem item = (CoinsItem) items.get(buttonTag);

				// The balance is checked again because it may have changed while the dialog was
				// open; for example the 500 Gold exchange needs at least 5 jewels.
				if (GameState.getInstance().getJewels() >= item.jewelCost)
				{
					GameState.getInstance().startCurrencyPurchase((int)item.jewelCost, 0, Integer.valueOf(item.amount));
				}
			}
			break;
		}

		// Runs for every confirm index and answer, so labels and button colors always match the
		// current balance after a dialog closes.
		refreshPurchasedItems();
		refreshItemViews();
	}

	@Override
	public void resetLayout()
	{

	}

	public void buttonDailyRewardPressed(Object sender)
	{
		GameState.getInstance().mainLoadoutLayer.showSubview(menuButtonTags.kTagSubviewDailyReward.ordinal());
	}

	@Override
	public void buildItemShelves()
	{

		// Items must exist before the loop, since every shelf and label below is made from them in
		// list order.
		this.populateItems();
		CGSize winSize = CCDirector.sharedDirector().winSize();
		GameState gameState = GameState.getInstance();

		CGPoint originalShelfPosition = CGPoint.ccp(28, 4.0f);
		originalShelfPosition.x = (originalShelfPosition.x * GameState.getInstance().getDeviceScale());

		CGPoint totalItemSpaceOffset = CGPoint.ccp(10.0f, 10.0f);

		// Starts at twice the window height; the real height is set after the loop from the last
		// shelf position.
		bounds = CGRect.make(0,0, winSize.width, winSize.height * 2.0f);

		CCSprite shelf;

		float dailyRewardButtonHeight = gameState.mainLoadoutLayer.headerHeight;

		int yStart = 50; //offset from top where the shelf starts
		// Running distance from the top of the window to the next shelf's top edge; for example, a
		// header height of 40 at device scale 1 puts the first shelf 90 points below the top.
		int calculatedYPos = (int) (dailyRewardButtonHeight + (yStart * gameState.getDeviceScale()));

		int shelfHeight = 0;
		CCLabelBMFont tempLabel;
		String formattedString;

		int shelfIndex = 0;

		for (CoinsItem item : (ArrayList<CoinsItem>)items)
		{
			formattedString = NSString.formatString("%s.png",item.spriteSheetName);
			// Sprite frames are loaded once, from the first item's sheet name; populateItems gives
			// every item the same sheet.
			if (shelfIndex == 0)
			{
				String plistName = NSString.formatString("%s.plist", item.spriteSheetName);
				CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(plistName);
			}
			tempLabel = CCLabelBMFont.create(item.title,"GentiumGunnar30.fnt");
			tempLabel.setScale(0.5f);

			shelf = CCSprite.sprite("Shop/ShelfBackground.png");
			shelf.setScale(1.0f * GameState.getInstance().getDeviceScale());

			// Anchored at its top-left corner, so each shelf hangs down from the current
			// calculatedYPos.
			shelf.setPosition(CGPoint.ccp(originalShelfPosition.x, winSize.height - calculatedYPos));
			shelf.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));

			addChild(shelf,4);

			// Each step is the 4-point gap plus the scaled shelf height; with a 100-point shelf
			// the next top moves from 90 to 194 below the window top.
			shelfHeight = (int)(originalShelfPosition.y + (shelf.getContentSize().height * shelf.scaleY()));
			calculatedYPos += shelfHeight;

			// item pic background
			CCSprite itemBgSprite = CCSprite.sprite("Shop/ShelfItemSpace.png");

			itemBgSprite.setScale(0.73f);

			itemBgSprite.setPosition(CGPoint.ccp(totalItemSpaceOffset.x, shelf.contentSize().height/2.0f));
			itemBgSprite.setAnchorPoint(CGPoint.ccp(0.0f,0.5f));
			// The slot background is fully transparent, so it only serves as a frame for
			// positioning the item picture.
			itemBgSprite.setOpacity(0);	

			shelf.addChild(itemBgSprite,0);

			// item pic
			CCSpriteSheet gunSpriteSheet = CCSpriteSheet.spriteSheet(formattedString);

			itemBgSprite.addChild(gunSpriteSheet,0);

			CCSprite itemPic = CCSprite.sprite(NSString.formatString("%s",item.imageName), true);

			itemPic.setPosition(CGPoint.ccp(itemBgSprite.contentSize().width/2.0f,itemBgSprite.contentSize().height/2.0f));
			itemPic.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			itemPic.setScale(0.8f);

			gunSpriteSheet.addChild(itemPic,0);

			// The title sits right of the picture slot and one offset below the shelf's top edge,
			// with its height taken into account.
			tempLabel.setPosition(CGPoint.ccp(itemBgSprite.contentSize().width + totalItemSpaceOffset.x * 0.5f,shelf.contentSize().height - totalItemSpaceOffset.y * 1.0f  - tempLabel.contentSize().height * tempLabel.scaleY()));
			tempLabel.setAnchorPoint(CGPoint.ccp(0.0f,0.0f));
			tempLabel.setColor(GunnarExtensions.colorBlack);

			// This append and those into currencyIcons, priceLabels, menuItems and buyLabels must
			// keep item order, because refreshItemViews reads them by index.
			labels.add(tempLabel);
			shelf.addChild(tempLabel,0);

			// add the jewel icon

			CCSprite jewelIcon = CCSprite.sprite(NSString.formatString("Shop/sapphire.png"));


			jewelIcon.setPosition(CGPoint.ccp(shelf.contentSize().width - totalItemSpaceOffset.x,shelf.contentSize().height - totalItemSpaceOffset.y));
			jewelIcon.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
			jewelIcon.setVisible(false);
			currencyIcons.add(jewelIcon);
			shelf.addChild(jewelIcon,0);
			jewelIcon.setScale(0.5f);

			if (item.isInAppPurchase == false) // only items paid in sapphires
			{
				jewelIcon.setVisible(true);
			}
			// for jewel pack free
			if (shelfIndex == CoinsSubView.itemTags.kItemJewelPackFree.ordinal())
			{
				jewelIcon.setVisible(false);
			}

			// add a Label to display the price of jewels

			CCLabelBMFont costDisplay = CCLabelBMFont.create(NSString.formatString("%.0f", item.jewelCost),"GentiumGunnar19.fnt");

			if (item.isInAppPurchase == false)
				costDisplay.setPosition(CGPoint.ccp(shelf.contentSize().width - 6 - jewelIcon.contentSize().width * jewelIcon.scaleX() - totalItemSpaceOffset.x, jewelIcon.getPosition().y));
			else
				costDisplay.setPosition(CGPoint.ccp(shelf.contentSize().width - 6 - totalItemSpaceOffset.x, jewelIcon.getPosition().y));

			costDisplay.setAnchorPoint(CGPoint.ccp(1.0f,1.0f));
			// Compensates for device scale, e.g. 0.75 at device scale 2.
			costDisplay.setScale(1.5f / GameState.getInstance().getDeviceScale());
			costDisplay.setColor(GunnarExtensions.colorBlack);	

			// hide the price for free sapphires

			if (shelfIndex == CoinsSubView.itemTags.kItemJewelPackFree.ordinal())
			{
				costDisplay.setVisible(false);
			}

			priceLabels.add(costDisplay);
			shelf.addChild(costDisplay,0);

			// display buy button
			CCMenuItemSprite buy = CCMenuItemSprite.item(CCSprite.sprite("Shop/short_button.png"));
			buy.setScale(0.5f);
			buy.setPosition(CGPoint.ccp(shelf.contentSize().width - totalItemSpaceOffset.x,totalItemSpaceOffset.y + (buy.contentSize().height * buy.scaleY() / 2.0f)));
			buy.setAnchorPoint(CGPoint.ccp(1.0f, 0.5f));

			// In-app buttons start greyed out; refreshItemViews restores them once
			// refreshPurchasedItems marks the product available.
			if (item.isInAppPurchase)
			{
				buy.setColor(GunnarExtensions.colorGray);
				buy.setOpacity(90);
			}

			// The tag equals the item index, and purchaseItem uses it to look the item up.
			buy.setTag(item.tag);
			menuItems.add(buy);
			shelf.addChild(buy,0);

			// display buy label
			tempLabel = CCLabelBMFont.create(NSString.formatString("Buy"), "GentiumGunnar20.fnt");
			tempLabel.setScale(1.0f);
			tempLabel.setPosition(CGPoint.ccp(buy.contentSize().width / 2.0f, buy.contentSize().height / 2.0f));
			tempLabel.setAnchorPoint(CGPoint.ccp(0.5f,0.5f));
			tempLabel.setColor(GunnarExtensions.colorBlack);

			if (shelfIndex == CoinsSubView.itemTags.kItemJewelPackFree.ordinal())
				tempLabel.setString("Get");
			else if (shelfIndex == CoinsSubView.itemTags.kItemCoinPackThree.ordinal() || shelfIndex == CoinsSubView.itemTags.kItemJewelPackTwo.ordinal())
			{
				shelf.setColor(GunnarExtensions.colorCream);
			}
			else if (shelfIndex == CoinsSubView.itemTags.kItemCoinPackThree.ordinal())
			{
				shelf.setColor(GunnarExtensions.colorLightGreen);
			}
			buyLabels.add(tempLabel);
			buy.addChild(tempLabel,1);


			shelfIndex++;
		}
		// Total scroll height is the last shelf height plus the distance from the top to where a
		// further shelf would begin.
		bounds.size.height = shelfHeight + calculatedYPos;

		// now add daily reward button
		addDailyRewardButton();

		// Applies whatever product list is already loaded, which either enables the in-app items
		// or marks the connection as failed.
		productsLoaded(0);
	}

	public void populateItems()
	{
		// Replaces any earlier list; the number of entries comes from CoinsSubView.layoutMode, not
		// from the initial capacity.
		items = new ArrayList(20);
		CoinsItem temp;

		for (int i = 0; i < CoinsSubView.layoutMode; i++)
		{
			temp = CoinsItem.create();
			temp.tag = i;
			temp.spriteSheetName = "Shop/CoinPacks";
			// Defaults that apply to every entry; the cases below override them for
			// sapphire-priced entries and set the product data.
			temp.isInAppPurchase = true;
			temp.isAvailable = true;
			temp.currencyType = CoinsSubView.coinItemType; // default coin type;
			temp.priceText = "(Loading)"; // set price temporarily.

			// The enum at position i chooses the contents, while the tag stays the index i.
			switch (CoinsSubView.itemTagValues[i])
			{
			case kItemJewelPackFree:
				temp.imageName = "sapphire_pack_small.png";
				temp.title = "FREE Sapphires";
				temp.productId = "com.example.battlebow.JewelPackOne";
				temp.iconIndex = 0;
				temp.currencyType = CoinsSubView.sapphireItemType;
				// Has a product id but is not marked as in-app, so the reward lookup and
				// description below are skipped for it.
				temp.jewelCost = 0.0f;
				temp.isInAppPurchase = false;
				break;
			case kItemJewelPackExchange:
				temp.imageName = "coin_pack_small.png";
				temp.title = "100 Gold";
				temp.priceText = "1";
				temp.iconIndex = 6;
				temp.currencyType = CoinsSubView.coinItemType;
				temp.amount = 100;
				temp.jewelCost = 1.0f;
				temp.isInAppPurchase = false;
				break;
			case kItemJewelPackExchangeFive:
				temp.imageName = "coin_pack_small.png";
				temp.title = "500 Gold";
				temp.priceText = "5";
				temp.iconIndex = 6;
				temp.currencyType = CoinsSubView.coinItemType;
				temp.amount = 500;
				temp.jewelCost = 5.0f;
				temp.isInAppPurchase = false;
				break;
			case kItemJewelPackOne:
				temp.imageName = "sapphire_pack_small.png";
				temp.title = "Bag of Sapphires";
				temp.productId = "com.example.battlebow.JewelPackOne";
				temp.iconIndex = 0;
				temp.currencyType = CoinsSubView.sapphireItemType;
				temp.priceText = "1.99";
				break;
			case kItemJewelPackTwo:
				temp.imageName = "sapphire_pack_big.png";
				temp.title = "Big Bag of Sapphires";
				temp.productId = "com.example.battlebow.JewelPackTwo";
				temp.iconIndex = 1;
				temp.currencyType = CoinsSubView.sapphireItemType;
				temp.priceText = "5.99";
				break;
			case kItemJewelPackThree:
				temp.imageName = "sapphire_pack_big.png";
				temp.title = "Chest of Sapphires";
				temp.productId = "com.example.battlebow.JewelPackThree";
				temp.iconIndex = 1;
				temp.currencyType = CoinsSubView.sapphireItemType;
				temp.priceText = "23.99";
				break;
			case kItemCoinPackOne:
				temp.imageName = "coin_pack_small.png";
				temp.title = "Small Bag of Gold";
				temp.productId = "com.example.battlebow.CoinPackOne";
				temp.iconIndex = 2;
				temp.priceText = "0.99";
				break;
			case kItemCoinPackTwo:
				temp.imageName = "coin_pack_medium.png";
				temp.title = "Medium Bag of Gold";
				temp.productId = "com.example.battlebow.CoinPackTwo";
				temp.iconIndex = 3;
				temp.priceText = "1.99";
				break;
			case kItemCoinPackThree:
				temp.imageName = "coin_pack_big.png";
				temp.title = "Large Sack of Gold";
				temp.productId = "com.example.battlebow.CoinPackThree";
				temp.iconIndex = 4;
				temp.priceText = "2.99";
				break;
			case kItemCoinPackFour:
				temp.imageName = "coin_pack_super.png";
				temp.title = "Huge Sack of Gold";
				temp.productId = "com.example.battlebow.CoinPackFour";
				temp.iconIndex = 5;
				temp.priceText = "6.99";
				break;
			default:
				break;
			}

			// In-app amounts come from the shared identifier table, e.g. the CoinPackTwo product
			// gives 2200 and the title "2200 Gold".
			if (temp.isInAppPurchase)
			{
				temp.amount = (Integer) getRewardForIdentifier(temp.productId).get("rewardForIdentifierAmount");
				temp.title = describeItem(temp);
			}
			items.add(temp);
		}
	}

	public void addDailyRewardButton()
	{

		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint originalShelfPosition = CGPoint.ccp(28, 4.0f);
		originalShelfPosition.x *= GameState.getInstance().getDeviceScale();

		CCLabelBMFont label = CCLabelBMFont.create(NSString.formatString("Daily Rewards"), "GentiumGunnar19.fnt");	

		MenuItemWithLabel dailyReward =MenuItemWithLabel.createWithImage(label,"Shop/small_button.png", this, "buttonDailyRewardPressed");

		// Horizontal and vertical scales differ, so the daily reward button is stretched wider
		// than it is tall.
		dailyReward.setScaleX(0.90000004f * GameState.getInstance().getDeviceScale());
		dailyReward.setScaleY(0.6f * GameState.getInstance().getDeviceScale());

		dailyReward.label.setScaleX(dailyReward.label.getScaleX() * 0.8f * GameState.getInstance().getiPadScaleFactor());
		dailyReward.label.setScaleY(dailyReward.label.getScaleY() * 0.8f * GameState.getInstance().getiPadScaleFactor());

		dailyReward.label.setAnchorPoint(CGPoint.ccp(0.5f,0.3f));

		// Placed just under the header, at the same left inset as the shelves.
		dailyReward.setPosition(CGPoint.ccp(originalShelfPosition.x,winSize.height - GameState.getInstance().mainLoadoutLayer.headerHeight));
		dailyReward.setAnchorPoint(CGPoint.ccp(0.0f,1.0f));		
		dailyReward.label.setColor(GunnarExtensions.colorWhite);

		// now add get sapphire button next to daily reward.

		// add tapjoy get sapphires button
		CCMenuItemSprite tapjoyGetSapphires = CCMenuItemSprite.item(CCSprite.sprite("Social/tapjoy_get_sapphire.png"), CCSprite.sprite("Social/tapjoy_get_sapphire.png"), this, "toggleGetTapjoySapphireButton");
		tapjoyGetSapphires.setScale(0.65f * GameState.getInstance().getDeviceScale());
		// Sits to the right of the daily reward button, with a gap of 0.2 of its scaled width.
		tapjoyGetSapphires.setPosition(CGPoint.ccp(dailyReward.getPosition().x + 1.2f * dailyReward.contentSize().width * dailyReward.scaleX(),winSize.height - GameState.getInstance().mainLoadoutLayer.headerHeight));
		tapjoyGetSapphires.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));

		CCMenu menu = CCMenu.menu(dailyReward, tapjoyGetSapphires);
		// The menu sits at the origin, so its items' positions act as layer coordinates.
		menu.setPosition(CGPoint.ccp(0.0f,0.0f));

		addChild(menu,10);

		// Needs the button's final scale, because the overlay scale is divided by it.
		decorateDailyRewardLabel(dailyReward);
	}

	public void refreshItemViews()
	{
		// Does nothing before populateItems has run.
		if (items!=null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				CoinsItem item = (CoinsItem) items.get(i);
				CCLabelBMFont tempLabel = (CCLabelBMFont)labels.get(i);
				CCLabelBMFont costDisplay = (CCLabelBMFont) priceLabels.get(i);
				tempLabel.setString(item.title);
				costDisplay.setString(item.priceText);

				if (item.isInAppPurchase == false)
				{
					CCMenuItemSprite tempButton = (CCMenuItemSprite)menuItems.get(i);
					CCLabelBMFont label = (CCLabelBMFont) buyLabels.get(i);
					// Sapphire-priced items are greyed when the balance is below the cost; a cost
					// of 0 never greys out.
					if (item.jewelCost > GameState.getInstance().getJewels())
					{
						tempButton.setColor(GunnarExtensions.colorGray);
						tempButton.setOpacity(90);
						label.setColor(GunnarExtensions.colorMediumGray);
						label.setOpacity(90);
					}
					else
					{
						tempButton.setColor(GunnarExtensions.colorWhite);
						tempButton.setOpacity(255);
						label.setColor(GunnarExtensions.colorBlack);
						label.setOpacity(255);

						if (i == CoinsSubView.itemTags.kItemJewelPackFree.ordinal())
						{
							label.setColor(GunnarExtensions.colorWhite);
						}
					}
				}
				else if (item.isAvailable)
				{
					CCMenuItemSprite tempButton = (CCMenuItemSprite)menuItems.get(i);
					CCLabelBMFont label = (CCLabelBMFont) buyLabels.get(i);
					tempButton.setColor(GunnarExtensions.colorWhite);
					tempButton.setOpacity(255);
					label.setColor(GunnarExtensions.colorBlack);
					label.setOpacity(255);

					// Highlights the buy label of the entries that describeItem tags as most
					// popular.
					if (i == CoinsSubView.itemTags.kItemCoinPackThree.ordinal() || i == CoinsSubView.itemTags.kItemJewelPackTwo.ordinal() ||  i == CoinsSubView.itemTags.kItemCoinPackThree.ordinal())
					{
						label.setColor(GunnarExtensions.colorYellow);
					}
				}
			}
			// refresh all coins and jewels	amounts...
			CoinsShelf shelf = (CoinsShelf) getParent().getChildByTag(2);

			if (shelf!=null)
				shelf.updateCoinsLabel(true);

			JewelsShelf jewelsShelf = (JewelsShelf) getParent().getChildByTag(11);

			if (jewelsShelf!=null)
				jewelsShelf.updateJewelCount(true);

			updateItemVisibility();
		}
	}

	/**
	 * Only turns price labels on, for available in-app items; labels hidden by
	 * markConnectionFailed stay hidden for other items.
	 */
	public void updateItemVisibility()
	{
		for (int i = 0; i < items.size(); i++)
		{
			CoinsItem item = (CoinsItem) items.get(i);
			CCLabelBMFont costDisplay = (CCLabelBMFont) priceLabels.get(i);
			if (item.isInAppPurchase && item.isAvailable)
				costDisplay.setVisible(true);
		}
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		GameState.getInstance().onStart();
		if (GameState.getInstance().mainLoadoutLayer.isRunning())
			if ((GameState.getInstance().getTutorialsShown() & 8) == 0)
			{
				GameState.getInstance().addTutorialShown(8);
            	ArrayList buttons = new ArrayList(); 
            	buttons.add("OK");
                InfoLayer infoLayer = InfoLayer.create(NSString.formatString("Coins\n\nHere you can buy Gold Coins and Sapphires.\nUse gold to buy items in the Shop.\nUse Sapphires to unlock new Character Classes\nand to buy Booster Packs.\n\nYou can also exchange Sapphires for Gold."),GameState.getInstance().mainLoadoutLayer,-1,this);
                infoLayer.showTitle("Tutorial");
                infoLayer.addButtons(buttons);

                // The loadout layer is exited while the info layer is shown; the dialog's reply
                // goes to onConfirm, which enters it again.
                GameState.getInstance().mainLoadoutLayer.onExit();
                GameState.getInstance().getMainMenuLayer().addChild(infoLayer,3005);
			}
		// Listens for jewel changes; onExit removes the listener, so enter and exit must stay
		// paired.
		GameState.getInstance().addPropertyChangeListener(this);
		// Starts a product load when no list exists yet; otherwise it checks the existing list 0.2
		// seconds later.
		if (InAppPurchaseManager.getInstance().productIds == null)
			InAppPurchaseManager.getInstance().loadProductIds();
		else
			this.schedule("productsLoaded",0.2f);
	}

	@Override
	public void onExit()
	{
		super.onExit();
		GameState.getInstance().removePropertyChangeListener(this);
		GameState.getInstance().onStart();
	}

	public void markConnectionFailed()
	{
		// Replaces every in-app title and hides its price; indexOf finds the matching entry in the
		// parallel price label list.
		for (CoinsItem item : (ArrayList<CoinsItem>) items)
			if (item.isInAppPurchase)
			{
				item.title = "(Could not connect)";
				((CCLabelBMFont)priceLabels.get(items.indexOf(item))).setVisible(false);
			}
	}

	public void productsLoaded(float inValue)
	{
		// Unscheduling first makes the scheduled check run only once.
		this.unschedule("productsLoaded");
		// An empty product list is treated the same as a failed request.
		if (InAppPurchaseManager.getInstance().productIds.size() > 0)
		{
			refreshPurchasedItems();
			refreshItemViews();
		}
		else
		{
			// couldn't load anything.
			requestTimedOut(null);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only the "jewelswerespent" property, matched case-insensitively, triggers a refresh.
		if (evt.getPropertyName().equalsIgnoreCase("jewelswerespent"))
		{
			refreshPurchasedItems();
			refreshItemViews();
		}
	}

	/**
	 * Marks as available the in-app items whose productId appears in the manager's list and
	 * rebuilds their titles; it never marks an item unavailable.
	 */
	public void refreshPurchasedItems()
	{
		// enable the in-app items whose products are available.

		if (items!=null)
			for (CoinsItem item : (ArrayList<CoinsItem>)items)
			{
				if (item.isInAppPurchase)
				{
					for (String identifier : (ArrayList<String>)InAppPurchaseManager.getInstance().productIds)
					{
						if (item.productId.equals(identifier))
						{
							item.title = describeItem(item);
							item.isAvailable = true;
						}
					}
				}
			}
	}

	/**
	 * The sender is not used; productsLoaded passes null.
	 */
	public void requestTimedOut(Object sender)
	{
		markConnectionFailed();
		refreshItemViews();
	}

	public void toggleGetTapjoySapphireButton(Object sender) {}

}
