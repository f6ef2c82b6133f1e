/*
 * Provides a menu button whose one background image serves the normal, selected and disabled
 * states, with a bitmap-font label centred on it and an optional overlay sprite near its top-right
 * corner. The label is coloured black and that colour is remembered so enabling can restore it,
 * while disabling greys the background. Pressing plays a click sound, selecting flashes a bluish
 * tint that fades back to white, and the scale setters counter-scale the label.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class MenuItemWithLabel extends CCMenuItemImage {

	CCSprite background;
	public CCSprite overlay;
	public CCBitmapFontAtlas label;
	ccColor3B labelColor;

	public MenuItemWithLabel(final CCNode labelNode, final String filename, final Object rec, final String cb) {
		// Each state gets its own sprite made from the same file, and the receiver must be a
		// CCNode for the cast to succeed.
		super(CCSprite.sprite(filename), CCSprite.sprite(filename), CCSprite.sprite(filename), (CCNode) rec, cb);
		setLabel(labelNode);
	}

	public static MenuItemWithLabel create(final CCNode labelNode, final Object rec, final String cb) {
		return new MenuItemWithLabel(labelNode, "Shop/side_button.png", rec, cb);
	}

	public static MenuItemWithLabel createWithImage(final CCNode labelNode, final String filename, final Object rec, final String cb) {
		return new MenuItemWithLabel(labelNode, filename, rec, cb);
	}

	public void removeOverlay() {
		if (overlay != null) {
			this.removeChild(overlay, true);
			overlay = null;
		}
	}

	public void setOverlay(final String filename) {
		// Any previous overlay is removed first, so at most one overlay is attached at a time.
		removeOverlay();
		CCSprite sprite = CCSprite.sprite(filename);
		// Placing anchor (0.9, 1) at the point (width, 0.9 × height) puts the overlay's upper
		// right just inside the button's top-right corner, and the overlay is shrunk to 0.8.
		sprite.setPosition(
				CGPoint.ccp(
						this.contentSize().width * 1f,
						this.contentSize().height * 0.9f)
		);
		sprite.setAnchorPoint(
				CGPoint.ccp(0.9f, 1f)
		);
		sprite.setScale(0.8f);
		this.addChild(sprite, 1);
		overlay = sprite;
	}

	public void setLabel(final CCNode labelNode) {
		this.setScale(1.0f * GameState.getInstance().getDeviceScale());
		this.background = (CCSprite) this.getNormalImage();
		// Only bitmap-font labels are kept and attached; any other node is ignored and label stays
		// null, which the null checks in the setters allow for.
		if (CCBitmapFontAtlas.class.isAssignableFrom(labelNode.getClass())) {
			this.label = (CCBitmapFontAtlas) labelNode;
			this.label.setColor(GunnarExtensions.colorBlack);
			// Remembered so that setIsEnabled(true) can restore this colour.
			labelColor = this.label.getColor();
			this.addChild(label, 1);
			this.label.setPosition(CGPoint.ccp(this.getContentSize().width / 2, this.getContentSize().height / 2));
			this.label.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		}
	}

	@Override
	public void activate() {
		// The sound starts before super.activate invokes the callback.
		MyAudioEngine.getInstance().playEffect("SoundFX/ButtonPressed.wav", 3);
		super.activate();
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

	@Override
	protected void detachChild(final CCNode child, final boolean doCleanup) {
		super.detachChild(child, doCleanup);
	}

	@Override
	public void onExit() {
		super.onExit();
	}

	@Override
	public void selected() {
		if (this.isEnabled()) {
			// Tag 101 identifies the tint action, so a repeated selection stops the running tint
			// and restarts it from the bluish colour instead of stacking a second one.
			super.selected();
			this.stopAction(101);
			this.setColor(ccColor3B.ccc3(127, 127, 255));
			final CCAction action = CCTintTo.action(0.2f, ccColor3B.ccc3(255, 255, 255));
			action.setTag(101);
			this.runAction(action);
		}
	}

	@Override
	public void setIsEnabled(boolean enabled) {
		super.setIsEnabled(enabled);
		if (enabled) {
			if (label != null) {
				label.setColor(labelColor);
			}
			// Enabled items show the background untinted, and disabled ones show it at half grey.
			this.background.setColor(ccColor3B.ccc3(255, 255, 255));
		} else {
			if (label != null) {
				label.setColor(ccColor3B.ccc3(labelColor.r * 60, labelColor.g * 60, labelColor.b * 60));
			}
			this.background.setColor(ccColor3B.ccc3(127, 127, 127));
		}
	}

	@Override
	public void setScaleX(final float scaleX) {
		super.setScaleX(scaleX);
		if (label != null) {
			// The label's scale becomes the scale factor divided by the item's scale, which undoes
			// the item's scale; with factor 1 and item scale 2 the label is set to 0.5, so its
			// on-screen size is unchanged.
			label.setScaleX(GameState.getInstance().getScaleFactor() * 1 / scaleX);
		}
	}

	@Override
	public void setScaleY(final float scaleY) {
		super.setScaleY(scaleY);
		if (label != null) {
			label.setScaleY(GameState.getInstance().getScaleFactor() * 1 / scaleY);
		}
	}

	public void setString(final String s) {
		label.setString(s);
		// The label is put back at the item centre after the text changes, and its centred anchor
		// keeps the new text centred.
		this.label.setPosition(CGPoint.ccp(this.getContentSize().width / 2, this.getContentSize().height / 2));
	}

	@Override
	public void unselected() {
		// Unselection, like selection, is ignored while the item is disabled.
		if (this.isEnabled()) {
			super.unselected();
		}
	}
}
