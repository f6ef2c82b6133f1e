/*
 * Builds the quests screen of the loadout menu: a window-filling background, a Reload button and a
 * fresh QuestsShelfLayer. Pressing Reload pauses the main loadout layer with onExit and puts a
 * ConfirmLayer popup on the main menu layer. When the popup is answered, onConfirm resumes the
 * loadout layer, then starts a purchase or switches subview depending on the popup's index and
 * answer. onEnter shows a one-time tutorial popup, and reloadShelf swaps quests 0 to 3 and
 * rebuilds the shelf.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Map;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class QuestsSubView extends CCLayer implements MenuConfirmProtocol {

    public QuestsSubView() {
        super();
        init();
    }

    public static QuestsSubView create() {
        return new QuestsSubView();
    }

    // ---------------------------------------------------------------------
    //
    // init
    //
    // ---------------------------------------------------------------------
    private void init() {
        CGSize winSize = CCDirector.sharedDirector().winSize();

        // Background
        CCSprite backgroundSprite = CCSprite.sprite("Shop/shop_background.png");
        backgroundSprite.setAnchorPoint(CGPoint.ccp(0, 0));
        backgroundSprite.setPosition(CGPoint.ccp(0, 0));
        // Each axis is scaled on its own so the sprite fills the window exactly; a 480-wide
        // texture on a 960-wide window gets scaleX 2.
        backgroundSprite.setScaleX(winSize.width / backgroundSprite.contentSize().width);
        backgroundSprite.setScaleY(winSize.height / backgroundSprite.contentSize().height);
        addChild(backgroundSprite, 0, 4);

        // Reload Button
        addReloadButton();

        // Add shelf layer with the quests
        addChild(QuestsShelfLayer.create(), 1);
    }

    // MENU CARD RESULT:

    @Override
    public void onConfirm(Map info) {
        // Resumes the loadout layer that was paused with onExit when the popup was shown; this
        // runs for every answer, including ones that match no branch below.
        GameState.getInstance().mainLoadoutLayer.onEnter();
        int result = (Integer) info.get("kConfirmEventAnswer");
        int index = (Integer) info.get("kConfirmEventIndex");
        // Index is the value passed to ConfirmLayer.create; 1 is the reload prompt, while the
        // index-0 "not enough" notice falls through with no action.
        if (index == 1) {
            // Jewels are checked again because the balance can change while the popup is open.
            if (result == 1 && GameState.getInstance().getJewels() >= 1) {
                GameState.getInstance().startCurrencyPurchase(1, 3, null);
            }
        } else if (index == 2) {
            if (result == 2) {
                GameState.getInstance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonCoins.ordinal());
            }
        }
    }

    // ---------------------------------------------------------------------
    //
    // Reload Button
    //
    // ---------------------------------------------------------------------
    public void addReloadButton() {
        CGSize winSize = CCDirector.sharedDirector().winSize();
        CGPoint buttonPosition = CGPoint.ccp(25, 1);
        CGPoint labelPosition = CGPoint.ccp(2, 2);

        // Only the x offset is scaled; at device scale 2 the button sits 50 points from the left
        // edge.
        buttonPosition.x *= GameState.getInstance().getDeviceScale();
        labelPosition = CGPoint.ccpMult(labelPosition, GameState.getInstance().getDeviceScale());

        // Reload button with label
        MenuItemWithLabel itemWithLabel = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Reload", "GentiumGunnar30.fnt"),
                "Shop/side_button_bright.png", this, "reloadButtonCallback");
        itemWithLabel.setScale(GameState.getInstance().getDeviceScale() * 0.6f);
        itemWithLabel.setAnchorPoint(CGPoint.ccp(0, 1));

        // With anchor (0,1) this places the button's top-left corner 1 point below the loadout top
        // bar.
        itemWithLabel.setPosition(CGPoint.ccp(buttonPosition.x, winSize.height - buttonPosition.y - GameState.getInstance().mainLoadoutLayer.topBarHeight));
        // The label scale applies on top of the item's own scale, so the text ends up at
        // deviceScale * 0.36.
        itemWithLabel.label.setScale(0.6f);
        CCMenu menu = CCMenu.menu(itemWithLabel);
        menu.setPosition(CGPoint.ccp(0, 0));
        menu.setAnchorPoint(CGPoint.ccp(0, 0));
        menu.setOrderHeight(80);
        addChild(menu, 5, 6);
    }

    // ---------------------------------------------------------------------
    //
    // Reload Shelf
    //
    // ---------------------------------------------------------------------
    public void reloadShelf() {
        // Replaces quests 0 to 3 before the shelf is rebuilt, so the new layer shows the new
        // quests.
        for (int i = 0; i < 4; i++) {
            GameState.getInstance().replaceQuest(i);
        }

        for (int i = 0; i < children_.size(); i++) {
            CCNode node = children_.get(i);
            if (node.getClass().equals(QuestsShelfLayer.class)) {
                removeChild(node, true);
            }
        }
        // Z-order 1 keeps the shelf above the background (0) and below the Reload menu (5).
        addChild(QuestsShelfLayer.create(), 1);
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // Show tutorials?
        if (GameState.getInstance().mainLoadoutLayer.isRunning()) {
            // Bit 0x10 is the same flag as the 16 added next, so this tutorial is shown once.
            if ((GameState.getInstance().getTutorialsShown() & 0x10) == 0) {
                GameState.getInstance().addTutorialShown(16);
                ArrayList buttons = new ArrayList();

                buttons.add("OK");
                InfoLayer info = InfoLayer.create(NSString.formatString("Quests\n\n" + "Here you can find a list of active quests.\n" + "You will be rewarded with XP and Gold when\n" + "a quest is accomplished."),
                        GameState.getInstance().mainLoadoutLayer, -1, this);
                info.showTitle("Tutorial");
                info.addButtons(buttons);
                // Pauses the loadout layer while the tutorial is shown; passing this as delegate
                // lets the answer reach onConfirm, which resumes it.
                GameState.getInstance().mainLoadoutLayer.onExit();
                GameState.getInstance().getMainMenuLayer().addChild(info, 3005);
            }
        }
    }

    public void reloadButtonCallback(Object sender) {
        // Both branches pause the loadout layer and show the popup at z 3005; they differ in the
        // buttons offered and in the index that tells onConfirm which prompt was answered.
        if (GameState.getInstance().getJewels() < 1) {
            ArrayList buttons = new ArrayList();
            buttons.add("OK");
            ConfirmLayer cl = ConfirmLayer.create(NSString.formatString("Reloading Quests costs\n%d Sapphire.\nNot enough Sapphires.", 1),
                    GameState.getInstance().mainLoadoutLayer, 0, this);
            cl.addButtons(buttons);

            // Disable the loadout layer while the popup is shown
            GameState.getInstance().mainLoadoutLayer.onExit();
            GameState.getInstance().getMainMenuLayer().addChild(cl, 3005);
        } else {
            ArrayList buttons = new ArrayList();
            buttons.add("CANCEL");
            buttons.add("YES");

            ConfirmLayer cl = ConfirmLayer.create(NSString.formatString("Reloading Quests costs\n%d Sapphire.\nProgress of current quests\nwill be lost.\nAre you sure?", 1),
                    GameState.getInstance().mainLoadoutLayer, 1, this);
            cl.addButtons(buttons);

            // Disable the loadout layer while the popup is shown
            GameState.getInstance().mainLoadoutLayer.onExit();
            GameState.getInstance().getMainMenuLayer().addChild(cl, 3005);
        }
    }
}
