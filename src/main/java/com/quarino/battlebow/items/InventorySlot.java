/*
 * Sprite for an inventory slot, loaded from an image file, with a hidden rarity frame drawn above
 * it. setHoldingItem records the item and shows the frame tinted by that item's rarity, or hides
 * it when the slot is emptied.
 */
package com.quarino.battlebow.items;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.ccColor3B;

public class InventorySlot extends CCSprite
{
	public int slotId;
	public int slotType;
	public boolean selected;
	public boolean locked;
	public CCSprite rarityFrame;

	public InventoryItem holdingItem;
	
	public InventorySlot()
	{
		assert false : "You have to supply a filename";
	}
	
	public InventorySlot(String filename)
	{
		super();
		assert filename != null : "Invalid filename for sprite";
		  
		// The texture comes from the shared cache and the rect covers the whole image. If loading
		// fails only an error is logged, and the rarity frame is still added.
		CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage(filename);
		if( texture != null ) {
			CGRect rect = CGRect.make(0,0,0,0);
			rect.size = texture.getContentSize();
			init(texture, rect);
		} else
			ccMacros.CCLOGERROR("CCSprite","Unable to load texture from file: "+filename);
		
	    addRarityFrame();
	}
	
	public static InventorySlot create(String filename)
	{
		return new InventorySlot(filename);
	}
	
	private void addRarityFrame()
	{
	    // A lower-left anchor aligns the frame with the slot's corner; z-order 1 draws it over the
	    // slot image.
	    rarityFrame = CCSprite.sprite("Loadout/item_rarityframe.png");// Initialize with a sprite-file
	    rarityFrame.setVisible(false);
	    rarityFrame.setOpacity(140);
	    rarityFrame.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
	    
	    addChild(rarityFrame, 1);
	}
	
	/**
	 * The colour comes from the item's rarity through ItemDescription.colorForIndex, or mid gray
	 * if the id is not in the item data. This only records the item; it neither sets item.slot nor
	 * moves the item.
	 */
	public void setHoldingItem(InventoryItem item)
	{
		EquippableItem equipItem;
	    if (item != null)
	    {
	        ccColor3B frameColor;
	        equipItem = GameState.getInstance().getItemData().findItemById(item.itemId);
	        frameColor = GunnarExtensions.colorMidGray;
	        if (equipItem != null)
	            frameColor = ItemDescription.colorForIndex((int)equipItem.rarity);
	        rarityFrame.setVisible(true);
	        rarityFrame.setColor(frameColor);
	    }
	    else
	    	rarityFrame.setVisible(false);
	    
	    holdingItem = item;
	}
}
