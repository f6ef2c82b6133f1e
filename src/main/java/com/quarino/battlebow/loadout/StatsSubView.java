/*
 * Shows the player's statistics as a loadout subview over a stretched stone background, with a
 * title, a multi-line stats label and Back and Tweet buttons. The constructor adds the background
 * and title at once, then schedules initStatsView to run once after 0.1 s to add the stats label
 * and the buttons. createBackButton must run after createStatsLabel, because the buttons are
 * placed from the stats label's position and height. Tweet shares a summary through GameState,
 * pauses the loadout layer and shows an InfoLayer, and onConfirm resumes the loadout layer. Every
 * value shown is read from the GameState singleton.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;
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
import org.cocos2d.utils.javolution.MathLib;

public class StatsSubView extends CCLayer implements MenuConfirmProtocol
{
    /**
     * Stays null until initStatsView runs, and createBackButton reads it to place the buttons.
     */
    private CCLabelBMFont statsLabel;
    private CCLabelBMFont titleLabel;

    public StatsSubView()
    {
        buildLayout();
    }

    public static StatsSubView create()
    {
        return new StatsSubView();
    }

    @Override
    public void onConfirm(Map optionalData)
    {
        // Resumes the loadout layer that showLayer paused with onExit; optionalData is not read.
        GameState.instance().mainLoadoutLayer.onEnter();
    }

    /**
     * show the new informationlayer
     *
     * @param layer cclayer to be shown
     */
    private void showLayer(CCLayer layer)
    {
        GameState.instance().mainLoadoutLayer.onExit(); // pause the loadout layer
        GameState.instance().getMainMenuLayer().addChild(layer, 3005); // add infolayer
    }

    /**
     * Creates the layout
     */
    private void buildLayout()
    {
        CGSize s = CCDirector.sharedDirector().winSize();

        // bg
        CCSprite backGroundPlain = CCSprite.sprite("Shop/stone_background.png");
        backGroundPlain.setAnchorPoint(CGPoint.ccp(0, 0));
        backGroundPlain.setPosition(CGPoint.ccp(0, 0));
        // Each axis is scaled on its own so the texture fills the window exactly, so its aspect
        // ratio is not kept.
        backGroundPlain.setScaleX(s.width / backGroundPlain.contentSize().width);
        backGroundPlain.setScaleY(s.height / backGroundPlain.contentSize().height);
        // Z-order 0 keeps the background behind the title and stats label at 3 and the menu at 5.
        addChild(backGroundPlain, 0, 7);
        setIsTouchEnabled(true);
        createTitle();
        // Scheduled by method name; initStatsView unschedules itself on its first call, so it runs
        // only once.
        schedule("initStatsView", 0.1f);
    }

    /**
     * creates the statistics title
     */
    public void createTitle()
    {
        CGSize s = CCDirector.sharedDirector().winSize();

        titleLabel = CCLabelBMFont.create("STATISTICS", "GentiumGunnar30.fnt");
        titleLabel.setScale(1.0f * GameState.instance().getDeviceScale());
        titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        // With a top-center anchor, the title's top edge sits topMargin below the window top.
        titleLabel.setPosition(CGPoint.ccp(s.width / 2.0f, s.height - GameState.instance().mainLoadoutLayer.topMargin));
        titleLabel.setColor(GunnarExtensions.colorWhite);
        addChild(titleLabel, 3);
    }

    /**
     * back button callback
     *
     * @param sender the pressed button
     */
    public void backButtonCallback(Object sender)
    {
        // Passes the ordinal of the social tag, so Back switches the loadout layer to that
        // subview.
        GameState.instance().mainLoadoutLayer.showSubview(LoadoutLayer.menuButtonTags.kTagMenuButtonSocial.ordinal());
    }

    /**
     * create stats label
     */
    public void createStatsLabel()
    {
        // Only the y part, scaled by device scale, is used below, as the gap between the title and
        // the stats.
        CGPoint offset = CGPoint.ccp(42.0f, 5.0f);
        offset.x *= GameState.instance().getDeviceScale();
        offset.y *= GameState.instance().getDeviceScale();
        CGSize s = CCDirector.sharedDirector().winSize();
        // Whole hours, floored; for 7384 s, 7384 / 3600 = 2.05, so hours is 2.
        double hours = MathLib.floor((float) (GameState.instance().getStats().timePlayed / 3600.0));
        // Truncates seconds to whole seconds, drops full hours, then converts the rest to whole
        // minutes; 7384 s gives 184 / 60 = 3, which "%02.0f" prints as "03", so the label reads
        // "2:03 h".
        double minutes = (long) (GameState.instance().getStats().timePlayed) % (long) (3600.0) / 60;
        String timeString = NSString.formatString("%.0f:%02.0f h", hours, minutes);
        // Dividing by at least 1 avoids a zero divisor when no shots were fired, giving 0%; 45
        // hits of 60 shots gives 75.00.
        double accuracy = GameState.instance().getStats().totalShotsHit / MathLib.max(1.0, GameState.instance().getStats().totalShotsFired) * 100.0;
        // The arguments follow the placeholders in order, with timeString filling "%s" and the
        // rank title and rank filling "Rank: %s (%d)".
        statsLabel = CCLabelBMFont.create(NSString.formatString("Overall:\nWaves survived: %.0f\nAccuracy: %.2f%%\nDemons slain: %.0f\nEndboss kills: %.0f\n\nTime played: %s\nLevel-Ups gained: %.0f\nQuests finished: %.0f\nRank: %s (%d)\nLoot Drop Chance: +%d%%",
                GameState.instance().getStats().totalWaves, accuracy, GameState.instance().getStats().totalKills,
                GameState.instance().getStats().demonlordKills, timeString, GameState.instance().getStats().levelGains,
                GameState.instance().getStats().questsFinished, GameState.instance().getRankTitle(), GameState.instance().getRank(),
                GameState.instance().getRankBonus()), "GentiumGunnar20.fnt");
        statsLabel.setScale(0.7f * GameState.instance().getDeviceScale());
        statsLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        // The label's top edge goes below the title: window top, minus topMargin, minus the
        // title's scaled height, minus the scaled gap.
        statsLabel.setPosition(CGPoint.ccp(s.width / 2.0f, s.height - GameState.instance().mainLoadoutLayer.topMargin - GunnarExtensions.getScaledHeight(titleLabel) - offset.y));
        statsLabel.setColor(GunnarExtensions.colorWhite);
        addChild(statsLabel, 3);
    }

    /**
     * creates the back button
     */
    public void createBackButton()
    {
        CGSize s = CCDirector.sharedDirector().winSize();
        CGPoint backButtonOffset = CGPoint.ccp(42.0f, 20.0f);
        backButtonOffset.x *= GameState.instance().getDeviceScale();
        backButtonOffset.y *= GameState.instance().getDeviceScale();
        CCLabelBMFont backLabel = CCLabelBMFont.create("Back", "GentiumGunnar30.fnt");
        MenuItemWithLabel backButton = MenuItemWithLabel.createWithImage(backLabel, "Shop/side_button_bright.png", this, "backButtonCallback");
        backButton.setScale(0.6f * GameState.instance().getDeviceScale());
        backButton.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        // The stats label is anchored at its top, so its y minus its scaled height is its bottom
        // edge, and the buttons hang one scaled offset below it.
        backButton.setPosition(CGPoint.ccp(s.width / 2.0f, statsLabel.getPosition().y - GunnarExtensions.getScaledHeight(statsLabel) - backButtonOffset.y));
        backButton.label.setScale(0.7f); // scale relative to menu
        CCLabelBMFont tweetLabel = CCLabelBMFont.create("Tweet", "GentiumGunnar30.fnt");
        MenuItemWithLabel tweetButton = MenuItemWithLabel.createWithImage(tweetLabel, "Shop/side_button_bright.png", this, "toggleTweetButton");
        // Copies Back's scale so both buttons are the same size, which the placement beside Back
        // depends on.
        tweetButton.setScale(backButton.getScale());
        tweetButton.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        // Beside Back, one button width and the offset to its right; the tag 1 makes it share.
        tweetButton.setPosition(CGPoint.ccp(backButton.getPosition().x + GunnarExtensions.getScaledWidth(backButton) + backButtonOffset.y, backButton.getPosition().y));
        tweetButton.setTag(1);
        tweetButton.label.setScale(0.7f);
        CCMenu menu = CCMenu.menu(backButton, tweetButton);
        // With the menu at the origin, the item positions set above count as layer coordinates.
        menu.setPosition(CGPoint.ccp(0, 0));
        menu.setAnchorPoint(CGPoint.ccp(0, 0));
        addChild(menu, 5);
    }

    /**
     * init stats gui with delay
     *
     * @param dt elapsed time
     */
    public void initStatsView(float dt)
    {
        // Unscheduling first stops the timer from firing again and adding a second label and menu.
        unschedule("initStatsView");
        createStatsLabel();
        createBackButton();
    }

    public void toggleTweetButton(Object sender)
    {
        // Only the sender with tag 1, the Tweet button, shares; any other tag does nothing.
        int button = ((CCNode) sender).getTag();
        if (button == 1)
        {
            // Each stat is boxed as a Double to fill a "%.0f" placeholder; the rank title and the
            // link fill the last two "%s".
            String tweet = NSString.formatString("My #Battlebow stats: %.0f waves, %.0f demons, %.0f quests, %.0f demonlords, rank:%s %s",
                    Double.valueOf(GameState.instance().getStats().totalWaves),
                    Double.valueOf(GameState.instance().getStats().totalKills),
                    Double.valueOf(GameState.instance().getStats().questsFinished),
                    Double.valueOf(GameState.instance().getStats().demonlordKills),
                    GameState.instance().getRankTitle(), "http://link.example/game");
            GameState.instance().share(tweet);
            ArrayList<String> buttons = new ArrayList<String>();
            buttons.add("OK");
            // Passes this StatsSubView, whose onConfirm resumes the loadout layer that showLayer
            // pauses.
            final InfoLayer layer = InfoLayer.create(NSString.formatString("Sharing..."), GameState.instance().mainLoadoutLayer, 0, this);
            layer.addButtons(buttons);
            showLayer(layer);
        }
    }
}
