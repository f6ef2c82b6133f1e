/*
 * Builds the shop screen: a stretched background, the item shelf, coin and jewel counters, three
 * filter buttons that open slide-out submenus, and a countdown label that reloads the rare stock
 * once ten minutes have passed. The constructor runs buildLayout, which calls createFilterButtons,
 * which calls refreshFilterLabels, so the buttons, characterIcon and restockLabel exist before any
 * label refresh or timer tick. Filter choices are written to the GameState singleton, the labels
 * are rebuilt from it and the shelf is cleared. Confirmation dialogs report back through
 * onConfirm, which re-enters the loadout layer and then awards items or settles a pending item on
 * the shelf.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.ReceiveItemLayer;
import com.quarino.battlebow.utils.GunnarDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCPropertyAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class ShopSubView extends CCLayer implements MenuConfirmProtocol {
	
	
	/**
	 * Shelf layer at z 1; onConfirm reads its pendingItem, and every filter change calls
	 * clearShelves on it.
	 */
	protected ShelfLayer shelf;
	
	// labeled buttons, complete with images and labels
	protected MenuItemWithLabel levelButton;
	protected MenuItemWithLabel itemButton;
	protected MenuItemWithLabel characterButton;
	/**
	 * Sprite drawn over the character button; hidden while the character filter is 0 (all
	 * characters).
	 */
	protected CCSprite characterIcon;
	/**
	 * Shows the countdown text from tickSeconds and blinks during the last minute before a
	 * restock.
	 */
	protected CCLabelBMFont restockLabel;

	/**
	 * The one dropdown currently open, or null; both submenus are added at z 4 with tag 12.
	 */
	protected CCMenu subMenu;
	/**
	 * 0 while the item submenu is open, 1 while the character submenu is open; only read when
	 * subMenu is non-null, so pressing the same button twice closes the dropdown.
	 */
	protected int filterMode;
	
	/**
	 * Set once the blink starts so it starts only once per cycle; cleared again after a restock.
	 */
	protected boolean restockWarned;

	/**
	 * buildLayout reads GameState.getInstance().mainLoadoutLayer.topOffset, so that layer must be
	 * set before a ShopSubView is constructed.
	 */
	public ShopSubView() {
		buildLayout();
	}

	public static ShopSubView create() {
		return new ShopSubView();
	}

	/**
	 * For each of three slots, makes up to 40 random draws and keeps the first item whose rank is
	 * above 10 and whose itemClass matches the slot (4, then 3, then any). A slot with no match
	 * after 40 draws gets item id 26. The same item can be picked for more than one slot.
	 */
	private void awardRandomItems() {
		// select 3 items randomly
		ArrayList<EquippableItem> items = null;
		// The capacity of 1 is only an initial size; the list grows to three entries.
		items = new ArrayList<EquippableItem>(1);
		for (int i = 0; i < 3; ++i) {
			boolean valid = false;
			EquippableItem item = null;
		
			for (int ii=0; ii<40; ++ii) {
				// r runs from 0 to size inclusive because of rounding; with 50 items, r is 0..50,
				// and any id that findItemById returns null for is skipped.
				int r = MathLib.round(MathLib.CCRANDOM_0_1() * GameState.getInstance().getItemData().items.size());
			
				item = GameState.getInstance().getItemData().findItemById(r);
				if (item != null && item.rank > 10) {
					
					int filterSlot;
					// first item must be of class 4, second of class 3, third may be anything
					if (i == 0) {
						filterSlot = 4;
					} else if (i == 1) {
						filterSlot = 3;
					} else {
						filterSlot = -1;
					}
					if (filterSlot == item.itemClass || filterSlot == -1) {
						valid = true;
						break;
					}
				}
			} 
			if (!valid) {
				item = GameState.getInstance().getItemData().findItemById(26);
			}
			items.add(item);
		}
		
		// Passing this as the delegate routes the dialog's answer back to onConfirm.
		ReceiveItemLayer itemConfirmLayer = ReceiveItemLayer.create(items,
																	0,
																	GameState.getInstance().mainLoadoutLayer,
																	0,
																	this);

		 
		// Takes the loadout layer off the running state while the dialog is up; the onEnter at the
		// start of onConfirm restores it.
		GameState.getInstance().mainLoadoutLayer.onExit();
		
		// z 3005 puts the dialog above the other children of the main menu layer.
		GameState.getInstance().getMainMenuLayer().addChild(itemConfirmLayer, 3005);
	} // end awardRandomItems

	
	
	/**
	 * index is an item category, the same values as the shop item filter (0..6); the bang overlay
	 * appears only when GameState reports an available item for that category.
	 */
	public void updateItemButton(MenuItemWithLabel theItemButton, int index) {
		if (GameState.getInstance().hasAvailableItemFor(index)) {
			theItemButton.setOverlay("Shop/bang_icon.png");
		} else {
			theItemButton.removeOverlay();
		}
		
	}

	@Override
	public void onConfirm(Map theData) {
		GameState.getInstance().mainLoadoutLayer.onEnter();
		
		// Unboxing throws NullPointerException if either key is missing from the map.
		int answer = (Integer) theData.get("kConfirmEventAnswer");
		int eventIndex = (Integer) theData.get("kConfirmEventIndex");
		
		if (eventIndex == 5) {
			awardRandomItems();
			
		} else if (eventIndex == 3) {
			// item replace yes/no answer		
			if (answer == 1) {
				// replace item
				EquippableItem item = (EquippableItem)shelf.pendingItem;
 
				// The hero to equip is taken from the item itself, not from the current character
				// filter.
				int heroType = item.getCharacterType();
				GameState.getInstance().equipItem(item, heroType);
				shelf.clearShelves();
			
			} else {
				// put back in shop
				GameState.getInstance().addItemToBag(((EquippableItem) shelf.pendingItem).itemId);

				shelf.clearShelves();
			}

		   
		}
	} // end onConfirm

	/**
	 * Child order sets draw order: background z 0 (tag 4), shelf z 1, menu shelf z 2, counters z 3
	 * (tags 2 and 11), filter menu z 5 (tag 6), labels z 6. createFilterButtons must run before
	 * the help label because that label is positioned from characterButton.
	 */
	protected void buildLayout() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		// background
		CCSprite background = CCSprite.sprite("Shop/shop_background.png");
		background.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		background.setPosition(CGPoint.ccp(0.0f, 0.0f));
		background.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
		// The X and Y scales set here replace the uniform scale above, stretching the texture to
		// the window; a 1024-wide texture in a 1280-wide window gets scaleX 1.25.
		background.setScaleX(winSize.width / background.contentSize().width);
		background.setScaleY(winSize.height / background.contentSize().height);

		addChild(background, 0, 4);

		{{ // menushelf
			CCSprite menuShelf = CCSprite.sprite("Shop/shop_menushelf.png");
			// Uses the background's X scale on both axes, so the shelf keeps its aspect ratio.
			menuShelf.setScale(background.getScaleX());
			menuShelf.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			// Top-left anchor hangs the shelf from the top of the window, below the loadout
			// layer's topOffset.
			menuShelf.setPosition(CGPoint.ccp(0.0f,winSize.height-GameState.getInstance().mainLoadoutLayer.topOffset));
			addChild(menuShelf, 2);
			
		}}

		shelf = ShelfLayer.create();
		addChild(shelf, 1);
		{{ // coins counter
			CoinsShelf coinsShelf = CoinsShelf.create();
			addChild(coinsShelf, 3, 2);
		}}

		{{ // jewels counter
			JewelsShelf jewelsShelf = JewelsShelf.create();
			addChild(jewelsShelf, 3, 11);
		}}

		{{ // filter buttons
			createFilterButtons();
		}}
		
		// key help label
		{{
			CCLabelBMFont label = CCLabelBMFont.create("X - Compare Item\nA - Buy Item", "GentiumGunnar30.fnt");
			// Right edge sits half a scaled character-button width in from the window edge; bottom
			// sits half a scaled button height up.
			label.setPosition(CGPoint.ccp(winSize.width - characterButton.getContentSize().width*0.5f*characterButton.getScaleX(),
											characterButton.getContentSize().height*0.5f*characterButton.getScaleY() ));
			label.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
			label.setAnchorPoint(CGPoint.ccp(1.0f, 0.0f));
			label.setColor(GunnarExtensions.colorWhite);
			addChild(label, 6);
		}}
		
		addShopLabel();
		
		// The method is looked up by name, so renaming tickSeconds stops the countdown.
		schedule("tickSeconds", 1.0f);
	} // end buildLayout
	
	
	public void addShopLabel() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCSprite shopLabel = CCSprite.sprite("Shop/shop_label.png");
		shopLabel.setScale(GameState.getInstance().getScaleForDevice() * 1f);
		shopLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1f));
		// Centered horizontally, with its top 3 device-scaled units below the topOffset line.
		shopLabel.setPosition(CGPoint.ccp(winSize.width/2f, winSize.height-GameState.getInstance().mainLoadoutLayer.topOffset - 3f*GameState.getInstance().getScaleForDevice()));
		addChild(shopLabel, 3);
	}
	
	
	/**
	 * Each cycle waits 0.7 × 0.75 = 0.525 s, drops opacity to 0 in 0.01 s, waits 0.225 s, then
	 * restores 255, about 0.77 s per cycle.
	 */
	public void startRestockBlink() {
		float delayTimeOffset = 0.7f;
		float blinkInterval = 0.75f;
		CCRepeatForever blinkAction = CCRepeatForever.action(CCSequence.actions(CCDelayTime.action(delayTimeOffset*blinkInterval),  
																	CCPropertyAction.action(0.01f, "setOpacity", 255f, 0f), 
																	CCDelayTime.action(blinkInterval*0.3f), 
																	CCPropertyAction.action(0.01f, "setOpacity", 0f, 255f)));
    
    	// Clearing earlier actions keeps two blink loops from stacking on the label.
    	restockLabel.stopAllActions();
		restockLabel.runAction(blinkAction);
		restockWarned = true;
		
	}
	
	/**
	 * Rebuilds all three filter button texts and the character icon from the filter state held in
	 * GameState.
	 */
	public void refreshFilterLabels() {
		String itemTag = "Slot:\n";
		String itemString = itemTag + GameState.getItemCategoryName(GameState.getInstance().getShopFilterItemType() );
		itemButton.setString(itemString);
		updateItemButton(itemButton, GameState.getInstance().getShopFilterItemType());

		String characterTag = "Character:\n";
		String characterString = characterTag + GameState.getCapitalizedHeroName(GameState.getInstance().getShopFilterCharacterType() );

		String characterIconFile = NSString.formatString("Shop/%s_icon.png", GameState.getHeroTypeName(GameState.getInstance().getShopFilterCharacterType() ));
    
		// Character type 0 stands for all characters, so no icon is shown.
		boolean isAllCharacters = (GameState.getInstance().getShopFilterCharacterType() == 0);
		if (isAllCharacters) {
			characterIcon.setVisible(false);
		} else {
			characterIcon.setVisible(true);
			// The texture rect is reset to the new texture's full size so icons of different sizes
			// are not cropped to the previous one.
			CCTexture2D iconTexture = CCTextureCache.sharedTextureCache().addImage(characterIconFile);
			characterIcon.setTexture(iconTexture);
			CGRect rect = CGRect.getZero();
			rect.size = iconTexture.getContentSize();
			characterIcon.setTextureRect(rect);
		}

		characterButton.setString(characterString );
    
		String levelTag = "Lvl:\n";
		String levelString;
		
		if (GameState.getInstance().getShopFilterLevelActive()) {
			// True when type-1 is a valid index into the hero stats list; with 4 entries, types
			// 1..4 pass and 0 fails.
			boolean isRealHero = MathLib.inRangeInclusive( (GameState.getInstance().getShopFilterCharacterType() -1) , 
                			          0, 
                			          GameState.getInstance().getHeroConsistentStats().size()-1);
			if (isRealHero) {
				// The upper bound is the selected hero's current level.
				levelString = NSString.formatString("1-%d", GameState.getInstance().getHeroStatByType(GameState.getInstance().getShopFilterCharacterType()).lvl);
			} else {
				// all characters selected: no single hero level to show
				levelString = NSString.formatString("1-(...)");
			}
		} else {
			// normal display without level filtering
			levelString = NSString.formatString("1-%d", GameState.getInstance().getMaxLevelToShow() );
    }

		levelString = levelTag + levelString;
		levelButton.setString(levelString);
	} // end refreshFilterLabels

	/**
	 * Lays the three filter buttons out left to right, each at the previous x plus its scaled
	 * width plus a margin, then puts the icon and restock label beside them.
	 */
	public void createFilterButtons() {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		CGPoint BOTTOM_MARGIN = CGPoint.ccp(25.0f, 1.0f);
		CGPoint BUTTON_MARGIN = CGPoint.ccp(2.0f, 2.0f);
		// Only the x of BOTTOM_MARGIN is device-scaled; its y stays 1, while both parts of
		// BUTTON_MARGIN are scaled.
		BOTTOM_MARGIN.x *= GameState.getInstance().getScaleForDevice();
		BUTTON_MARGIN  = CGPoint.ccpMult(BUTTON_MARGIN, GameState.getInstance().getScaleForDevice());
		
		levelButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Lvl:\nAll", "GentiumGunnar19.fnt"), 
														"Shop/side_button_bright.png", 
														this,
														"toggleFilterLevelButton");
		levelButton.setScale(GameState.getInstance().getScaleForDevice() * 0.8f);
		// The level button is half as wide; its label's X scale is doubled below so the text is
		// not squeezed (0.7 × 2 × 0.5 = 0.7 on screen).
		levelButton.setScaleX(levelButton.getScaleX() * 0.5f);
		levelButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		levelButton.setPosition(CGPoint.ccp(BUTTON_MARGIN.x, winSize.height-BOTTOM_MARGIN.y-GameState.getInstance().mainLoadoutLayer.topOffset));
		levelButton.label.setScale(0.7f);
		levelButton.label.setScaleX(levelButton.label.getScaleX() * 2.0f);

		itemButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Filter:\nAll", "GentiumGunnar19.fnt"), 
													   "Shop/side_button_bright.png",  
													   this,
														"toggleFilterItemButton");
		itemButton.setScale(GameState.getInstance().getScaleForDevice()*0.8f);
		itemButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		itemButton.setPosition(CGPoint.ccp(levelButton.getPosition().x + GunnarExtensions.getScaledWidth(levelButton) + BUTTON_MARGIN.x, winSize.height-BOTTOM_MARGIN.y-GameState.getInstance().mainLoadoutLayer.topOffset));
		itemButton.label.setScale(0.7f);
    
		characterButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Character:\nAll", "GentiumGunnar19.fnt"), 
															"Shop/side_button_bright.png", 
															this,
															"toggleFilterCharacterButton");
		characterButton.setScale(GameState.getInstance().getScaleForDevice() * 0.8f);
		characterButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		characterButton.setPosition(CGPoint.ccp(itemButton.getPosition().x+itemButton.getContentSize().width*itemButton.getScaleX()+BUTTON_MARGIN.x, itemButton.getPosition().y));
		characterButton.label.setScale(0.6f);
    
		
		// The menu sits at the origin, so the buttons' positions are layer coordinates.
		CCMenu filterMenu = CCMenu.menu(levelButton, itemButton, characterButton);
		filterMenu.setPosition(CGPoint.ccp(0.0f, 0.0f));
		filterMenu.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		filterMenu.setOrderHeight(80);
		addChild(filterMenu, 5, 6);
		
		characterIcon = CCSprite.sprite("Shop/crossbowman_icon.png");
		// Centered on the character button and pushed below its top edge by half the icon's
		// height.
		characterIcon.setPosition(CGPoint.ccp((float) (characterButton.getPosition().x+characterButton.getContentSize().width*characterButton.getScaleX()*0.5), characterButton.getPosition().y - characterIcon.getContentSize().height * characterIcon.getScaleY() * 0.5f));
		characterIcon.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
		characterIcon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		addChild(characterIcon, 6);

		
		
		
		// Empty until the first tickSeconds call; placed just right of the character button,
		// top-aligned with it.
		restockLabel = CCLabelBMFont.create("", "GentiumGunnar30.fnt");
		restockLabel.setPosition(CGPoint.ccp(characterButton.getPosition().x+characterButton.getContentSize().width*characterButton.getScaleX()+BUTTON_MARGIN.x, characterButton.getPosition().y));
		restockLabel.setScale(0.4f * GameState.getInstance().getScaleForDevice()); 
		restockLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		restockLabel.setColor(GunnarExtensions.colorWhite);
		addChild(restockLabel, 6);
		
		
		
		// Replaces the placeholder "All" texts with the current filter state.
		refreshFilterLabels();

	} // end createFilterButtons

 
	/**
	 * The tutorial is shown only while the loadout layer is running and bit 1 of tutorialsShown is
	 * clear. The bit is set before the dialog opens, so it appears once, and its index -1 makes
	 * onConfirm only re-enter the loadout layer.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
	
		// shop tutorial, shown only once
		
		if (GameState.getInstance().mainLoadoutLayer.isRunning()
				 && ((GameState.getInstance().getTutorialsShown()& 1)==0)) {
    
			GameState.getInstance().addTutorialShown(1);		
        
			ArrayList<String> okButton = new ArrayList<String>();
			okButton.add("OK");
      
			InfoLayer tutorialLayer = InfoLayer.create(CCFormatter.format("Shop\n\nHere you can buy new items for your characters.\nWhen the countdown \"New Rarities\" reaches zero,\nthe shop will reload a new selection of\nrare, epic, and legendary items."), 
					GameState.getInstance().mainLoadoutLayer,
					-1,
					this);
			tutorialLayer.showTitle("Tutorial");
			tutorialLayer.addButtons(okButton);
          
			GameState.getInstance().mainLoadoutLayer.onExit();
			  
			GameState.getInstance().getMainMenuLayer().addChild(tutorialLayer, 3005); 
			
    } // end if first time tutorial

	} // end onEnter


  @Override
  public void onExit() {
	  GameState.getInstance().onStart();
    
    super.onExit();
  } // end onExit

	/**
	 * Counts down from 09:59 using the time since the last shop reload; with minutes 3 and seconds
	 * 20 the label reads 06:39. At 10 minutes or more it reloads the rare shop and clears the
	 * shelves. In minute 9 the blink starts once.
	 */
	public void tickSeconds(float dt) {
		boolean shouldRestock = true;
    
		Date now = new Date();
		Date lastShopReload = GameState.getInstance().getLastShopReload();
		
		long dateDiff = now.getTime() - lastShopReload.getTime(); // Amount of elapsed milliseconds
		
		long seconds = GunnarDateUtils.getDurationPart(0, dateDiff);
		long minutes = GunnarDateUtils.getDurationPart(4, dateDiff) / 60L;
    
		String timerText = CCFormatter.format("New Rarities\n in %02d:%02d", 9L-minutes, 59L-seconds);
		// At this point the label keeps "Restocking..." instead of the timer text.
		if (minutes >= 10L ) {
    
			// restock immediately
    	restockLabel.setString("Restocking...");
    	GameState.getInstance().reloadRareShop();
      
      shelf.clearShelves();
    } else {
      // minutes == 9 is the last minute before the restock threshold.
      if (!restockWarned && ( minutes == 9L) ) {
        startRestockBlink(); // blink during the last minute
      }
      
			shouldRestock = false;
			
		}
    
    
		// After a restock the blink stops, opacity returns to 255 and restockWarned resets, so the
		// next cycle's last minute blinks again.
		if (shouldRestock) {
			restockLabel.stopAllActions();
			restockLabel.setOpacity(255);
			restockWarned = false;
		} else {
			restockLabel.setString(timerText);
    }
	} // end tickSeconds

	/**
	 * Closes any open submenu first; if it was this one, it just returns, so the button works as a
	 * toggle. Otherwise it builds five buttons tagged 0..4, "All" plus the hero names, which slide
	 * down from the character button.
	 */
	public void toggleFilterCharacterButton(Object sender) {
		if (subMenu != null) {
			
			removeChild(subMenu, true);
			subMenu = null;
			
			if (filterMode == 1) {
				return;
			}
		}
    filterMode = 1;
    
    ArrayList<MenuItemWithLabel> buttons = new ArrayList<MenuItemWithLabel>(5); 
    
    for (int i=0; i<5;++i) {
      String buttonTitle = GameState.getCapitalizedHeroName(i); 

      if (i == 0) {
        buttonTitle = "All";
      }
      
      MenuItemWithLabel button = MenuItemWithLabel.createWithImage(CCLabelBMFont.create(buttonTitle, "GentiumGunnar19.fnt"), 
                                                                   "Shop/side_button_bright.png",
                                                                    this,
                                                                    "toggleFilterCharacterSubMenuButton");
      // The tag is read back as the character filter type in toggleFilterCharacterSubMenuButton.
      button.setTag(i);
      button.setScale(0.8f * GameState.getInstance().getScaleForDevice());
      button.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
      button.setPosition(characterButton.getPosition());
      // Button i eases in 0.25 s to i+1 scaled button heights below the character button; i = 0
      // lands one height down.
      button.runAction(CCEaseSineOut.action(CCMoveTo.action(0.25f, CGPoint.ccp(characterButton.getPosition().x, characterButton.getPosition().y-(i+1) * characterButton.getContentSize().height * characterButton.getScaleY() ))));
      button.label.setScale(0.6f);
      
      buttons.add(button);
      
      // Only real heroes get an icon; the label moves down to 35% of the height to make room for
      // it.
      if (i > 0) {
      	CCSprite icon = CCSprite.sprite( (NSString.formatString("Shop/%s_icon_detailed.png", GameState.getHeroTypeName(i))));
        icon.setPosition(CGPoint.ccp(button.getContentSize().width/2f, button.getContentSize().height *0.85f));
        button.label.setPosition(CGPoint.ccp(button.getContentSize().width/2f, (float) (button.getContentSize().height *0.35)));
        icon.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        icon.setScale(0.5f);
        button.addChild(icon,0);
      }
      
    }
    
    subMenu = CCMenu.menu();
    
    for (MenuItemWithLabel button : buttons) {
        subMenu.addItem(button);
    }
    subMenu.setPosition(CGPoint.ccp(0.0f, 0.0f));
    subMenu.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
    subMenu.setVerticallyAligned(true);
    subMenu.setOrderHeight(70);
    // z 4 keeps the dropdown under the filter menu at z 5.
    addChild(subMenu,4, 12);
	} // end toggleFilterCharacterButton
	
	
	/**
	 * The pressed button's tag becomes the character filter; the dropdown closes, the labels
	 * refresh and the shelf empties so it can refill under the new filter.
	 */
	public void toggleFilterCharacterSubMenuButton(Object sender) {
    CCMenuItem button = (CCMenuItem)sender;
    
    GameState.getInstance().setShopFilterCharacterType(button.getTag());
    
    removeChild(subMenu, true);
    subMenu = null;

    refreshFilterLabels();
    shelf.clearShelves();
	}
	
	/**
	 * Same toggle rule as the character menu, with seven category buttons tagged 0..6; the list
	 * capacity of 5 is only an initial size.
	 */
	public void toggleFilterItemButton(Object sender) {
		if (subMenu != null) {
			removeChild(subMenu, true);
			subMenu = null;
			
			if (filterMode == 0) {
				return;
			}
		}
  
    filterMode = 0;

    ArrayList<MenuItemWithLabel> buttons = new ArrayList<MenuItemWithLabel>(5); 
    for (int i=0; i<7;++i) {
      

      MenuItemWithLabel button = MenuItemWithLabel.createWithImage( CCLabelBMFont.create( GameState.getItemCategoryName(i), "GentiumGunnar19.fnt"), 
                                                                    "Shop/side_button_bright.png", 
                                                                    this,
                                                                    "toggleFilterItemSubMenuButton");
      button.setTag(i);
      button.setScale(0.8f * GameState.getInstance().getScaleForDevice());
      button.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
      button.setPosition(itemButton.getPosition());
      button.runAction(CCEaseSineOut.action(CCMoveTo.action(0.25f, CGPoint.ccp(itemButton.getPosition().x, itemButton.getPosition().y-(i+1) * itemButton.getContentSize().height * itemButton.getScaleY() ))));
      button.label.setScale(0.6f);
      if ((i == 5) ) {
        // Category 5's label shrinks to 0.45 (0.6 × 0.75).
        button.label.setScale(button.label.getScale() *0.75f);
      }
      
      buttons.add(button);
      
      if (i < 5) {
        String iconName = "";
        switch (i) {
          case 0:
            iconName = "Shop/ranged_icon";
            break;
          case 1:
            iconName = "Shop/melee_icon";
            break;
          case 2:
            iconName = "Shop/armor_icon";
            break;
          case 3:
            iconName = "Shop/amulet_icon";
            break;
          case 4:
            iconName = "Shop/ring_icon";
            break;
          default:
            break;
        }
        if (iconName.compareToIgnoreCase("") != 0) {
          CCSprite icon = CCSprite.sprite( iconName + ".png");
          icon.setPosition(CGPoint.ccp(button.getContentSize().width/2f, button.getContentSize().height *0.9f));
          icon.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
          icon.setScale(1f); 
          // Category icons are tinted black.
          icon.setColor(GunnarExtensions.colorBlack);

          button.addChild(icon,0);
        }
        
        // Only categories 0..4 carry icons, so only their labels move down; 5 and 6 keep the
        // default label position.
        button.label.setPosition(CGPoint.ccp(button.getContentSize().width/2f, button.getContentSize().height *0.3f));
      }
      
      // Each category button gets the same available-item overlay as the main item button.
      updateItemButton(button, i);
      
      
    }
    
    subMenu = CCMenu.menu();
    
    for (MenuItemWithLabel button : buttons) {
        subMenu.addItem(button);
    }
    subMenu.setPosition(CGPoint.ccp(0.0f, 0.0f));
    subMenu.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
    subMenu.setVerticallyAligned(true);
    subMenu.setOrderHeight(70);
    addChild(subMenu, 4, 12);
	}

	public void toggleFilterItemSubMenuButton(Object sender) {
    CCMenuItem button = (CCMenuItem)sender;
    
    // The pressed button's tag becomes the item category filter.
    GameState.getInstance().setShopFilterItemType(button.getTag());
    
    removeChild(subMenu, true);
    subMenu = null;

    refreshFilterLabels();
    shelf.clearShelves();
	}

	/**
	 * Unlike the other toggles, this one closes any open submenu without returning early, then
	 * flips the level filter flag.
	 */
	public void toggleFilterLevelButton(Object sender) {
    // toggles filtering the shop by hero levels
		if (subMenu != null) {
			removeChild(subMenu, true);
			subMenu = null;
    }
    
    GameState.getInstance().setShopFilterLevelActive(GameState.getInstance().getShopFilterLevelActive() ? false : true );
    
    refreshFilterLabels();
    shelf.clearShelves();
	}

}
