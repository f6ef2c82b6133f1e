/*
 * Shows one closed booster chest per reward item and lets the player open them one by one.
 * initLayer sets the shared treasure state and builds the chest buttons. Each press runs
 * onTreasureButtonPressed, then openChest, which swaps in the open texture, tags the chest 100 and
 * calls awardItem. awardItem grants either the gold or that chest's item, shows it, and sets
 * continueReady once every chest carries tag 100. The press handler then adds the confirm button
 * and disables the chest menu.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class ReceiveItemLayer extends TreasureLayer {

    public ReceiveItemLayer(ArrayList<EquippableItem> items, int gold, CCLayer _gameLayer, int _eventIndex) {
        super(items, gold, _gameLayer, _eventIndex);
    }

    /**
     * The listener is assigned only after the constructor has returned, so it is still null while
     * the constructor runs.
     */
    public static ReceiveItemLayer create(ArrayList<EquippableItem> items, int gold, CCLayer gameLayer, int eventIndex, MenuConfirmProtocol confirmProtocol) {
        ReceiveItemLayer layer = new ReceiveItemLayer(items, gold, gameLayer, eventIndex);
        layer.confirmListener = confirmProtocol;
        return layer;
    }

    @Override
    public void openChest(int itemIndex) {
        // Tag 100 is the opened-chest marker set below, so a second tap on an opened chest returns
        // here without awarding anything again.
        if (itemSprites.get(itemIndex).getTag() == 100) {
            /* Chest is already open */
            return;
        }

        /* Change the chest sprite to an open chest, then award the item */
        for (CCMenuItemSprite treasureButton : itemSprites) {
            // indexOf finds the button object itself, so only the chest whose list position equals
            // itemIndex gets the open texture from the shared texture cache.
            int index = itemSprites.indexOf(treasureButton);
            if (itemIndex == index) {
                /* This is the chest we chose to open */
                CCTexture2D tex2D = CCTextureCache.sharedTextureCache().addImage("Loadout/boosterchest_open.png");
                CCSprite chestSprite = (CCSprite) treasureButton.getNormalImage();
                chestSprite.setTexture(tex2D);
                // This tag is what awardItem later counts to decide whether every chest has been
                // opened.
                treasureButton.setTag(100);
            }
        }

        awardItem(itemIndex);
        MyAudioEngine.getInstance().playEffect("SoundFX/ChestOpen.wav", 3);

    }

    @Override
    protected void initLayer(ArrayList<EquippableItem> items, int gold, CCLayer _gameLayer, int _eventIndex) {
        final float FADE_IN_VALUE = 1.0f;

        /* Play the loot sound */
        MyAudioEngine.getInstance().playEffect("SoundFX/BattlebowLootEffect.wav", 3);

        this.itemSprites = new ArrayList<CCMenuItemSprite>(2);
        this.extraList = new ArrayList<Object>(2);
        setIsTouchEnabled(true);
        confirmIndex = _eventIndex;
        chestOpened = false;
        selectionEnabled = false;
        this.equippableItems = items;
        this.goldAmount = gold;
        // Picks the gold slot from 0 to size-1. The min covers a random value of 1.0: with 3
        // items, floor(3.0)=3 is clamped to 2. An empty list gives -1, which matches no chest
        // index.
        this.goldIndex = (int) MathLib.min(MathLib.floor(MathLib.CCRANDOM_0_1() * items.size()), items.size() - 1);
        this.goldLabelCentered = true;

        CGSize size = CCDirector.sharedDirector().winSize();

        labelAtlas = CCLabelBMFont.create("Items Received", "GentiumGunnarShadow30.fnt");
        labelAtlas.setScale(FADE_IN_VALUE * GameState.getInstance().getScaleFactor());
        labelAtlas.setPosition(CGPoint.ccp(size.width / 2, size.height * 0.9f));
        labelAtlas.setColor(ccColor3B.ccc3(200, 200, 200));
        this.addChild(labelAtlas, 4, 0);

        /* Create Chests and init them */
        for (int i = 0; i < items.size(); i++) {
            CCSprite sprite = CCSprite.sprite("Loadout/boosterchest_closed.png");
            CCMenuItemSprite treasureButton = CCMenuItemSprite.item(sprite, sprite, this, "onTreasureButtonPressed");
            treasureButton.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
            treasureButton.setScale(GameState.getInstance().getDeviceScale() * 0.5f);
            float boxWidthScaled = treasureButton.contentSize().width * treasureButton.scaleX();
            // Centers the row on screen. With 3 chests 100 px wide on an 800 px screen, the x
            // positions are 400-100+0=300, then 400 and 500.
            treasureButton.setPosition(CGPoint.ccp(size.width / 2 - (float) (items.size() - 1) * 0.5f * boxWidthScaled + (float) (i) * boxWidthScaled, size.height / 2));

            this.addChild(treasureButton, 1);
            itemSprites.add(treasureButton);
        }

        /* Place the open chest buttons on the screen */
        CCMenu mainMenu = CCMenu.menu();

        /* Load all of the items */
        for (CCMenuItem menuItem : itemSprites) {
            mainMenu.addItem(menuItem, 1);
        }

        mainMenu.setAnchorPoint(CGPoint.zero());
        mainMenu.setPosition(CGPoint.zero());
        // Preselecting item 0 requires the item list to hold at least one entry.
        mainMenu.doSelectItem(0);

        this.addChild(mainMenu, 1);

        // Runs the inherited createOpenLabel selector on a 0.25 second schedule.
        this.schedule("createOpenLabel", 0.25f /* seconds*/);

    }

    @Override
    public void awardItem(int itemIndex) {
        /* Check if the item is gold */
        if (goldAmount > 0) {
            goldAmount = MathLib.max(goldAmount, 1);
        }

        // Gold is paid only by the chest at goldIndex and only when the amount is positive. Every
        // other chest adds its list item to the bag by itemId.
        if (goldAmount > 0 && itemIndex == goldIndex) {
            GameState.getInstance().addCoins(goldAmount);
        } else {
            this.chosenItem = equippableItems.get(itemIndex);
            GameState.getInstance().addItemToBag(this.chosenItem.itemId);
        }

        /* Show the item the player received */
        ccMacros.CCLOGINFO("ReceiveItemLayer", "Taking item number: " + this.chosenItem);
        showItem(this.chosenItem, itemIndex, true);

        /* Check to see if all chests were opened */
        boolean anyChestClosed = false;
        // A single chest without tag 100 is enough to keep anyChestClosed true, so the flag clears
        // only after the last chest is opened.
        for (CCMenuItemSprite sprite : itemSprites) {
            if (sprite.getTag() != 100) {
                anyChestClosed = true;
            }
            ccMacros.CCLOGINFO("ReceiveItemLayer", "Checking chest opened: " + sprite.toString());
        }

        if (!anyChestClosed) {
            /* All chests were opened */
            this.chestOpened = true;
            ccMacros.CCLOGINFO("ReceiveItemLayer", "chestIsOpen = true");
        }

        // continueReady is set only here, and this class never clears it.
        if (this.chestOpened) {
            this.continueReady = true;
        }
    }

    @Override
    public void onTreasureButtonPressed(Object sender) {
        CCMenuItemSprite menuItem = (CCMenuItemSprite) sender;
        // The pressed button's position in itemSprites is the chest index that openChest expects.
        openChest(itemSprites.indexOf(menuItem));
        // After the press that opens the final chest, the confirm button is added and menu 1
        // becomes current through the menu manager. The child tagged 102 is removed and the chest
        // menu is disabled, so no further presses reach the chests.
        if (continueReady) {
            addConfirmButton();

            CCMenuManager.sharedManager().switchMenu(1);
            removeChildByTag(102, true);

            ((CCMenu) menuItem.getParent()).setIsEnabled(false);
        }
    }
}
