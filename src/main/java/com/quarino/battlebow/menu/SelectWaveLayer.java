/*
 * Presents a dialog for choosing a starting wave and a world. The wave choices come in steps of
 * five, up to a limit derived from the hero's level and item wave bonus. The world buttons run up
 * to a tier set by that level. Wave and cancel buttons both go to confirmCallback, which sends the
 * event index, the pressed button's tag and eventTag to the listener, removes the dialog and drops
 * the listener. World buttons store the chosen world in GameState and rebuild every menu under
 * menuRoot, so the wave limit and highlights are recomputed.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.CCFormatter;
import org.cocos2d.utils.javolution.MathLib;

public class SelectWaveLayer extends BakedScreenLayer {

    /**
     * Holds the world, wave and cancel menus under tags 1, 2 and 3. rebuildMenus empties only this
     * node, so the title, which is added to the layer itself, stays.
     */
    CCNode menuRoot;
    /**
     * Nulled after the first reply, so later presses send nothing.
     */
    MenuConfirmProtocol callback;
    /**
     * Returned unchanged as kConfirmEventTag. Callers assign it after create, since the
     * constructor never sets it.
     */
    public int eventTag;
    int eventIndex;
    /**
     * Used only to pick which wave button gets the umber highlight.
     */
    int curWave;

    public SelectWaveLayer(int index, int curWave, CCLayer layer, int eventIndex) {
        super(layer);
        setUp(index, curWave, layer, eventIndex);
    }

    public static SelectWaveLayer create(int index, int curWave, CCLayer layer, int eventIndex, MenuConfirmProtocol confirmProtocol) {
        SelectWaveLayer dialog = new SelectWaveLayer(index, curWave, layer, eventIndex);
        dialog.callback = confirmProtocol;
        return dialog;
    }

    private void setUp(int index, int curWave, CCLayer layer, int eventIndex) {
        /* Bass Drum Quick Sound Effect */
        MyAudioEngine.getInstance().playEffect("SoundFX/BattlebowBassDrumQuick.wav", 3);
        setIsTouchEnabled(true);
        this.eventIndex = eventIndex;
        this.curWave = curWave;

        menuRoot = CCNode.node();
        this.addChild(menuRoot);

        /* Create our title */
        showTitle("Select Wave");

        /* Refresh the wave menu */
        refreshWaveMenu();
    }
    /**
     * Refreshes hero stats first, so the limit reflects current level and equipment. The halved
     * level-plus-bonus value is used only as the argument to getWorldLevelBonus.
     */
    private int calculateWaveLimit() {
        /* Update hero stats */
        GameState.getInstance().updateHeroStats();

        HeroStat heroStats;
        heroStats = GameState.getInstance().getHeroStat(0);

        /* Calculate wave limit */
        int waveLimit = (int)((heroStats.lvl + heroStats.itemStatsSum.waveBonus) / 2.0f);
        int worldBonusLevel = GameState.getInstance().getWorldLevelBonus(waveLimit);
        // Raises the bonus by 2, keeps it at least 1, then caps it at getWorldAddWave()-5. For
        // example, a bonus of 10 with an add-wave value of 30 gives min(max(12,1),25)=12.
        waveLimit = (int)(MathLib.min(MathLib.max(worldBonusLevel + 2, 1), GameState.getInstance().getWorldAddWave() - 5));

        return waveLimit;
    }

    private int getWorldTier() {
        int worldTier = 0;

        HeroStat heroStats;
        heroStats = GameState.getInstance().getHeroStat(0);

        // Levels 43 and up give tier 3, 26 to 42 tier 2, 13 to 25 tier 1, and below 13 tier 0. The
        // tier is the highest world index offered, so tier 2 shows worlds 0, 1 and 2.
        if (heroStats.lvl >= 43) {
            worldTier = 3;
        }
        else if (heroStats.lvl >= 26) {
            worldTier = 2;
        }
        else if (heroStats.lvl >= 13) {
            worldTier = 1;
        }
        else {
            worldTier = 0;
        }

        return worldTier;
    }

    public void refreshWaveMenu() {
        /* Build the wave menu */
        int waveLimit = calculateWaveLimit();
        buildMenus(waveLimit, curWave);

    }

    public void buildMenus(int waveLimit, int currentWave) {
        String ammoSprite = "Shop/ammo_plate.png";

        // Despite its name, this is the number of wave buttons. A limit of 12 gives (int)(1+2.4)=3
        // buttons, labelled 1, 5 and 10.
        int maxRows = (int) (1 + (waveLimit / 5.0f));

        if (waveLimit % 10 >= 5) {
        }

        ArrayList<CCMenuItem> mainMenuArr = new ArrayList<CCMenuItem>(4);
        /* Target icon spacing */
        final CGPoint rowSpacing = CGPoint.ccp(30 * GameState.getInstance().getScaleForDevice(), 20 * GameState.getInstance().getScaleForDevice());
        CGPoint iconOffset = CGPoint.ccp(0, 0);
        for (int i = 0; i < maxRows; i++) {
            // Buttons step by five; the first would be wave 0, so it is replaced by 1 below.
            int waveNum = i * 5;

            /* Set the first wave to be one */
            if (i == 0) {
                waveNum = 1;
            }

            /* Add the wave number */
            CCLabelBMFont labelAtlas = CCLabelBMFont.create(CCFormatter.format("%d", waveNum), "GentiumGunnar20.fnt");
            MenuItemWithLabel waveButton = MenuItemWithLabel.createWithImage(labelAtlas, ammoSprite, this, "confirmCallback");

            
            /* Add wave to menu */
            mainMenuArr.add(waveButton);
            // The wave number doubles as the tag, which confirmCallback reports as the answer.
            // Wave tags are always at least 1, which keeps them apart from the cancel tag of 0.
            waveButton.setTag(waveNum);
            waveButton.setScaleX((float) (0.5 * GameState.getInstance().getScaleForDevice()));
            waveButton.setScaleY((float) (0.5 * GameState.getInstance().getScaleForDevice()));
            waveButton.label.setColor(GunnarExtensions.colorWhite);
            waveButton.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
            waveButton.setPosition(iconOffset);

            // The highlighted button is floor(currentWave/5). A current wave of 12 marks i=2, the
            // wave-10 button, and a wave of 0 marks nothing.
            if (currentWave > 0 && i == (int)(currentWave/5.0f)) {
                waveButton.setColor(GunnarExtensions.colorUmber);
            }

            /* Color the last wave option */
            if(i==maxRows-1) {
                // This runs after the umber check, so when the current wave falls on the last
                // button, amber wins.
                waveButton.setColor(GunnarExtensions.colorAmber);
            }

            /* Check to see if we need to advance to next row for the next target option */
            if ((((i + 1) % 4) == 0) && ((i + 1) < maxRows)) {
                //advance to new row
                iconOffset = CGPoint.ccp(0, iconOffset.y - (waveButton.getContentSize().height * waveButton.getScaleY()) - rowSpacing.y);
            }
            else {
                //advance icon to the right
                iconOffset = CGPoint.ccp(iconOffset.x + waveButton.getContentSize().width * waveButton.getScaleX() + rowSpacing.x, iconOffset.y);
            }
        }

        CCMenu mainMenu = CCMenu.menu();


        /* Load all of the items */
        for (CCMenuItem menuItem : mainMenuArr) {
            mainMenu.addItem(menuItem, 1);
        }

        // Reading element 0 needs at least one wave button. The reference size spans three button
        // steps in width and two in height, and it is used to center and place all three menus.
        CCMenuItem item = mainMenuArr.get(0);
        /* Determine original size of menu */
        CGSize originalSize = CGSize.make((item.getContentSize().width * item.getScaleX() + rowSpacing.x) * (4 - 1), (item.getContentSize().height * item.getScaleY() + rowSpacing.y) * (1 + 1));


        /* Set the menu to the correct position */
        CGSize size = CCDirector.sharedDirector().winSize();
        // Moves the wave grid left by half the reference width, so four buttons sit roughly
        // centered.
        mainMenu.setPosition(CGPoint.ccp(size.width / 2 - originalSize.width / 2, size.height / 2));

        mainMenu.setOrderHeight(50);
        menuRoot.addChild(mainMenu, 4, 2);
        // The wave buttons already belong to mainMenu, so the list is emptied and reused for the
        // world buttons.
        mainMenuArr.clear();

        int worldTier = getWorldTier();
        String worldSpriteName;
        /* Add the world */
        iconOffset = CGPoint.ccp(0, 75 * GameState.getInstance().getDeviceScale());
        for (int i = 0; i <= worldTier; i++) {
            worldSpriteName = NSString.formatString("Menu/world_select_button_%s.png", GameState.getInstance().getMapNameForWorld(i));

            /* Add world to menu */
            CCMenuItemImage levelButton = CCMenuItemImage.item(worldSpriteName, worldSpriteName, this, "selectWorldCallback");
            mainMenuArr.add(levelButton);
            // The tag is the world index that selectWorldCallback passes to setWorld.
            levelButton.setTag(i);
            levelButton.setScaleX(0.5f * GameState.getInstance().getDeviceScale());
            levelButton.setScaleY(0.5f * GameState.getInstance().getDeviceScale());
            levelButton.setPosition(iconOffset);

            /* Highlight the player's current world */
            if (GameState.getInstance().getWorld() != i) {
                levelButton.setColor(GunnarExtensions.colorMediumGray);
            }

            /* Advance icon to the right for next one */
            iconOffset = CGPoint.ccp(iconOffset.x + levelButton.contentSize().width * levelButton.scaleX() + 5 * GameState.getInstance().getDeviceScale(), iconOffset.y);
        }

        CCMenu worldMenu = CCMenu.menu();

        /* Load all of the items */
        for (CCMenuItem menuItem : mainMenuArr) {
            worldMenu.addItem(menuItem, 1);
        }
        worldMenu.setOrderHeight(90);
        // Preselects the current world, which is always in range because the buttons follow the
        // world index from 0 to the tier.
        worldMenu.doSelectItem(GameState.getInstance().getWorld());

        MenuItemWithLabel cancelButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Cancel", "GentiumGunnar19.fnt"),
                "Shop/side_button_bright.png", this, "confirmCallback");

        cancelButton.setScale(0.6f * GameState.getInstance().getScaleForDevice());
        cancelButton.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
        cancelButton.setPosition(CGPoint.ccp(originalSize.width / 2, -originalSize.height * 1.3f));
        // Tag 0 shares confirmCallback with the wave buttons, so the listener receives 0 as the
        // answer for cancel.
        cancelButton.setTag(0);

        CCMenu cancelMenu = CCMenu.menu();
        // Positions the cancel menu at the same origin as the world menu. Its button's own offset
        // of -1.3 reference heights places it below the wave grid.
        cancelMenu.setPosition(CGPoint.ccp(size.width / 2 - originalSize.width / 2, size.height / 2 + originalSize.height / 2));

        /* Cancel button */
        cancelMenu.addItem(cancelButton, 1);

        cancelMenu.setOrderHeight(10);
        cancelMenu.deselectMenuItem();
        menuRoot.addChild(cancelMenu, 4, 3);


        worldMenu.setPosition(CGPoint.ccp(size.width / 2 - originalSize.width / 2, size.height / 2 + originalSize.height / 2));
        menuRoot.addChild(worldMenu, 4, 1);


        CCMenuManager.sharedManager().setCurrentMenu(0);
    }

    public void showTitle(String title) {
        CCLabelBMFont labelAtlas = null;
        final float FADE_IN_VALUE = 1.0f;

        /* Set the title of the layer */
        CGSize size = CCDirector.sharedDirector().winSize();
        labelAtlas = CCLabelBMFont.create(title, "GentiumGunnar20.fnt");
        labelAtlas.setScale(FADE_IN_VALUE * GameState.getInstance().getScaleForDevice());
        labelAtlas.setPosition(CGPoint.ccp(size.width / 2, size.height * 0.9f));
        labelAtlas.setColor(ccColor3B.ccc3(255, 255, 255));

        this.addChild(labelAtlas, 4, 0);
    }

    public void rebuildMenus() {
        /* Clear out menu */
        for (int i = menuRoot.getChildren().size() - 1; i >= 0; i--) {
            CCNode node = menuRoot.getChildren().get(i);
            node.removeFromParentAndCleanup(true);
        }

        refreshWaveMenu();
    }

    public void confirmCallback(Object sender) {

        // The guard makes only the first press answer, since the callback is cleared right after
        // the reply.
        if (callback != null) {
            CCMenuItem item = (CCMenuItem) sender;

            HashMap data = new HashMap();
            data.put("kConfirmEventIndex", eventIndex);
            data.put("kConfirmEventAnswer", item.getTag());
            data.put("kConfirmEventTag", eventTag);

            // The dialog leaves the scene before onConfirm runs, so the listener sees it already
            // removed.
            this.removeFromParentAndCleanup(true);
            callback.onConfirm(data);
            callback = null;
        }
    }

    public void selectWorldCallback(Object sender) {
        /* Button Pressed Sound Effect */
        MyAudioEngine.getInstance().playEffect("SoundFX/ButtonPressed.wav", 3);

        CCMenuItem menuItem = (CCMenuItem)sender;
        int menuIdx = menuItem.getTag();

        /* Set this selected world for our player */
        GameState.getInstance().setWorld(menuIdx);

        /* Rebuild the menus to reflect this */
        rebuildMenus();
    }
}
