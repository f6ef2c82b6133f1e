/*
 * Shows the player's jewel count in the top-right corner of the loadout screen: a sapphire sprite,
 * a number label to its left, and a plate drawn behind them. The construction lays out the
 * children once. While the node is on stage, it listens to GameState property changes and rewrites
 * the label text when a "jewels" event arrives. The label is looked up again by its tag, so
 * buildLayout must run before any refresh.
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

public class JewelsShelf extends CCNode implements PropertyChangeListener {

    public JewelsShelf() {
        init();
    }

    public static JewelsShelf create() {
        return new JewelsShelf();
    }


    private void init() {
        buildLayout();

    }

    /**
     * The count is formatted with no decimals, so a jewel value of 12.6 shows as "13".
     */
    public void updateJewelCount(boolean animated) {
        // Tag 9 is the jewel total label added in buildLayout()
        ((CCLabelBMFont) getChildByTag(9)).setString(CCFormatter.format("%.0f", GameState.getInstance().getJewels()));
    }

    public void buildLayout() {
        CGSize size = CCDirector.sharedDirector().winSize();

        CGPoint spacing = CGPoint.make(5, 0);
        CGPoint marginFromRight = CGPoint.make(6, 0);
        // Both offsets start in base units and are scaled by the device factor; their y parts are
        // 0 and stay 0.
        spacing.x *= GameState.getInstance().getScaleForDevice();
        marginFromRight.x *= GameState.getInstance().getScaleForDevice();
        spacing.y *= GameState.getInstance().getScaleForDevice();
        marginFromRight.y *= GameState.getInstance().getScaleForDevice();

        CCLabelBMFont jewelTotalLabel = CCLabelBMFont.create("00", "GentiumGunnar20.fnt");
        CCSprite jewelSprite = CCSprite.sprite("Shop/sapphire.png");
        addChild(jewelTotalLabel, 6, 9);
        addChild(jewelSprite, 6, 10);


        jewelSprite.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
        // The sprite's top-right corner sits spacing.x in from the window's right edge, lowered by
        // the layer's topOffset and by the sprite's own scaled height.
        jewelSprite.setPosition(CGPoint.ccp(
                (size.width - spacing.x),
                (size.height - GameState.getInstance().mainLoadoutLayer.topOffset - jewelSprite.getContentSize().height * jewelSprite.getScaleY())
        ));
        jewelSprite.setAnchorPoint(CGPoint.ccp(1, 1));
        // The label's right edge sits left of the sprite by the sprite's scaled width plus the
        // margin, and its top lines up with the sprite's.
        jewelTotalLabel.setPosition(CGPoint.ccp(jewelSprite.getPosition().x - marginFromRight.x - jewelSprite.getContentSize().width * jewelSprite.getScaleX(), jewelSprite.getPosition().y - marginFromRight.y));
        jewelTotalLabel.setAnchorPoint(CGPoint.ccp(1, 1));
        jewelTotalLabel.setScale(0.6f * GameState.getInstance().getScaleForDevice());
        jewelTotalLabel.setString(CCFormatter.format("%.0f", GameState.getInstance().getJewels()));

        CCSprite jewelSidePlate = CCSprite.sprite("Shop/side_plate.png");
        jewelSidePlate.setScale(GameState.getInstance().getScaleForDevice() * 0.5f);
        // The plate shares the sprite's position and anchor, and its z-order of 5 draws it under
        // the z-order 6 children.
        jewelSidePlate.setPosition(jewelSprite.getPosition());
        jewelSidePlate.setAnchorPoint(CGPoint.ccp(1, 1));
        addChild(jewelSidePlate, 5, 11);

        updateJewelCount(false);

    }

    @Override
    public void onEnter() {
        super.onEnter();
        GameState.getInstance().addPropertyChangeListener(this);
        GameState.getInstance().onPause();
    }


    @Override
    public void onExit() {
        super.onExit();
        // Paired with the listener added in onEnter.
        GameState.getInstance().removePropertyChangeListener(this);
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Matching is case-insensitive, and any other property name is ignored.
        if (event.getPropertyName().equalsIgnoreCase("jewels")) {
            updateJewelCount(false);
        }
    }
}
