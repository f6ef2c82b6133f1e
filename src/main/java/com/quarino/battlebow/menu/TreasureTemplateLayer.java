/*
 * Shows a row of treasure chests, lets the player open one, grants either gold or an equippable
 * item, then reveals what every chest held and waits for a tap to confirm. Once createOpenLabel
 * has enabled selection, a touch (handleTouch) or a menu button (onTreasureButtonPressed) calls
 * openChest. openChest opens all chests and calls awardItem, which grants the reward, draws each
 * slot's contents and schedules createContinueLabel. After that, the next touch or the OK button
 * runs confirmCallback, which removes the layer and reports to confirmListener. itemSprites,
 * equippableItems and goldIndex share one slot index, and tag 102 is used by both the "Select
 * Treasure" label and the gold label.
 */
package com.quarino.battlebow.menu;

import android.view.MotionEvent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class TreasureTemplateLayer extends BakedScreenLayer {
	/**
	 * Chest buttons, one per slot; a button's list position is the slot index used by every other
	 * method.
	 */
	ArrayList<CCMenuItemSprite> itemSprites;
	ArrayList extraList;
	/**
	 * One entry per slot, including the gold slot, because awardItem iterates this list to draw
	 * every slot.
	 */
	ArrayList<EquippableItem> equippableItems;
	/**
	 * Once true, touches no longer select a chest and can only confirm.
	 */
	boolean chestOpened;
	/**
	 * Sent back as kConfirmEventIndex when the player confirms.
	 */
	int confirmIndex;
	MenuConfirmProtocol confirmListener;
	boolean selectionEnabled;
	/**
	 * Set by createContinueLabel half a second after awardItem, so an early tap cannot dismiss the
	 * result.
	 */
	boolean continueReady;
	/**
	 * When positive, the slot at goldIndex holds this many coins instead of an item.
	 */
	int goldAmount;
	int goldIndex;
	boolean goldLabelCentered;

	CCBitmapFontAtlas labelAtlas;
	/**
	 * If already set before awardItem, this item is granted instead of equippableItems at the
	 * chosen index.
	 */
	EquippableItem chosenItem;
	/**
	 * Overwritten by every showItem call, so it ends up holding the view of the last item slot
	 * drawn.
	 */
	InventoryItem selectedItemNode;
	
	public TreasureTemplateLayer(ArrayList items, int gold,
			CCLayer gameLayer, int eventIndex) {
		super(gameLayer);
		// initLayer has an empty body in this class, so this constructor leaves the lists unset.
		initLayer(items, gold, gameLayer, eventIndex);
	}

	public TreasureTemplateLayer(CCLayer parentLayer) {
		super(parentLayer);
	}
	
	protected void initLayer(ArrayList<EquippableItem> items, int gold,
			CCLayer gameLayer, int eventIndex) {
		
				
	}	
	
	

	/**
	 * Places the item icon with its bottom-centre anchor on the given point. For a selected item,
	 * it also hangs a description shelf under that slot's chest button.
	 */
	private InventoryItem createItemView(EquippableItem item, CGPoint position, int spriteIndex, boolean selected)
	{
		InventoryItem newNode = InventoryItem.create(item);
		newNode.setPosition(position);
		newNode.setAnchorPoint(CGPoint.ccp(0.5f, 0));
		// Scale grows with device scale: a device scale of 2 gives 0.5 + 1.0 = 1.5.
		newNode.setScale(0.5f + 0.5f * GameState.getInstance().getDeviceScale());
		addChild(newNode, 5);
		
		// add shelf description now, if it is selected
		if (selected) 
		{
		
			CGSize screen = CCDirector.sharedDirector().winSize();
			int intScreenCenterX = (int)(screen.width/2.0f);
			
			CGPoint shelfMargin = CGPoint.make(34, 34);
			shelfMargin.x *= GameState.getInstance().getDeviceScale();
			shelfMargin.y *= GameState.getInstance().getDeviceScale();
			
			// ItemDescription
			CGPoint description_pos = CGPoint.make(25, 10);
			
			// get the chest button of this slot
			CCMenuItemSprite sprite = itemSprites.get(spriteIndex);
			
			// Shelf
			CCSprite shelf = CCSprite.sprite("Shop/ShelfBackground.png");
			shelf.setScale(0.5f * GameState.getInstance().getDeviceScale());
			// Centres the shelf horizontally and puts its top edge at the chest button's bottom
			// edge: the button's centre y minus half its scaled height, minus the shelf's scaled
			// height. The anchor is (0,0).
			shelf.setPosition(CGPoint.ccp(intScreenCenterX - GunnarExtensions.getScaledWidth(shelf) * 0.5f, sprite.getPosition().y - GunnarExtensions.getScaledHeight(sprite) * 0.5f - GunnarExtensions.getScaledHeight(shelf)));
			shelf.setAnchorPoint(CGPoint.ccp(0, 0));
			addChild(shelf, 6);
								
			// Height and position are in the shelf's unscaled units: height is content height
			// minus 40, placed 25 in from the left and 10 down from the top. The 2.0 scale offsets
			// the shelf's 0.5 factor, so the text ends up at device scale.
			CCNode itemDescription = ItemDescription.create(item, (int)(shelf.getContentSize().height - 4.0f * description_pos.y));
			itemDescription.setScale(2.0f);
			itemDescription.setPosition(CGPoint.ccp(description_pos.x, shelf.getContentSize().height-description_pos.y));
			itemDescription.setAnchorPoint(CGPoint.ccp(0, 0));
			shelf.addChild(itemDescription,0);
				
		}				
		
		return newNode;
	}
	
	public void addConfirmButton()
	{
		// add confirm button
				
		CCMenu confirmMenu = CCMenu.menu (MenuItemWithLabel.create(CCBitmapFontAtlas.bitmapFontAtlas("OK", "GentiumGunnar20.fnt"), this, "confirmCallback"));
		CGSize screen = CCDirector.sharedDirector().winSize();
		// Centred horizontally at 10% of the screen height; tapping it calls confirmCallback.
		confirmMenu.setPosition( CGPoint.ccp( screen.width/2.0f, screen.height * 0.1f ) );
		addChild(confirmMenu);
	}
	
	
	public void openChest(int i)
	{
		//change all chest textures to opened
		for (CCMenuItemSprite spriteButton : itemSprites)
		{
			// Every chest gets the open texture; only chests other than slot i are darkened.
			CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("Loadout/treasurechest_open.png");
			((CCSprite)spriteButton.getNormalImage()).setTexture(texture);
			
			if (i != itemSprites.indexOf(spriteButton))
			{
				spriteButton.setColor(GunnarExtensions.colorDarkGray);
			}
		}
		
		// Set before awardItem so that touches arriving from here on take the confirm path.
		chestOpened = true;
		awardItem(i);
		
		MyAudioEngine.getInstance().playEffect("SoundFX/ChestOpen.wav", 3);
		
		addConfirmButton();
		
		// switch to menu 1
		CCMenuManager.sharedManager().switchMenu( 1 );
	}

	public void addCoinPack(int spriteIndex, boolean selected)
	{
		// The frames must be in the cache before the sprite can be created by frame name.
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("Shop/CoinPacks.plist");
		
		CCSpriteSheet mSpriteSheetUsed = CCSpriteSheet.spriteSheet("Shop/CoinPacks.png");
		addChild(mSpriteSheetUsed, 5);

		// get the chest button of this slot
		CCMenuItemSprite sprite = itemSprites.get(spriteIndex);
		
		
		CCSprite mCoinPack = CCSprite.sprite("coin_pack_big.png", true);
		
		mCoinPack.setScale(0.7f * GameState.getInstance().getDeviceScale());
		// Puts the pack's base 20% of the chest's scaled height above the chest centre, the same
		// offset showItem uses for items.
		mSpriteSheetUsed.setPosition(CGPoint.ccp( sprite.getPosition().x, sprite.getPosition().y + sprite.getContentSize().height * 0.2f * sprite.getScaleY() ) );
		mCoinPack.setAnchorPoint(CGPoint.ccp(0.5f, 0));
				
		if (!selected) 
			mCoinPack.setColor(GunnarExtensions.colorDarkGray);
		
		// add coin pack above the chest
		mSpriteSheetUsed.addChild(mCoinPack, 0);
		
		if (selected) 
		{
			CGSize screen = CCDirector.sharedDirector().winSize();
			// For example, a goldAmount of 25 gives "25 Gold".
			CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas(CCFormatter.format("%d Gold", goldAmount), "GentiumGunnar30.fnt");
						
			label.setScale(0.8f * GameState.getInstance().getDeviceScale());
			// if no centering needed, position above item icon
			if (goldLabelCentered) 
				label.setPosition(CGPoint.ccp( screen.width/2.0f, screen.height * 0.2f ) );
			else
				label.setPosition(CGPoint.ccp( sprite.getPosition().x, mSpriteSheetUsed.getPosition().y - GunnarExtensions.getScaledHeight(mCoinPack) * 0.3f) );
			
			label.setColor(GunnarExtensions.colorCream);
			// Tag 102 is shared with the "Select Treasure" label.
			this.addChild(label, 4, 102);
		}
		
	}
	
	public void showItem(EquippableItem item, int spriteIndex, boolean selected)
	{
		CCMenuItemSprite sprite = itemSprites.get(spriteIndex);
		// x is truncated to a whole number, so 240.7 becomes 240.
		float x = (int)sprite.getPosition().x;
		float y = sprite.getPosition().y + sprite.contentSize().height * 0.2f * sprite.scaleY();
		CGPoint position = CGPoint.ccp(x,y);
		selectedItemNode = createItemView(item, position, spriteIndex, selected);
		
		// gray out items that were not chosen
		if (!selected)
			selectedItemNode.itemSprite.setColor(ccColor3B.ccc3(90,90,90));
	
	}
	
	protected void handleTouch(CGPoint touchPoint)
	{
		if (chestOpened)
		{
			if (continueReady)
			{
				confirmCallback(this);				
			}
		}
		else if (selectionEnabled)
		{
			for (CCMenuItemSprite spriteButton : itemSprites) 
			{
				// A touch at exactly (0,0) in GL space also matches, and because the loop stops at
				// the first match it opens slot 0.
				if ((CGRect.containsPoint(GunnarExtensions.getWorldBoundingBox(spriteButton), touchPoint) && spriteButton.getVisible()) || (touchPoint.x == 0 && touchPoint.y == 0))
				{
					openChest(itemSprites.indexOf(spriteButton));
					
					// remove "select treasure" label after selecting one
					this.removeChildByTag(102, true);
					break;
				}
			}
		}
	}
	
	public void awardItem(int index)
	{
		chestOpened = true;

		// make sure a positive gold amount is at least 1 coin
		if (goldAmount > 0)
			goldAmount = MathLib.max(goldAmount, 1);
		
		// add the gold or the item
		if (goldAmount > 0 && index == goldIndex) 
			GameState.getInstance().addCoins(goldAmount);
		else
		{
			if (chosenItem == null)
				chosenItem = equippableItems.get(index);
			
			GameState.getInstance().addItemToBag(chosenItem.itemId);
		}
		
		int iIndex = 0;
		
		// Draws every slot and passes selected=true only for the chosen index, so the other slots
		// come out greyed.
		for (EquippableItem nextItem : equippableItems)
		{
			if (iIndex == goldIndex && goldAmount > 0)
				addCoinPack(iIndex, iIndex == index);
			else
			{
				ccMacros.CCLOGINFO("TreasureTemplateLayer", "Taking item number: " + chosenItem);																			
				
				showItem(nextItem, iIndex, iIndex == index);
			}
			
			iIndex++;
		}
		
		// allow continuing after a short delay
		schedule("createContinueLabel", 0.5f);
	}
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event)
	{
		if (event.getPointerCount() > 0)
		{
			CGPoint tempPoint = CGPoint.ccp(event.getX(), event.getY());
			// Touches arrive with a top-left origin; convertToGL flips them to the bottom-left
			// origin that the bounding-box test uses.
			handleTouch(CCDirector.sharedDirector().convertToGL(tempPoint));

			
		}
		
		// Returning true claims every touch, whatever the layer's state.
		return true;
	}
		
	public void confirmCallback(Object sender)
	{
		if(this.confirmListener != null)
		{
			// The answer is always 1, since this dialog has only the single OK choice.
			HashMap resultDict = new HashMap();
			resultDict.put("kConfirmEventIndex", confirmIndex);
			resultDict.put("kConfirmEventAnswer", 1);

			// remove the dialog
			this.removeFromParentAndCleanup(true);

			// send back the event
			this.confirmListener.onConfirm(resultDict);
			this.confirmListener = null;
		}
	}
	
	public void createContinueLabel(float dt)
	{
		// Unscheduling on the first tick makes this a one-shot delayed call.
		unschedule("createContinueLabel");
		continueReady = true;
	}
	
	public void createOpenLabel(float dt)
	{
		unschedule("createOpenLabel");
		
		// Touch selection starts only from here; before this, handleTouch ignores taps.
		selectionEnabled = true;

		CGSize screen = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas("Select Treasure", "GentiumGunnarShadow30.fnt");
		label.setPosition(CGPoint.ccp(screen.width / 2.0f, screen.height * 0.1f));
		label.setColor(ccColor3B.ccc3(200, 200, 200));
		label.setScale(0.5f * GameState.getInstance().getDeviceScale());
		label.setVisible(false);
		// The label is added hidden, under tag 102, which is later removed once a chest is chosen.
		this.addChild(label, 4, 102);
				
	}

	public void onTreasureButtonPressed(Object sender)
	{
		// get the current pressed button
		CCMenuItemSprite spriteButton = (CCMenuItemSprite) sender;
		// Removed before the chest opens, so a gold amount label (also tag 102) stays.
		this.removeChildByTag(102, true);
		openChest(itemSprites.indexOf(spriteButton));
		// disable the whole menu
		CCMenu parentMenu = (CCMenu) spriteButton.getParent();
		// Disabling the parent menu stops a second chest from being opened by its buttons; this
		// assumes the button sits directly in a CCMenu.
		parentMenu.setIsEnabled(false);
	}
}
