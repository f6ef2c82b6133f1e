/*
 * Builds a shelf of the active quests. buildItemShelves gets the quests from GameState and stacks
 * one card per quest, from just below the header downward. Each card comes from createQuestNode,
 * which draws a background with the quest's title, description, progress and XP reward, plus a
 * coin icon and gold amount when there is gold. Its labels and icon are also registered in the
 * layer's inherited lists, and the final stacked height is written to bounds.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.Quest;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class QuestsShelfLayer extends GenericShelfLayer
{
	public static QuestsShelfLayer create()
	{
		return new QuestsShelfLayer();
	}
	
	/**
	 * layer may be null, in which case the card is built but nothing is registered.
	 * displayProgress adds the count/total text. Every element is a child of the background
	 * sprite, so positions are in its unscaled texture space and shrink with its 0.5 device scale.
	 */
	public static CCNode createQuestNode(Quest quest, QuestsShelfLayer layer, boolean displayProgress)
	{
		final CGPoint texturePadding = CGPoint.ccp(30, 18);
		
		//--- create node
		
		CCNode questNode = CCNode.node();
		
		//--- Title
		
		final CCLabelBMFont titleLabel = CCLabelBMFont.create(quest.questName, "GentiumGunnar30.fnt");
		titleLabel.setScale(1.0f);	
		
		//---- Background image
		
		CCSprite bgImage;
		bgImage = CCSprite.sprite("Shop/ShelfBackground.png");
		bgImage.setAnchorPoint(CGPoint.ccp(0,0));
		bgImage.setScale(0.5f * GameState.getInstance().getDeviceScale());
		
		// Add background
		
		questNode.addChild(bgImage, 0);
		// The card's content size is the unscaled background size, which buildItemShelves uses for
		// stacking.
		questNode.setContentSize(bgImage.contentSize());
		
		//---- Add title
		
		titleLabel.setPosition(CGPoint.ccp(texturePadding.x,  bgImage.contentSize().height - texturePadding.y * 1 - titleLabel.contentSize().height * 0.8f * titleLabel.scaleY()));
		titleLabel.setAnchorPoint(CGPoint.ccp(0, 0));
		titleLabel.setColor(GunnarExtensions.colorBlack);
		if (layer != null) layer.labels.add(titleLabel);
		bgImage.addChild(titleLabel, 0);

		//---- Add label
		
		final CCLabelBMFont descriptionLabel = CCLabelBMFont.create(quest.questDescription, "GentiumGunnar20.fnt");
		descriptionLabel.setScale(1.0f);
		// The description hangs from 1 point below the title's base, anchored at its top-left.
		descriptionLabel.setPosition(CGPoint.ccp(texturePadding.x, titleLabel.getPosition().y -1.0f));
		descriptionLabel.setAnchorPoint(CGPoint.ccp(0, 1));
		descriptionLabel.setColor(GunnarExtensions.colorBlack);
		if (layer != null) layer.labels.add(descriptionLabel);
		bgImage.addChild(descriptionLabel, 0);
		
		//---- Coin icon
		
		CCSprite priceImage;
		priceImage = CCSprite.sprite(NSString.formatString("Shop/coin.png"));
		priceImage.setScale(1.0f);
		// The coin is anchored top-right, inset 30 from the right edge, with its bottom 22 points
		// above the card's bottom.
		priceImage.setPosition(CGPoint.ccp(bgImage.contentSize().width - texturePadding.x, texturePadding.y + 4 + priceImage.contentSize().height * priceImage.scaleY()));
		priceImage.setAnchorPoint(CGPoint.ccp(1, 1));
		
		if (quest.goldReward <= 0)
		{
			// The coin is still added and registered; it is only hidden.
			priceImage.setVisible(false);
		}
		
		if (layer != null) layer.currencyIcons.add(priceImage);
		bgImage.addChild(priceImage, 0);

		//---- Add progress and reward label
		
		String labelText;
		
		if (displayProgress)
		{
			labelText = NSString.formatString("Progress:%d/%d    Reward: %d XP", quest.count, quest.totalCount, quest.xpReward);
		}
		else
		{
			labelText = NSString.formatString("Reward: %d XP", quest.xpReward);
		}
				
		CCLabelBMFont priceLabel;
		if (quest.goldReward > 0)
		{
			// Example: progress 3 of 10, 100 XP and 50 gold gives "Progress:3/10    Reward: 100 XP
			// 50", ending just left of the coin.
			priceLabel = CCLabelBMFont.create(NSString.formatString("%s     %d", labelText, quest.goldReward), "GentiumGunnar20.fnt");
		}
		else
		{
			priceLabel = CCLabelBMFont.create(labelText, "GentiumGunnar20.fnt");
		}

		// The label's right edge sits 6 points left of the coin, and its top 4 points above the
		// coin's top.
		priceLabel.setPosition(CGPoint.ccp(bgImage.contentSize().width - 6 - priceImage.contentSize().width * priceImage.scaleX() - texturePadding.x, priceImage.getPosition().y + 4));
		priceLabel.setAnchorPoint(CGPoint.ccp(1, 1));
		
		priceLabel.setScale(1.0f);
		
		priceLabel.setColor(GunnarExtensions.colorBlack);
		
		if (layer != null) layer.priceLabels.add(priceLabel);
		bgImage.addChild(priceLabel, 0);
	
		return questNode;
	}
	
	@Override
	public void buildItemShelves() 
	{
		setIsEnabled(false);
		
		//----
		
		final CGSize size = CCDirector.sharedDirector().winSize();
		final GameState gameState = GameState.getInstance();
		
		final CGPoint texturePadding = CGPoint.ccp(28, 4);
		// Only the horizontal padding scales with the device; the 4-point gap between cards does
		// not.
		texturePadding.x *= GameState.getInstance().getDeviceScale();
		
		// The height starts at twice the window but is overwritten with the stacked height at the
		// end.
		bounds = CGRect.make(0, 0, size.width, size.height * 2);
		
		// Measured down from the window top: with a 60-point header and device scale 1, the first
		// card's top lies 90 points below the top.
		int currentHeight = (int)(gameState.mainLoadoutLayer.headerHeight + 30 * gameState.getDeviceScale());
		
		for (Quest quest : (ArrayList<Quest>) GameState.getInstance().getActiveQuests())
		{	
			//---- Quest node
			
			final CCNode questNode = createQuestNode(quest, this, true);
			
			questNode.setScale(0.5f * GameState.getInstance().getDeviceScale());
			questNode.setPosition(CGPoint.ccp(texturePadding.x, size.height - currentHeight));
			questNode.setAnchorPoint(CGPoint.ccp(0, 1));
			addChild(questNode, 4);

			//---
			
			currentHeight += texturePadding.y + questNode.contentSize().height * questNode.scaleY();
		}

		//----
		
		bounds.size.height = currentHeight;
	}

	@Override
	public void resetLayout()
	{
		
	}
}
