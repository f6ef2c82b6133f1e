/*
 * Lays out a modal info dialog made of a message label (tag 103), an optional title (tag 104), an
 * optional icon and a row of buttons in a menu (tag 30). Each layout call moves the message
 * relative to what is already placed, so the result depends on call order. showMessage must run
 * before setIcon, setIconNode or showTitle, because those look up tag 103, and the menu drops
 * below the message only if an icon is set when addButtons runs. The buttons start hidden and
 * disabled until a scheduled enableMenu call.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.GunnarExtensions;

import java.util.ArrayList;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class InfoLayer extends ConfirmLayer {
	/**
	 * Stays null until setIcon or setIconNode runs; once set, it switches showMessage, showTitle
	 * and addButtons to icon-relative layouts.
	 */
	public CCNode icon;

	public InfoLayer(final String message, final CCLayer aLayer, final int aType) {
		super(message, aLayer, aType);
	}

	public static InfoLayer create(final String message, final CCLayer aLayer, final int aType, final MenuConfirmProtocol listener) {
		final InfoLayer confirmLayer = new InfoLayer(message, aLayer, aType);
		confirmLayer.listener = listener;
		return confirmLayer;
	}

	@Override
	public void showMessage(final String message) {
		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas msgLabel = CCBitmapFontAtlas.bitmapFontAtlas(message, "GentiumGunnar20.fnt");
		msgLabel.setScale(0.65f * GameState.getInstance().getDeviceScale());
		msgLabel.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height * 0.7f));
		if (icon != null) {
			// When an icon is already present, the message is moved down from the icon's centre by
			// the icon's full scaled height.
			msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, icon.getPosition().y - icon.getContentSize().height * icon.getScaleY()));
		}
		msgLabel.setColor(ccColor3B.ccc3(255, 255, 255));
		this.addChild(msgLabel, 4, 103);
	}
	public void setIcon(final String filename, final float scale) {
		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		icon = CCSprite.sprite(filename);
		icon.setScale(scale);
		icon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		icon.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height * 0.7f));
		this.addChild(icon);

		// Requires the message label (tag 103) to exist; it is top-anchored at the icon's bottom
		// edge, which lies half the scaled height below the centred icon.
		final CCNode msgLabel = this.getChildByTag(103);
		msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, icon.getPosition().y - icon.getContentSize().height * 0.5f * icon.getScaleY()));
		msgLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1));
	}

	@Override
	public void addButtons(final ArrayList buttonList) {
		// buttonList must hold at least one CharSequence; the first entry uses the default button
		// image, the rest use the bright side image, and all of them call confirmCallback.
		final CCBitmapFontAtlas firstLabel = CCBitmapFontAtlas.bitmapFontAtlas((CharSequence) buttonList.get(0), "GentiumGunnar20.fnt");
		final MenuItemWithLabel firstItem = MenuItemWithLabel.create(firstLabel, this, "confirmCallback");
		final ArrayList<MenuItemWithLabel> buttons = new ArrayList<MenuItemWithLabel>(3);
		buttons.add(firstItem);
		MenuItemWithLabel button;
		CCBitmapFontAtlas label;
		for (int i = 1; i < buttonList.size(); i++) {
			label = CCBitmapFontAtlas.bitmapFontAtlas((CharSequence) buttonList.get(i), "GentiumGunnar20.fnt");
			button = MenuItemWithLabel.createWithImage(label, "Shop/side_button_bright.png", this, "confirmCallback");
			buttons.add(button);
		}

		for (final MenuItemWithLabel b : buttons) {
			// The tag is the button's position in the list, for example 0, 1 and 2 for three
			// labels, because each item is a distinct object and indexOf finds its own slot.
			b.setTag(buttons.indexOf(b));
			// MenuItemWithLabel overrides these setters to counter-scale its label.
			b.setScaleX(GameState.getInstance().getScaleForDevice() * 1);
			b.setScaleY(GameState.getInstance().getScaleForDevice() * 1);
		}

		int horizontalPadding = 30;
		if (GameState.getInstance().isIPad()) {
			horizontalPadding = 100;
		}

		// The first item is passed to the menu constructor and the others are added at z 1.
		final CCMenu menu = CCMenu.menu(firstItem);
		for (final MenuItemWithLabel b : buttons) {
			if (b != firstItem) {
				menu.addItem(b, 1);
			}
		}
		menu.alignItemsHorizontally(horizontalPadding);
		// The menu starts hidden and disabled, and the enableMenu call scheduled 0.5 s later is
		// what makes it usable; subclasses may unschedule it.
		menu.setVisible(false);
		menu.setIsEnabled(false);

		this.schedule("enableMenu", 0.5f);

		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		menu.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height / 4));
		// With an icon, the menu goes below the message label by the scaled heights of the message
		// and the first button, instead of at a quarter of the screen height.
		if (icon != null) {
			final CCNode msgLabel = this.getChildByTag(103);
			menu.setPosition(CGPoint.ccp(screenSize.width / 2, msgLabel.getPosition().y -
							GunnarExtensions.getScaledHeight(msgLabel) - GunnarExtensions.getScaledHeight(firstItem)));
		}
		this.addChild(menu, 4, 30);
		this.setIsTouchEnabled(false);
	}

	public void setIconNode(final CCNode iconNode) {
		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		icon = iconNode;
		icon.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		icon.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height * 0.7f));
		this.addChild(icon);

		final CCNode msgLabel = this.getChildByTag(103);
		// Unlike setIcon, this keeps the node's own scale and places the message by the icon's
		// scaled height.
		msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, icon.getPosition().y - GunnarExtensions.getScaledHeight(icon) * 0.5f));
		msgLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1));
	}

	@Override
	public void showTitle(final String title) {
		final CGSize screenSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas titleLabel = CCBitmapFontAtlas.bitmapFontAtlas(title, "GentiumGunnar30.fnt");
		titleLabel.setScale(1.0f * GameState.getInstance().getDeviceScale());
		titleLabel.setPosition(CGPoint.ccp(screenSize.width / 2, screenSize.height * 0.9f));
		titleLabel.setColor(ccColor3B.ccc3(200, 200, 200));
		this.addChild(titleLabel, 4, 104);
		// Only when there is no icon is the message moved up to sit 1.5 scaled title heights below
		// the title centre; with an icon it stays under the icon.
		if (icon == null) {
			final CCNode msgLabel = this.getChildByTag(103);
			msgLabel.setPosition(CGPoint.ccp(msgLabel.getPosition().x, titleLabel.getPosition().y - 1.5f * titleLabel.getContentSize().height * titleLabel.getScaleY()));
			msgLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1));
		}
	}

	public void setIconFile(final String frameName) {
		// Shorthand for setIcon at scale 1.
		setIcon(frameName, 1);
	}
}
