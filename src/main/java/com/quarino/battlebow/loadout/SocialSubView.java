/*
 * Builds the Social screen once, in the constructor: a stretched stone background, the sapphire
 * shelf, a title, then one row per social action and a final Stats row. Each row's button carries
 * its row index as its tag. socialButtonPressed reads that tag back and maps it through
 * LoadoutLayer.sapphireTagValues to decide what to open. It then uses the same index as a bit in
 * GameState's socialActionsTaken mask, so each paying action credits its sapphire only once. The
 * Stats button hands over to the main loadout layer.
 */
package com.quarino.battlebow.loadout;

import android.content.Intent;
import android.net.Uri;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.loadout.LoadoutLayer.getSapphireTags;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * The Social tab: a button per getSapphireTags action before kTagSocialGetSapphireButtonCount,
 * each paying one sapphire the first time it is used (socialActionsTaken keeps a bit per action),
 * and the way to the Stats screen.
 */
public class SocialSubView extends CCLayer
{
    // Button text and caption, in getSapphireTags order; the Rate caption is GameState.appRateText.
    private static final String[][] texts = {
        { "Tweet", "Tweet about the game, +1 Sapphire: " },
        { "Rate", null },
        { "Follow", "Follow the game, +1 Sapphire: " },
        { "Contact", "Contact the developer: " },
        { "Like", "Like the game, +1 Sapphire: " },
        { "Tapjoy", "Earn free Sapphires: " },
    };

    public static SocialSubView create()
    {
        return new SocialSubView();
    }

    public SocialSubView()
    {
        buildLayout();
    }

    private void buildLayout()
    {
        // Layout is in window points, and scale multiplies the fixed sizes so margins and fonts
        // grow with the device.
        CGSize s = CCDirector.sharedDirector().winSize();
        float scale = GameState.getInstance().getDeviceScale();

        CCSprite background = CCSprite.sprite("Shop/stone_background.png");
        background.setAnchorPoint(CGPoint.ccp(0, 0));
        // X and Y are scaled separately, so the background fills the whole window even when its
        // aspect ratio differs.
        background.setScaleX(s.width / background.contentSize().width);
        background.setScaleY(s.height / background.contentSize().height);
        addChild(background, 0, 7);
        // The shelf (z 2) sits above the background and below the title and rows (z 3 and 5).
        addChild(JewelsShelf.create(), 2, 11);

        CCLabelBMFont titleLabel = CCLabelBMFont.create("SOCIAL", "GentiumGunnarShadow30.fnt");
        titleLabel.setScale(scale);
        titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
        // Anchored at its top centre, the title hangs just below the loadout layer's top margin.
        titleLabel.setPosition(CGPoint.ccp(s.width / 2.0f, s.height - GameState.getInstance().mainLoadoutLayer.topMargin));
        addChild(titleLabel, 3);

        // Rows run down from under the title, each button right-aligned with its caption on its
        // left, as in OptionsSubView. Tapjoy is listed only while it is reachable.
        CCMenu menu = CCMenu.menu();
        // The first row starts 10 scaled points under the title's bottom edge.
        float y = titleLabel.getPosition().y - GunnarExtensions.getScaledHeight(titleLabel) - 10 * scale;
        // count is both the number of action rows and the tag of the Stats row, which is why the
        // loop runs through it inclusively.
        int count = getSapphireTags.kTagSocialGetSapphireButtonCount.ordinal();
        for (int tag = 0; tag <= count; tag++)
        {
            // A skipped row leaves y unchanged, so no gap appears where the Tapjoy row would be.
            if (tag == getSapphireTags.kTagSocialGetSapphireTapjoy.ordinal() && !GameState.getInstance().getTapjoyIsReachable()) continue;
            // The row after the actions leads to the Stats screen.
            boolean stats = tag == count;
            MenuItemWithLabel button = MenuItemWithLabel.createWithImage(CCLabelBMFont.create(stats ? "Stats" : texts[tag][0], "GentiumGunnar19.fnt"),
                    "Shop/side_button_bright.png", this, stats ? "statsButtonPressed" : "socialButtonPressed");
            // The tag is the loop index, and socialButtonPressed relies on it to find both the
            // action and its reward bit.
            button.setTag(tag);
            button.setScale(0.6f * scale);
            button.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
            // Buttons are right-aligned 34 scaled points from the window's right edge and hang
            // down from y.
            button.setPosition(CGPoint.ccp(s.width - 34 * scale, y));
            menu.addItem(button);

            String caption = stats ? "Your statistics: " : (texts[tag][1] != null ? texts[tag][1] : GameState.appRateText + " ");
            CCLabelBMFont label = CCLabelBMFont.create(caption, "GentiumGunnar20.fnt");
            label.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
            label.setScale(0.6f * scale);
            // The caption ends where the button starts and drops a quarter of the button's height
            // to line up with the button's text.
            label.setPosition(CGPoint.ccp(s.width - 34 * scale - GunnarExtensions.getScaledWidth(button), y - 0.25f * GunnarExtensions.getScaledHeight(button)));
            addChild(label, 5);

            // Rows step down by 1.4 button heights, which leaves 0.4 of a height between rows.
            y -= 1.4f * GunnarExtensions.getScaledHeight(button);
        }
        // With the menu at the origin, each item's position is in the layer's own coordinates.
        menu.setPosition(CGPoint.ccp(0, 0));
        menu.setAnchorPoint(CGPoint.ccp(0, 0));
        addChild(menu, 5);
    }

    public void socialButtonPressed(Object sender)
    {
        // The sender is the pressed button, and its tag is the row index set in buildLayout.
        int tag = ((CCNode) sender).getTag();
        GameState gs = GameState.getInstance();
        switch (LoadoutLayer.sapphireTagValues[tag])
        {
            case kTagSocialGetSapphireTweet:
            case kTagSocialGetSapphireFollow:
            case kTagSocialGetSapphireLike:
                // Tweet, Follow and Like all open the same share text, then go on to the reward
                // check.
                gs.share("I am fighting demons " + GameState.shareMessage);
                break;
            case kTagSocialGetSapphireRate:
                // Rate opens the store link and, like the shares, goes on to the reward check.
                CCDirector.sharedDirector().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GameState.appLinkUrl)));
                break;
            case kTagSocialContactDeveloper:
                CCDirector.sharedDirector().getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                // Contacting returns before the reward check, so it never pays.
                return;
            default:
                // Any other action, Tapjoy included, opens nothing here and pays nothing.
                return;
        }
        // Each rewarded action pays once.
        int bit = 1 << tag;
        if ((gs.getSocialActionsTaken() & bit) == 0)
        {
            // The bit is stored before the sapphire is added, so a second press finds the bit set
            // and skips the credit.
            gs.setSocialActionsTaken(gs.getSocialActionsTaken() | bit);
            gs.addJewels(1);
        }
    }

    public void statsButtonPressed(Object sender)
    {
        // Switching screens is left to the main loadout layer, reached through GameState.
        GameState.getInstance().mainLoadoutLayer.showStatsSubview();
    }
}
