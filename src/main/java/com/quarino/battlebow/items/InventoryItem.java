/*
 * Menu item that shows an item's sprite over an InventorySlot, plus optional arrow and cancel-mark
 * overlays. Construction copies only the item's id and sprite names from the EquippableItem. The
 * slot field must be set before snapToSlot or animateToSlot, which do nothing while it is null.
 */
package com.quarino.battlebow.items;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.types.CGPoint;

public class InventoryItem extends CCMenuItem
{
	public CCSpriteSheet spriteSheet;
	public CCSprite itemSprite;
	public CCSprite arrowSprite;
	public CCSprite cancelSprite;
	
	public int itemId;
	public InventorySlot slot;
	
	public InventoryItem(EquippableItem item)
	{
		super(null, null);
		setItem(item);
	}
	
	public static InventoryItem create(EquippableItem item)
	{
		return new InventoryItem(item);
	}
	
	private void setItem(EquippableItem item)
	{
		// With a null item no sprites are made, itemId stays 0 and the content size is never set.
		if (item != null)
		{
		    setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		    
		    spriteSheet = CCSpriteSheet.spriteSheet(NSString.formatString("Shop/%s.png", item.spriteSheetName));
		    spriteSheet.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		    addChild(spriteSheet, 0);
		    
		    // The true flag looks the name up as a sprite frame, so the frames ItemData adds from
		    // Shop/items.plist must already be loaded.
		    itemSprite = CCSprite.sprite(NSString.formatString("%s.png", item.spriteName), true);
		    itemSprite.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		    spriteSheet.addChild(itemSprite, 0);
		            
		    // Content size is the unscaled sprite size, so the placement math below multiplies it
		    // by getScaleX and getScaleY.
		    setScale(0.5f * GameState.getInstance().getScaleForDevice());
		    setContentSize(itemSprite.getContentSize());
		    
		    itemId = item.itemId;
		}
	}
	
	public void snapToSlot()
	{
	    if (slot != null)
	    {
	        // Centres the item on the slot, treating both positions as lower-left corners: slot x
	        // 100, width 80 and scale 1 give centre 140; an item 64 wide at scale 0.5 has
	        // half-width 16, so x becomes 124.
	        this.setPosition(CGPoint.ccp(
	                           (float)(slot.getPosition().x + (slot.getContentSize().width * slot.getScaleX() * 0.5) - (this.getContentSize().width * this.getScaleX() * 0.5)),
	                           (float)(slot.getPosition().y + (slot.getContentSize().height * slot.getScaleY() * 0.5) - (this.getContentSize().height * this.getScaleY() * 0.5))));
	    }
	}
	
	public void animateToSlot()
	{
	    if (slot != null)
	    {
	        // Targets the same centred point as snapToSlot but eases there over 0.1 seconds.
	        runAction(CCEaseSineOut.action((CCMoveTo.action(0.1f, 
	        		CGPoint.ccp(
					(float)(slot.getPosition().x + (slot.getContentSize().width * slot.getScaleX()  * 0.5f) - (this.getContentSize().width * this.getScaleX() * 0.5)),
					(float)(slot.getPosition().y + (slot.getContentSize().height  * slot.getScaleY() * 0.5f) - (this.getContentSize().height  * this.getScaleY()  * 0.5))))))); 
	    } 
	}
	
	public void showArrow()
	{
	    CGPoint arrowPos = CGPoint.ccp(5.0f, 5.0f);

	    CCSprite arrow;
	    // Removing any existing arrow first keeps repeated calls from stacking arrows.
	    hideArrow();
	    arrow = CCSprite.sprite("Loadout/loadout_arrow.png");
	    arrow.setScale(0.3f);
	    arrow.setColor(GunnarExtensions.colorLime);
	    arrow.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
	    arrow.setOpacity(200);
	    // Turned 180 degrees about its top-left anchor, the sprite extends left and up from a
	    // point 5 units in from the bottom-right corner, so it stays inside the item.
	    arrow.setRotation(180.0f);
	    arrow.setPosition(CGPoint.ccp(getContentSize().width - arrowPos.x, arrowPos.y + 0.0f));
	    
	    addChild(arrow, 1);
	    
	    arrowSprite = arrow;
	}
	
	public void hideArrow()
	{
		if (arrowSprite != null)
	    {
	        // Passing true also cleans up the sprite's actions as it leaves.
	        this.removeChild(arrowSprite, true);
	        arrowSprite = null;
	    }
	}
	
	public void showCancelMark()
	{
		CGPoint crossPos = CGPoint.ccp(5.0f, 5.0f);
	    CCSprite cross;
	    // Clears any earlier mark first; placement matches the arrow's bottom-right corner.
	    hideCancelMark();
	    cross = CCSprite.sprite("Loadout/loadout_x.png");
	    cross.setScale(0.6f);
	    cross.setColor(GunnarExtensions.colorRed);
	    cross.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
	    cross.setOpacity(190);
	    cross.setRotation(180.0f);
	    cross.setPosition(CGPoint.ccp(getContentSize().width - crossPos.x, crossPos.y + 0.0f));
	    
	    addChild(cross, 1);
	    
	    cancelSprite = cross;
	}
	
	public void hideCancelMark()
	{
		if (cancelSprite != null)
	    {
	        this.removeChild(cancelSprite, true);
	        cancelSprite = null;
	    }
	}
}
