/*
 * Builds a cocos2d node that shows an equippable item's stats as a text tooltip. It has a title
 * with the item's name and rank, coloured by rarity, then label and value rows for class icons,
 * damage, each stat multiplier other than 1, and the required level. All layout runs once from the
 * constructor through populate, which lays rows downward from the title at y 0, each a scaled
 * title-height below the last. After every row, nextRowPositions checks the running y against the
 * column height and, once it is exceeded, returns coordinates that restart rows in a column to the
 * right. addLabel, addIcon and addTitleLabel make half-scale, top-anchored children, and percent
 * rows are coloured by sign.
 */
package com.quarino.battlebow.items;

import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.labels.CCLabelBMFont;

import java.util.ArrayList;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class ItemDescription extends CCNode {
	
	public static ItemDescription create(EquippableItem item)
	{
		// A column height of 0 is replaced by 1000 in populate, so this overload uses a column
		// height of 1000.
		return ItemDescription.create(item, 0);
	}
	
	public static ItemDescription create(EquippableItem item, int columnHeight)
	{
		return new ItemDescription(item, columnHeight);
	}
	
	/**
	 * Maps a rarity index from 0 to 4 to a title colour; any other index, including negatives,
	 * falls back to white.
	 */
	public static ccColor3B colorForIndex(int index)
	{
		ccColor3B result = GunnarExtensions.colorWhite;
		
		switch (index)
		{
			case 0:
				result = GunnarExtensions.colorDarkGray;
				break;
			case 1:
				result = GunnarExtensions.colorDarkGreen;
				break;
			
			case 2:
				result = GunnarExtensions.colorBlue;
				break;
			
			case 3:
				result = GunnarExtensions.colorPurple;
				break;
			
			case 4:
				result = GunnarExtensions.colorCopper;
				break;
				
			default:
				result = GunnarExtensions.colorWhite;
				break;
		}		
		
		return result;
	}
	
	/**
	 * Set only when populate adds the required-level row, so both stay null for a null item or one
	 * whose requiredLevel is 1 or less.
	 */
	public CCBitmapFontAtlas levelLabel;
	public CCBitmapFontAtlas levelValueLabel;
	
	/**
	 * All children are built here, so changing the item later does not update the node; a null
	 * item leaves an empty node.
	 */
	public ItemDescription(EquippableItem item, int columnHeight)
	{
		init(item, columnHeight);
	}
	
	private void init(EquippableItem item, int columnHeight)
	{
		populate(item, columnHeight);
	}
	
	/**
	 * Creates a half-scale label in the shared bitmap font, anchored at its top edge at anchorX,
	 * and adds it to parent. With perCent set, text is a formatted number. A '+' is prepended only
	 * when value is zero or more, since a negative number already carries its minus, and a '%' is
	 * appended. For example, value 25 with text "25" shows "+25%" in dark green, and value -10
	 * with text "-10" shows "-10%" in maroon. Without perCent the text is shown as is, in black.
	 */
	CCLabelBMFont addLabel(String text, CGPoint position, float anchorX, CCNode parent, boolean perCent, float value)
	{		
		CCLabelBMFont label;
		if (perCent)
		{
			String plusOrMinus = "+";
			if (value < 0.0f)
			{
				plusOrMinus = "";
			}
			label = CCLabelBMFont.create(NSString.formatString("%s%s%%", plusOrMinus, text), "GentiumGunnar19.fnt");
		} 
		else 
		{
			label = CCLabelBMFont.create(text, "GentiumGunnar19.fnt");
		}
		
		parent.addChild(label);
		
		label.setScale(0.5f);
		label.setPosition(position);
		label.setColor(GunnarExtensions.colorBlack);
		label.setAnchorPoint(CGPoint.ccp(anchorX, 1.0f));
		
		// The colour set above is overridden here for percent labels, so black stays only on plain
		// labels.
		if (perCent)
		{
			if (value < 0.0f)
			{
				label.setColor(GunnarExtensions.colorMaroon);
			} else
			{
				label.setColor(GunnarExtensions.colorDarkGreen);
			}
		}
		
		return label;
	}
	
	// Once the rows pass the given height, continues in a new column to the right.
	ArrayList nextRowPositions(float rowY, float rowHeight, float labelX, float valueX, float columnHeight)
	{
		// Returns null while the row cursor is still within columnHeight, so callers keep their
		// current values. Otherwise it returns three boxed floats in the order new rowY, labelX,
		// valueX, which callers read back by index. Rows grow downward from 0, so the check uses
		// the absolute value of rowY.
		ArrayList list = null;
		
		if (MathLib.abs(rowY) > columnHeight)
		{			
			list = new ArrayList();

			// The new column starts one row below the title line rather than at 0, so it does not
			// overlap the title. The label x sits 5 past the old value column and the value x
			// doubles: from the first column's valueX of 85, the second column gets labelX 90 and
			// valueX 170, and a third gets 175 and 340.
			rowY = (-rowHeight);
			labelX = valueX + 5.0f;
			valueX = valueX * 2.0f; 
			
			list.add(rowY);
			list.add(labelX);
			list.add(valueX);
		}
		
		return list;
	}

	/**
	 * Like addLabel but for a sprite loaded from fileName, with the same half scale and top
	 * anchoring and no colouring.
	 */
	CCSprite addIcon(String fileName, CGPoint position, float anchorX, CCNode parent)
	{				
		CCSprite icon = CCSprite.sprite(fileName);
		
		parent.addChild(icon);
		
		icon.setScale(0.5f);
		icon.setPosition(position);
		icon.setAnchorPoint(CGPoint.ccp(anchorX, 1.0f));
		
		return icon;
	}
	
	/**
	 * A plain black label; the value 0 only matters for percent labels and has no effect here.
	 */
	CCLabelBMFont addTitleLabel(String text, CGPoint position, float anchorX, CCNode parent)
	{
		return addLabel(text, position, anchorX, parent, false, 0);
	}
	
	/**
	 * Returns this node; with a null item it adds nothing and leaves the content size untouched.
	 */
	CCNode populate(EquippableItem item, int columnHeight)
	{
		if (null != item)
		{
			if (0 == columnHeight)
			{
				columnHeight = 1000;
			}
			
			// valueX is the right edge of value text, since values are added with anchorX 1, and
			// labelX is the left edge of label text; both move when rows wrap to a new column.
			float valueX = 85.0f;
			float labelX = 0.0f;

			CCLabelBMFont titleLabel = CCLabelBMFont.create(NSString.formatString("%s (%d)", item.itemName, item.rank), "GentiumGunnar19.fnt");
			
			addChild(titleLabel);
			
			titleLabel.setScale(0.5f);
			ccColor3B color = ItemDescription.colorForIndex((int)item.rarity);
			titleLabel.setColor(color);
			titleLabel.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
			// The title's scaled height becomes the fixed step for every row below, whatever each
			// row's own text height.
			float rowHeight = titleLabel.getContentSize().height * titleLabel.getScaleY();
			titleLabel.setPosition(CGPoint.ccp(0.0f, 0.0f));
			
			// rowY is the top of the next free row; the title's top sits at 0 and all content
			// extends into negative y.
			float rowY = 0.0f - rowHeight;
			
			// Each set bit of heroTypeMask among 1, 2, 4 and 8 adds one class icon and other bits
			// are ignored, yet any nonzero mask, even one with none of those bits, still adds the
			// Classes label.
			if (item.heroTypeMask != 0)
			{
				this.addTitleLabel("Classes", CGPoint.ccp(0.0f, rowY), 0.0f, this);	
				float xOffset = 0.0f;
				if ((item.heroTypeMask & 1) != 0)
				{
					// Icons are right-anchored at valueX and placed right to left: each adds its
					// scaled width plus 1 to xOffset, so the next icon ends just left of it. They
					// sit 4 below the row top.
					CCSprite icon = addIcon("Shop/archeress_icon.png", CGPoint.ccp(valueX - xOffset, rowY - 4), 1.0f, this);
					xOffset += icon.getScaleX()*icon.getContentSize().width + 1.0f;
				}
				
				if ((item.heroTypeMask & 2) != 0)
				{
					CCSprite icon = addIcon("Shop/artilleryman_icon.png", CGPoint.ccp(valueX - xOffset, rowY - 4), 1.0f, this);
					xOffset += icon.getScaleX()*icon.getContentSize().width + 1.0f;
				}
				
				if ((item.heroTypeMask & 4) != 0)
				{
					CCSprite icon = addIcon("Shop/crossbowman_icon.png", CGPoint.ccp(valueX - xOffset, rowY - 4), 1.0f, this);
					xOffset += icon.getScaleX()*icon.getContentSize().width + 1.0f;
				}
				
				if ((item.heroTypeMask & 8) != 0)
				{
					CCSprite icon = addIcon("Shop/sorceress_icon.png", CGPoint.ccp(valueX - xOffset, rowY - 4), 1.0f, this);
					xOffset += icon.getScaleX()*icon.getContentSize().width + 1.0f;
				}
				
				// The row advance and wrap check come after drawing, so a row is always drawn at
				// the current cursor and only the following row can move to a new column. With
				// rowHeight 10 and columnHeight 25, rows sit at -10 and -20; after the second,
				// rowY becomes -30, exceeds 25, and the next row starts at -10 in the second
				// column.
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					// The list holds boxed Float values, so each cast unboxes them in the order
					// nextRowPositions added them.
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}			
			} 

			// Only item types 0 and 1 get a Damage row, filled from strength.
			if (item.itemType == 0 || item.itemType == 1)
			{
				this.addTitleLabel("Damage", CGPoint.ccp(labelX, rowY), 0.0f, this);
				
				this.addTitleLabel(NSString.formatString("%d", item.strength), CGPoint.ccp(valueX, rowY), 1.0f, this);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}			
			}
			
			// A capacity of 0 hides this row.
			if (item.capacity != 0)
			{
				this.addTitleLabel("Splash Damage", CGPoint.ccp(labelX, rowY), 0.0f, this);
				
				this.addTitleLabel(NSString.formatString("%d", item.capacity), CGPoint.ccp(valueX, rowY), 1.0f, this);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}
			}
			
			// Each multiplier row shows the offset from 1 as a whole percent: 1.25 gives v 25,
			// shown "+25%" in green, and 0.9 gives about -10, shown "-10%" in maroon. Only a
			// multiplier of exactly 1 hides the row, so a value very close to 1 still shows, for
			// example as "+0%". Rows appear in the fixed order of these checks.
			if (item.damageMultiplier != 1)
			{			
				float v = (item.damageMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Enrage", CGPoint.ccp(labelX, rowY), 0.0f, this);				
				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.rangeMultiplier != 1)
			{
				float v = (item.rangeMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Rate of Fire", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}

			if (item.speedMultiplier != 1)
			{
				float v = (item.speedMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Slashing Rate", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;					
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.accuracyMultiplier != 1)
			{
				float v = (item.accuracyMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Reload Speed", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;					
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.criticalMultiplier != 1)
			{
				float v = (item.criticalMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Leech", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;							
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.armorMultiplier != 1)
			{
				float v = (item.armorMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Health", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.magicMultiplier != 1)
			{
				float v = (item.magicMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Melee Dmg", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.reloadMultiplier != 1)
			{
				float v = (item.reloadMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Ranged Dmg", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;					
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}

			if (item.healthMultiplier != 1)
			{
				// Unlike the other multipliers, this percentage comes from
				// GunnarExtensions.toPercentOffset rather than the inline (m - 1) * 100 formula.
				float v = GunnarExtensions.toPercentOffset(item.healthMultiplier);
				
				this.addTitleLabel("Defense", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.staminaMultiplier != 1)
			{
				float v = (item.staminaMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Crit Ranged", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.dodgeMultiplier != 1)
			{
				float v = (item.dodgeMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Crit Melee", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;					
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			if (item.weightMultiplier != 1)
			{
				float v = (item.weightMultiplier - 1.0f) * 100.0f;
				
				this.addTitleLabel("Strength", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				this.addLabel(NSString.formatString("%.0f", v), CGPoint.ccp(valueX, rowY), 1.0f, this, true, v);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			// The level row appears only for levels above 1; its two labels are kept in levelLabel
			// and levelValueLabel so they can be reached after construction.
			if (item.requiredLevel > 1)
			{
				levelLabel = this.addTitleLabel("Requires Level", CGPoint.ccp(labelX, rowY), 0.0f, this);				

				levelValueLabel = this.addTitleLabel(NSString.formatString("%d",item.requiredLevel), CGPoint.ccp(valueX, rowY), 1.0f, this);
				
				rowY = rowY - rowHeight;
				
				ArrayList rowmeta = nextRowPositions(rowY, rowHeight, labelX, valueX, columnHeight);
				if (null != rowmeta) {
					rowY = (float) rowmeta.get(0);
					labelX = (float) rowmeta.get(1);
					valueX = (float) rowmeta.get(2);
				}					
			}
			
			// Width is the title's scaled width alone, and height is the absolute rowY of the next
			// free row in the last column, so after a wrap it reflects only that column's depth.
			// With no rows past the title it is one row height.
			this.setContentSize(CGSize.make(titleLabel.getContentSize().width * titleLabel.getScaleX(), MathLib.abs(rowY)));
		}
		
		return this;
	}
	
	
}
