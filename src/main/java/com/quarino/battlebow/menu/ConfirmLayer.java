/*
 * A modal confirm dialog on a dimmed overlay. Construction plays a drum sound and shows the title
 * message, and create attaches the listener. A caller then adds buttons with showDefaultButtons or
 * addButtons; these put a hidden, disabled menu under tag 30, and enableMenu shows it 0.5 s later.
 * Any button press goes to confirmCallback, which detaches the layer and sends the listener one
 * event with the source index, the pressed button's position and tagValue. selectButton,
 * delayConfirmMenu and enableMenu look up tag 30, so they need addButtons to have run first.
 */
package com.quarino.battlebow.menu;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class ConfirmLayer extends BakedScreenLayer {
	//member variables and constants
	int sourceIndex;
	/**
	 * Set by the caller after creation and returned as kConfirmEventTag; it is 0 unless assigned.
	 */
	public int tagValue;
	/**
	 * Set only by create; while it is null, button presses do nothing.
	 */
	MenuConfirmProtocol listener;
	
	public ConfirmLayer(String title, CCLayer copyThisScreen, int menuIndex) {
		// The superclass constructor runs the one-argument initLayer; the three-argument overload
		// below then adds the sound and the title.
		super(copyThisScreen);
		
		this.initLayer(title, copyThisScreen, menuIndex);
	}
	
	public static ConfirmLayer create(String title, CCLayer copyThisScreen, int menuIndex, MenuConfirmProtocol delegator) {
		ConfirmLayer node = new ConfirmLayer(title, copyThisScreen, menuIndex);
		node.listener = delegator;
		
		return node;
	}
	
	public void showDefaultButtons() {
		ArrayList defaultButtons = new ArrayList();
		defaultButtons.add("Cancel");
		// Cancel gets index 0 and OK index 1, so an answer of 1 means OK.
		defaultButtons.add("OK");
		//delay the buttons to avoid accidentally picking it
		this.addButtons(defaultButtons);
	}
	
	public void selectButton(int index) {
		CCMenu menu = (CCMenu) this.getChildByTag(30);
		// Throws a NullPointerException if addButtons has not yet added the menu under tag 30.
		menu.doSelectItem(index);
	}
	
	public void showMessage(String title) {
		//title on the top
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas(title, "GentiumGunnar20.fnt");
		// The message is scaled by the scale factor, while the title and buttons use device scale.
		label.setScale(1.0f * GameState.getInstance().getScaleFactor());
		label.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
		label.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height*0.6f));
		label.setColor(ccColor3B.ccc3(255,255,255));
		this.addChild(label, 4, 103);
	}
	
	//private methods
	protected void initLayer(String title, CCLayer copyThisScreen, int menuIndex) {
		setIsTouchEnabled(true);
		
		// store the index so we can inform the delegate later with his object
		this.sourceIndex = menuIndex;
		
		MyAudioEngine.getInstance().playEffect("SoundFX/BattlebowBassDrumQuick.wav", 3);
		
		this.showMessage(title);
	}
	
	@Override
	public void initBackground(CCLayer copyThisScreen) {
		
	}
	
	//public methods

	//menu callbacks
	public void confirmCallback(Object sender) {
		if (this.listener != null) {
			// propagate the question index and the answer
			CCMenuItem item = (CCMenuItem) sender;
			HashMap event = new HashMap();
			// E.g. menuIndex 5 with OK pressed yields index 5, answer 1, and the current tagValue.
			event.put("kConfirmEventIndex", sourceIndex);
			event.put("kConfirmEventAnswer", item.getTag());
			event.put("kConfirmEventTag", tagValue);
			
			// clean up before notifying the delegate
			this.removeFromParentAndCleanup(true);
		
			this.listener.onConfirm(event);
			this.listener = null;
		}
	}

	//system callbacks
	public void delayConfirmMenu(float dt) {
		// just wait a bit so that we don't accidentally use an item
		
		for (Object obj : this.getChildByTag(30).getChildren()) {
			// Only exact MenuItemWithLabel instances are faded; subclasses of it are left as they
			// are.
			if (obj.getClass() ==  MenuItemWithLabel.class) {
				MenuItemWithLabel label = (MenuItemWithLabel) obj;
				label.setOpacity(0);
				// Each button becomes transparent, waits dt seconds, then fades to full opacity
				// over 0.1 s.
				label.runAction(CCSequence.actions(CCDelayTime.action(dt), CCFadeTo.action(0.1f, 255)));
			}
		}
		
		//defer clearing the button
		CCMenu menu = (CCMenu) this.getChildByTag(30);
		menu.deselectMenuItem();
	}
	public void enableMenu(float dt) {
		//defer clearing the button
		this.unschedule("enableMenu");
		CCMenu menu = (CCMenu) this.getChildByTag(30);
		// Index 0 is the first button, Cancel when showDefaultButtons is used.
		menu.doSelectItem(0);
		menu.setIsEnabled(true);
		menu.setVisible(true);
	}
	
	
	
	// add menu with cancel on the left and continue on the right
	public void addButtons(ArrayList items) {

		// Only the first label is a plain text item; every later label gets the bright side-button
		// image.
		MenuItemWithLabel cancelItem = MenuItemWithLabel.create(
				CCBitmapFontAtlas.bitmapFontAtlas((CharSequence) items.get(0), "GentiumGunnar20.fnt"), this, "confirmCallback");
		
		ArrayList buttonList = new ArrayList(3);
		buttonList.add(cancelItem);
				
		for (int i = 1; i < items.size(); i++) {
			MenuItemWithLabel tempItem = MenuItemWithLabel.createWithImage(
					CCBitmapFontAtlas.bitmapFontAtlas((CharSequence) items.get(i), "GentiumGunnar20.fnt"), "Shop/side_button_bright.png", this, "confirmCallback");
			buttonList.add(tempItem);
		}
					
		for (Object obj : buttonList) {
			MenuItemWithLabel item = (MenuItemWithLabel) obj;
			// Tags equal list positions, because each button is a distinct object and indexOf
			// returns the first match.
			item.setTag(buttonList.indexOf(obj));
			
			item.setScaleX(1.0f * GameState.getInstance().getDeviceScale());
			item.setScaleY(1.0f * GameState.getInstance().getDeviceScale());
		}
		
		// spread menu depending on layout and baseline size of label
		float spread = 100;
		if (!GameState.getInstance().isIPad()) {
			spread = 30;
		}
		
		if (items.size() > 2) {
			spread *= 0.5f;
		}
		
		// The cancel item is added first and the others follow in list order, so Cancel ends up
		// leftmost after horizontal alignment.
		CCMenu menu = CCMenu.menu(cancelItem);
		for (Object obj : buttonList) {
			MenuItemWithLabel item = (MenuItemWithLabel) obj;
			if (item != cancelItem) {
				menu.addItem(item, 1);
			}
			
		}
		
		menu.alignItemsHorizontally((int) spread);
		
		// the menu element will only be shown after a certain delay
		menu.setVisible(false);
		menu.setIsEnabled(false);
		this.schedule("enableMenu", 0.5f);
		
		CGSize winSize = CCDirector.sharedDirector().winSize();
		menu.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height / 2));
		addChild(menu, 4, 30);
		
		// Touch is turned off on the layer itself once the menu is added.
		this.setIsTouchEnabled(false);
	}
	
	public void showTitle(String title) {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCBitmapFontAtlas label = CCBitmapFontAtlas.bitmapFontAtlas(title, "GentiumGunnar30.fnt");
		label.setScale(1 * GameState.getInstance().getDeviceScale());
		// The title sits at 90% of the window height, above the message at 60% and the buttons at
		// 50%.
		label.setPosition(CGPoint.ccp(winSize.width / 2, winSize.height * 0.90f));
		label.setColor(ccColor3B.ccc3(200, 200, 200));
		this.addChild(label, 4, 0);
	}
}
