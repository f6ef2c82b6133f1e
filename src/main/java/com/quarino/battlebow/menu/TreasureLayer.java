/*
 * Builds the single-pick treasure screen: a "Pick Treasure" title and one closed treasure chest
 * button per item, centered in a row inside one menu. It picks a random chest index for the gold
 * reward, then schedules createOpenLabel. The handling for opening chests comes from
 * TreasureTemplateLayer.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class TreasureLayer extends TreasureTemplateLayer {

    public TreasureLayer(ArrayList<EquippableItem> items, int gold, CCLayer _gameLayer, int _eventIndex) {
        super(items, gold, _gameLayer, _eventIndex);
    }

    /**
     * Passes only the game layer upward and sets up no items, gold or chests here.
     */
    public TreasureLayer(CCLayer gameLayer) {
        super(gameLayer);
    }

    /**
     * The confirm listener is set only after construction, so it is null while the constructor
     * runs.
     */
    public static TreasureLayer create(ArrayList<EquippableItem> items, int gold, CCLayer gameLayer, int eventIndex, MenuConfirmProtocol confirmProtocol) {
        TreasureLayer layer = new TreasureLayer(items, gold, gameLayer, eventIndex);
        layer.confirmListener = confirmProtocol;
        return layer;
    }

    @Override
    protected void initLayer(ArrayList<EquippableItem> items, int gold, CCLayer _gameLayer, int _eventIndex) {
        final float FADE_IN_VALUE = 1.0f;

        /* Play the loot sound */
        MyAudioEngine.getInstance().playEffect("SoundFX/BattlebowLootEffect.wav", 3);

        this.itemSprites  = new ArrayList<CCMenuItemSprite>(2);
        this.extraList = new ArrayList<Object>(2);
        setIsTouchEnabled(true);
        confirmIndex = _eventIndex;
        chestOpened = false;
        selectionEnabled = false;

        this.equippableItems = items;
        this.goldAmount = gold;
        // Same gold-slot rule as the receive screen. With 4 items and a random value of 0.6,
        // floor(2.4) gives index 2, and an empty list gives -1.
        this.goldIndex = (int)MathLib.min(MathLib.floor(MathLib.CCRANDOM_0_1()*items.size()), items.size()-1);
        this.goldLabelCentered = true;

        CGSize size = CCDirector.sharedDirector().winSize();

        labelAtlas = CCLabelBMFont.create("Pick Treasure", "GentiumGunnarShadow30.fnt");
        labelAtlas.setScale(FADE_IN_VALUE*GameState.getInstance().getScaleFactor());
        labelAtlas.setPosition(CGPoint.ccp(size.width/2, size.height*0.9f));
        labelAtlas.setColor(ccColor3B.ccc3(200, 200, 200));
        this.addChild(labelAtlas,4,0);

        /* Create Chests and init them */
        for (int i=0; i<items.size(); i++) {
            CCSprite sprite = CCSprite.sprite("Loadout/treasurechest_closed.png");
            CCMenuItemSprite treasureButton = CCMenuItemSprite.item(sprite, sprite, this, "onTreasureButtonPressed");
            treasureButton.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
            treasureButton.setScale(GameState.getInstance().getDeviceScale()*0.5f);
            float boxWidthScaled = treasureButton.contentSize().width * treasureButton.scaleX();
            // Spaces chests one scaled width apart around the screen center. With 2 chests 120 px
            // wide on an 800 px screen, they sit at x=340 and 460.
            treasureButton.setPosition(CGPoint.ccp(size.width/2 - (float)(items.size()-1)*0.5f*boxWidthScaled + (float)(i)*boxWidthScaled, size.height/2));

            // Chests reach the scene only through the menu built below, not as direct children of
            // the layer.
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
        // Highlighting the first chest requires at least one item.
        mainMenu.doSelectItem(0);

        this.addChild(mainMenu, 1);

        // createOpenLabel runs on a 0.25 second schedule.
        this.schedule("createOpenLabel", 0.25f /* seconds*/);

    }


}
