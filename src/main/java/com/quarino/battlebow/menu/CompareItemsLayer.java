/*
 * Shows the equipped item and a chosen item side by side, under the headings "Equipped:" and
 * "Inspect:". Each item is an InventoryItem node with its description panel below it. setupLayout
 * sets the inherited TreasureLayer state, places both panels and then adds the inherited confirm
 * button. create attaches the confirm listener after construction, so setupLayout runs without
 * one. initBackground is overridden as empty, so no background is built.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.InventoryItem;
import com.quarino.battlebow.items.ItemDescription;
import com.quarino.battlebow.labels.CCLabelBMFont;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class CompareItemsLayer extends TreasureLayer {
	/**
	 * The superclass is constructed with the background first; this layer's layout is built
	 * afterwards.
	 */
	public CompareItemsLayer(EquippableItem equippedItem, EquippableItem chosenItem, CCLayer background, int questionTag) {
		super(background);
		this.setupLayout(equippedItem, chosenItem, background, questionTag);
	}
	
	//private methods
	private InventoryItem addItemPanel(EquippableItem item, CGPoint position) {
		InventoryItem selectedItemNode = InventoryItem.create(item);
		selectedItemNode.setPosition(position);
		selectedItemNode.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		// The node grows half as fast as device scale, e.g. device scale 2 gives 1.5.
		selectedItemNode.setScale(0.5f + 0.5f * GameState.getInstance().getDeviceScale());
		this.addChild(selectedItemNode, 5);
		
		CGPoint itemPos = CGPoint.ccp(34,34);
		itemPos.x *= GameState.getInstance().getDeviceScale();
		itemPos.y *= GameState.getInstance().getDeviceScale();
		
		CGPoint padding = CGPoint.ccp(30, 15);
		
		//description background panel
		CCSprite rightPanel =  CCSprite.sprite("Shop/ShelfBackground.png");
		rightPanel.setScale(0.5f * GameState.getInstance().getDeviceScale());
		// The panel's left edge sits half its scaled width left of the position and its top at the
		// position's y, so it is centered horizontally just below the item node.
		rightPanel.setPosition(CGPoint.ccp(position.x - GunnarExtensions.getScaledWidth(rightPanel) * 0.5f, position.y - GunnarExtensions.getScaledHeight(rightPanel)));
		rightPanel.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		this.addChild(rightPanel, 6);
		
		float normalFontScale = 1.8f;
		// The description's length limit is derived from the panel's unscaled height, less four
		// vertical paddings, divided by the font scale, e.g. (300 - 60) / 1.8 = 133.3, passed as
		// 133.
		float maxStringLength = (rightPanel.contentSize().height - 4*padding.y) / normalFontScale;
		
		CCNode itemDescription = ItemDescription.create(item, (int) maxStringLength);
		// These are the panel's local coordinates, so the description starts padding.x in from the
		// left and padding.y below the top.
		itemDescription.setPosition(CGPoint.ccp(padding.x, rightPanel.contentSize().height - padding.y));
		itemDescription.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		
		itemDescription.setScale(normalFontScale);
		rightPanel.addChild(itemDescription, 0);
		
		return selectedItemNode;
	}
	
	/** Two Constructors <-> Static Initializers */
	public static CompareItemsLayer create(EquippableItem itemEquipped, EquippableItem itemChosen, CCLayer background, int questionTag, MenuConfirmProtocol delegator) {
		CompareItemsLayer node = new CompareItemsLayer(itemEquipped, itemChosen, background, questionTag);
		// Assigned after the constructor returns, so nothing in setupLayout can notify the
		// listener.
		node.confirmListener = delegator;
		return node;
	}
	
	public void showItems(EquippableItem itemEquipped, EquippableItem itemChosen) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		selectedItemNode = addItemPanel(itemEquipped, CGPoint.ccp(winSize.width * 0.25f, winSize.height * 0.7f));
		// Both calls write the same inherited field, so it ends up holding the chosen item's node.
		selectedItemNode = addItemPanel(itemChosen, CGPoint.ccp(winSize.width * 0.75f, winSize.height * 0.7f));
	}
	
	//public methods
	protected void setupLayout(EquippableItem itemEquipped, EquippableItem itemChosen, CCLayer background, int questionTag) {
		setIsTouchEnabled(true);
		// These inherited fields are set before addConfirmButton runs at the end of this method.
		this.chestOpened = true;
		this.confirmIndex = questionTag;
		this.chosenItem = itemChosen;
		
		CGSize winSize = CCDirector.sharedDirector().winSize();

		// Compare Equipped / Inspected
		this.labelAtlas = CCLabelBMFont.create("Equipped:", "GentiumGunnarShadow30.fnt");
		labelAtlas.setScale(GameState.getInstance().getScaleFactor()*0.5f);
		labelAtlas.setPosition(CGPoint.ccp(winSize.width * 0.25f, winSize.height * 0.95f));
		labelAtlas.setColor(ccColor3B.ccc3(200, 200, 200));
		// Both headings share tag 0, so a lookup by tag cannot tell them apart.
		this.addChild(labelAtlas, 4, 0);
		labelAtlas.setString("Equipped:");
		
		CCLabelBMFont inspectLabel = CCLabelBMFont.create("Inspect:", "GentiumGunnarShadow30.fnt");
		inspectLabel.setScale(GameState.getInstance().getScaleFactor()*0.5f);
		inspectLabel.setPosition(CGPoint.ccp(winSize.width * 0.75f, winSize.height * 0.95f));
		inspectLabel.setColor(ccColor3B.ccc3(200, 200, 200));
		this.addChild(inspectLabel, 4, 0);
		labelAtlas.setString("Equipped:");
		
		this.showItems(itemEquipped, itemChosen);
		
		// The confirm button is added last, after both item panels are in place.
		this.addConfirmButton();
	}
	
	
	@Override
	public void initBackground(CCLayer copyThisScreen) {
		// do nothing
	}
	
}
