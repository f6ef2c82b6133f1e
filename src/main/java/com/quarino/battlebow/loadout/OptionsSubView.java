/*
 * Shows an options screen in the loadout area. It draws a stone background, a title under the
 * shared header, two volume sliders and a column of toggle and info buttons, each with a
 * right-aligned caption. The sliders are this menu's own items, so D-pad up/down moves between
 * them and left/right steps the selected one, while touches hit-test the same sliders through the
 * sliders list. The buttons sit in a nested menu and call back by method name into the toggle and
 * credits handlers. These handlers flip Boolean entries in the shared GameState settings map or
 * open an InfoLayer. When an InfoLayer opens the loadout layer is exited; this class is passed as
 * the dialog's confirm handler, and onConfirm enters the layer again.
 */
package com.quarino.battlebow.loadout;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.chartboost.sdk.Chartboost;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.hudelements.SegmentedSlider;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/***** Class that is responsible for showing options and various toggles to the user *****/

public class OptionsSubView extends CCMenu implements MenuConfirmProtocol
{
	/**
	 * Shows the stored inverse-aiming setting as "Inverse" or "Standard" once refreshToggleLabels
	 * has run.
	 */
	MenuItemWithLabel inverseAimingButton;
 	
 	/**
 	 * Its label switches between ON and OFF to match the damage-numbers setting.
 	 */
 	MenuItemWithLabel damageButton;
 	
 	/**
 	 * Its label stays "Enable"; pressing it only turns tutorials on again and never off.
 	 */
 	MenuItemWithLabel activateButton;
 	
 	CCLabelBMFont titleLabel;

 	/**
 	 * Holds the two SegmentedSliders (music first, then sound effects), filled by
 	 * addOptionControls; handleTouchAt iterates it, so touches must not arrive before the layout
 	 * is built.
 	 */
 	ArrayList sliders;

 	/**
 	 * Set when the latest handled touch moved the sound-effects slider, so ccTouchesEnded plays
 	 * one sample sound on release instead of one per move; cleared there or when another slider is
 	 * touched.
 	 */
 	boolean soundSliderTouched;
 	 	
 	public static OptionsSubView create()
	{
		return new OptionsSubView();
	}
 	
	public OptionsSubView()
	{
		super();
		
		// With a zeroed origin and anchor, the window coordinates used by buildLayout map directly
		// onto this node.
		setPosition(CGPoint.zero());
		setAnchorPoint(CGPoint.zero());
		
		//----- Build layout
		
		buildLayout();
	}
	
	/**
	 * Pushes the slider values to the audio engine. If the engine then reports sound as
	 * unavailable, it snaps the sound-effects slider back to 0 and stores 0.0 in the settings map,
	 * so the volume cannot be raised from the keyboard. Both key step methods use it, and
	 * handleTouchAt repeats the same check inline.
	 */
	private void applySliderEffects(SegmentedSlider slider)
	{
		MyAudioEngine.getInstance().applyVolumeSettings();
 		
		//--- Disable audio
		
 		if (slider.settingKey.equalsIgnoreCase("kSettingSoundVolume") && !MyAudioEngine.getInstance().soundEnabled)
 		{
 			slider.setSliderValue(0.0f);
 			GameState.getInstance().getSettings().put(slider.settingKey, 0.0);
 		}
	}
	
	private void buildLayout()
	{
		CGSize size = CCDirector.sharedDirector().winSize();

		//----- Background
		
		CCSprite bgImage;

		bgImage = CCSprite.sprite("Shop/stone_background.png");

		bgImage.setAnchorPoint(CGPoint.ccp(0, 0));
		bgImage.setPosition(CGPoint.ccp(0, 0));
		// The background is stretched to the window on each axis: a 512x512 image on a 1024x600
		// window gets scaleX 2 and scaleY about 1.17. Tag 7 at z 0 keeps it behind every control.
		bgImage.setScaleX(size.width / bgImage.contentSize().width);
		bgImage.setScaleY(size.height / bgImage.contentSize().height);
		addChild(bgImage, 0, 7);
		
		//---- header
		
		addTitle();
		
		//---- Buttons
		
		addOptionControls();
		
		//---Enable touches
		
		setIsTouchEnabled(true);
	}

	/**
	 * Steps the selected slider one segment up on D-pad right. The cast assumes selectedItem is a
	 * SegmentedSlider, which holds because addItem is only called with the two sliders. The sample
	 * effect lets the user hear the new sound volume.
	 */
	private void increaseSelectedSlider()
	{
		if (selectedItem != null)
		{
			SegmentedSlider slider = (SegmentedSlider)selectedItem;

			slider.adjustByStep(1);

			applySliderEffects(slider);
			
 		 	if (slider.settingKey.equalsIgnoreCase("kSettingSoundVolume"))
 		 	{
 		 		MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 0);
 		 	}
		}
	}
	
	/**
	 * Mirror of increaseSelectedSlider for D-pad left, stepping one segment down.
	 */
	private void decreaseSelectedSlider()
	{
		if (selectedItem != null)
		{
			SegmentedSlider slider = (SegmentedSlider)selectedItem;

			slider.adjustByStep(-1);
		 	
			applySliderEffects(slider);
			
 		 	if (slider.settingKey.equalsIgnoreCase("kSettingSoundVolume"))
 		 	{
 		 		MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 0);
 		 	}
		}
	}
	
	/**
	 * Called by the InfoLayer dialogs opened here; the loadout layer was exited when each dialog
	 * opened, so it is entered again. The map must hold an Integer under the index key, or the
	 * cast or unboxing throws.
	 */
	@Override
	public void onConfirm(Map param) 
	{
		//---- Re-enable the loadout layer
		
		GameState.getInstance().mainLoadoutLayer.onEnter();
		
		//---- Read the index of the pressed button
		
		((Integer)param.get("kConfirmEventIndex")).intValue();
	}
	
	/**
	 * Converts the UI touch point (origin top-left) into GL coordinates (origin bottom-left) and
	 * ignores touches in the header band. With a 480-high window and a 60-point header, any touch
	 * with GL y of 420 or more returns false. Otherwise the first visible slider whose on-screen
	 * box contains the point takes the value, the volumes are applied and the method returns true.
	 */
	public boolean handleTouchAt(CGPoint point)
	{
		final CGPoint touchPoint = CCDirector.sharedDirector().convertToGL(point);
		final CGSize size = CCDirector.sharedDirector().winSize();

		if (touchPoint.y >= size.height - GameState.getInstance().mainLoadoutLayer.headerHeight) return false;

		boolean touchHandled;

		touchHandled = false;

		for (Iterator i = sliders.iterator(); i.hasNext();)
		{
			SegmentedSlider slider = (SegmentedSlider) i.next();
			CGRect rect = slider.getBoundingBox();
			// getBoundingBox is in the parent's space; swapping its origin for the world position
			// of the slider's local origin (its bottom-left, as the anchor is 0,0) makes it
			// comparable with the GL touch point.
			rect.origin = slider.convertToWorldSpace(0.0f, 0.0f);
			
			if (CGRect.containsPoint(rect, touchPoint) && slider.getVisible())
			{
				slider.setValueFromTouch(touchPoint);
				
				touchHandled = true;
				
				MyAudioEngine.getInstance().applyVolumeSettings();
				
	 		 	// Same rule as applySliderEffects: with sound unavailable, the sound slider is
	 		 	// forced back to 0.
	 		 	if (slider.settingKey.equalsIgnoreCase("kSettingSoundVolume"))
	 		 	{
	 		 		soundSliderTouched = true;
		
	 		 		//--- Disable audio
		
	 		 		if (!MyAudioEngine.getInstance().soundEnabled)
	 		 		{
	 		 			slider.setSliderValue(0.0f);
	 		 			GameState.getInstance().getSettings().put(slider.settingKey, 0.0);
	 		 		}
	 		 	}		 	
	 		 	else
	 		 	{
	 		 		soundSliderTouched = false;
	 		 	}
	 		 	
	 		 	// Only the first slider hit by a touch is changed.
	 		 	break;
			}
		}
	 
		return touchHandled;
	}
	
	public void addTitle()
	{
		CGSize size = CCDirector.sharedDirector().winSize();
		
		titleLabel = CCLabelBMFont.create("OPTIONS", "GentiumGunnarShadow30.fnt");
		
		// The title hangs from the bottom edge of the shared header (top-centre anchor) and is
		// scaled with the device.
		titleLabel.setScale(1.0f * GameState.getInstance().getDeviceScale());
		titleLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
		titleLabel.setPosition(CGPoint.ccp(size.width /2.0f, size.height - GameState.getInstance().mainLoadoutLayer.headerHeight));
		
		titleLabel.setColor(GunnarExtensions.colorWhite);
		
		addChild(titleLabel, 3);
	}
	
	/**
	 * Lays the controls out top-down in a right-hand column. currentPoint starts 34 device-scaled
	 * points from the right edge and 50 below the header, and each control is right-aligned to it,
	 * with its caption right-aligned against the control's left edge. After each row currentPoint
	 * moves down by the row's scaled height times 1 for music, 1.5 after sound effects and 1.4
	 * after each button.
	 */
	public void addOptionControls()
	{
		// Vertical alignment makes D-pad up/down the navigation keys for this menu's items;
		// keyWillReachEndOfMenu reads this flag.
		setVerticallyAligned(true);
		setOrderHeight(80);
		
		isLoopingMenu = false;

		//----
		
		CGSize size = CCDirector.sharedDirector().winSize();
		CGPoint currentPoint; 
		
		currentPoint = CGPoint.ccp(
				size.width - 34 * GameState.getInstance().getDeviceScale(), 
				size.height - 50 * GameState.getInstance().getDeviceScale() - GameState.getInstance().mainLoadoutLayer.headerHeight);

		this.sliders = new ArrayList(3);
		
		//---- Music slider
		
		SegmentedSlider sliderMusic = SegmentedSlider.create("kSettingMusicVolume", "HUD/simple_frame.png", 1.0f);
		sliderMusic.setScale(0.8f * GameState.getInstance().getDeviceScale());
		sliderMusic.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		// With anchor 0,0 the slider's right edge lands on currentPoint.x and its top on
		// currentPoint.y: a 200x40 slider at scale 0.8 with currentPoint (766, 490) is placed at
		// (606, 458).
		sliderMusic.setPosition(CGPoint.ccp(currentPoint.x - sliderMusic.contentSize().width * sliderMusic.scaleX(), currentPoint.y  - sliderMusic.contentSize().height * sliderMusic.scaleY()));
		sliders.add(sliderMusic);
		// Added as a menu item, not only as a child, so key selection and the left/right step
		// methods can reach it.
		addItem(sliderMusic, 3);
		
		//--- Label
		
		CCLabelBMFont menuLabel = CCLabelBMFont.create("Music Volume: ", "GentiumGunnar20.fnt");
		menuLabel.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		menuLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		// The caption's right edge meets the slider's left edge, and its top sits half a slider
		// height below the row top.
		menuLabel.setPosition(CGPoint.ccp(sliderMusic.getPosition().x, currentPoint.y - 0.5f * sliderMusic.contentSize().height * sliderMusic.scaleY()));
		addChild(menuLabel, 5);

		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(0, -1 * sliderMusic.contentSize().height * sliderMusic.scaleY()));

		//---- SoundFX slider
		
		SegmentedSlider sliderSoundFx = SegmentedSlider.create("kSettingSoundVolume", "HUD/simple_frame.png", 1.0f);
		sliderSoundFx.setScale(0.8f * GameState.getInstance().getDeviceScale());
		sliderSoundFx.setAnchorPoint(CGPoint.ccp(0.0f, 0.0f));
		sliderSoundFx.setPosition(CGPoint.ccp(currentPoint.x - sliderSoundFx.contentSize().width * sliderSoundFx.scaleX(), currentPoint.y  - sliderMusic.contentSize().height * sliderMusic.scaleY()));
		sliders.add(sliderSoundFx);
		addItem(sliderSoundFx, 3);
		
		//--- Label
		
		menuLabel = CCLabelBMFont.create("Sound FX Volume: ", "GentiumGunnar20.fnt");
		menuLabel.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		menuLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		menuLabel.setPosition(CGPoint.ccp(sliderSoundFx.getPosition().x, currentPoint.y - 0.5f * sliderSoundFx.contentSize().height * sliderSoundFx.scaleY()));
		addChild(menuLabel, 5);
		
		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(0, -1.5f * sliderSoundFx.contentSize().height * sliderSoundFx.scaleY()));
		
 		//---- Activate Button
		
		activateButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("Enable", "GentiumGunnar19.fnt"), "Shop/side_button_bright.png",
				this, "toggleActivateButton");
		
		activateButton.setScale(0.6f * GameState.getInstance().getDeviceScale());
		activateButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		// Buttons anchor at their top-left, so only x needs the width offset; their top already
		// lies on currentPoint.y.
		activateButton.setPosition(CGPoint.ccp(currentPoint.x - activateButton.contentSize().width * activateButton.scaleX(), currentPoint.y));
		
		//--- Label
		
		menuLabel = CCLabelBMFont.create("Display Tutorials: ", "GentiumGunnar20.fnt");
		menuLabel.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		menuLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		menuLabel.setPosition(CGPoint.ccp(activateButton.getPosition().x, 
				currentPoint.y - 0.25f * activateButton.contentSize().height * activateButton.scaleY()));
		addChild(menuLabel, 5);
		
		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(0, activateButton.contentSize().height * -1.4f * activateButton.scaleY()));
		
		//---- Damage Button
		
		damageButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("ON", "GentiumGunnar19.fnt"), "Shop/side_button_bright.png",
				this, "toggleShowDamageButton");
		
		damageButton.setScale(0.6f * GameState.getInstance().getDeviceScale());
		damageButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		damageButton.setPosition(CGPoint.ccp(currentPoint.x - damageButton.contentSize().width * damageButton.scaleX(), currentPoint.y));
		
		//--- Label
		
		menuLabel = CCLabelBMFont.create("Display Damage Numbers: ", "GentiumGunnar20.fnt");
		menuLabel.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		menuLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		menuLabel.setPosition(CGPoint.ccp(damageButton.getPosition().x, 
				currentPoint.y - 0.25f * damageButton.contentSize().height * damageButton.scaleY()));
		addChild(menuLabel, 5);
		
		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(0, damageButton.contentSize().height * -1.4f * damageButton.scaleY()));
		
		//---- Inverse Aiming Button
		
		inverseAimingButton = MenuItemWithLabel.createWithImage(CCLabelBMFont.create("SIDEWAYS", "GentiumGunnar19.fnt"), "Shop/side_button_bright.png",
				this, "toggleInverseAimingButton");
		
		inverseAimingButton.setScale(0.6f * GameState.getInstance().getDeviceScale());
		inverseAimingButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		inverseAimingButton.setPosition(CGPoint.ccp(currentPoint.x - inverseAimingButton.contentSize().width * inverseAimingButton.scaleX(), currentPoint.y));
		// Shrinks the text inside the button, on top of the button's own 0.6 device scale.
		inverseAimingButton.label.setScale(0.9f);
		
		//--- Label
		
		menuLabel = CCLabelBMFont.create("Lower Aiming Control: ", "GentiumGunnar20.fnt");
		menuLabel.setAnchorPoint(CGPoint.ccp(1.0f, 1.0f));
		menuLabel.setScale(0.6f * GameState.getInstance().getDeviceScale());
		menuLabel.setPosition(CGPoint.ccp(inverseAimingButton.getPosition().x, 
				currentPoint.y - 0.25f * inverseAimingButton.contentSize().height * inverseAimingButton.scaleY()));
		addChild(menuLabel, 5);
		
		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(0, inverseAimingButton.contentSize().height * -1.4f * inverseAimingButton.scaleY()));
		
		//---- Credits button
		
		MenuItemWithLabel creditsButton = MenuItemWithLabel.createWithImage(
				CCLabelBMFont.create("Credits", "GentiumGunnar19.fnt"),
				"Shop/side_button_bright.png",
				this,
				"showCreditsButton");
		
		creditsButton.setScale(0.6f * GameState.getInstance().getDeviceScale());
		creditsButton.setAnchorPoint(CGPoint.ccp(0.0f, 1.0f));
		// Credits has no caption and closes the column.
		creditsButton.setPosition(CGPoint.ccp(
				currentPoint.x - creditsButton.contentSize().width * creditsButton.scaleX(), currentPoint.y));

		currentPoint = CGPoint.ccpAdd(currentPoint, CGPoint.ccp(creditsButton.contentSize().width * -1.4f * creditsButton.scaleX(), 0));

		// The four buttons go into a nested menu (tag 6) that handles their taps, while this
		// menu's own items remain the two sliders.
		CCMenu optionsMenu = CCMenu.menu(activateButton, damageButton, inverseAimingButton, creditsButton);
		optionsMenu.setPosition(CGPoint.ccp(0,0));
		optionsMenu.setAnchorPoint(CGPoint.ccp(0,0));
		
		optionsMenu.setVerticallyAligned(true);
		optionsMenu.setOrderHeight(40);		 
		addChild(optionsMenu, 5, 6);
	
		// Replaces the placeholder "ON" and "SIDEWAYS" texts with the stored settings; it must run
		// after both buttons exist.
		refreshToggleLabels();
	}
	
	/**
	 * Returns true only for keys it consumes: slider steps and item activation. Up/down navigation
	 * and B/Select act but still return false, and any other key returns false at once.
	 */
	@Override
	public boolean ccKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selectNextMenuItem();
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				selectPreviousMenuItem();
				break;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				increaseSelectedSlider();
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				decreaseSelectedSlider();
				return true;

			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				updateSelectionFrame();
				break;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_START:
				activateSelectedItem();
				return true;
				
			default:
				return false;
		}

		return false;
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event)
	{
		// Delegates the hit test; the result tells the dispatcher whether this layer took the
		// touch.
		return handleTouchAt(CGPoint.ccp(event.getX(), event.getY()));
	}

	/**
	 * Runs on every release, even when no slider was hit, and re-applies the volumes. If the sound
	 * slider was touched, it plays one sample. If sound is also unavailable, it opens an info
	 * dialog and exits the loadout layer until onConfirm enters it again.
	 */
	@Override
	public boolean ccTouchesEnded(MotionEvent event)
	{
		MyAudioEngine.getInstance().applyVolumeSettings();
		
		if (soundSliderTouched)
		{
 		 	MyAudioEngine.getInstance().playEffect("SoundFX/RageEffect.wav", 0);

 		 	soundSliderTouched = false;
 		 	
 		 	//--- Inform user about disabled sound effects
 		 	
 		 	if (!MyAudioEngine.getInstance().soundEnabled)
 		 	{
 		 		ArrayList buttonList = new ArrayList();
 		 		buttonList.add("OK");
 		 		
 		 		InfoLayer infoLayer = InfoLayer.create(
 		 				"Sound effects are not supported\non this device. Please use Android\nversion 3.0 or higher.", 
 		 				GameState.getInstance().mainLoadoutLayer, -1, this);
 		 		infoLayer.addButtons(buttonList);
 		 		infoLayer.showTitle("Sorry!");

 		 		GameState.getInstance().mainLoadoutLayer.onExit();
 					GameState.getInstance().getMainMenuLayer().addChild(infoLayer, 3005);
 		 	}
		}
		
		return true;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event)
	{
		// Dragging keeps updating the slider under the finger, and the event is always reported as
		// handled, even outside every slider.
		handleTouchAt(CGPoint.ccp(event.getX(), event.getY()));

		return true;
	}

	/**
	 * Both settings must be stored as Boolean objects: for a missing key the cast yields null and
	 * unboxing throws.
	 */
	public void refreshToggleLabels()
	{
		//---- Toggle button labels
		
		String onString = ((Boolean)GameState.getInstance().getSettings().get("kSettingDisplayDamageNumbers")).booleanValue() ? "ON" : "OFF";
		
		damageButton.label.setString(NSString.formatString("%s", onString));

		String inverseAimingString = ((Boolean)GameState.getInstance().getSettings().get("kSettingInverseAiming")).booleanValue() ? "Inverse" : "Standard";
		
		inverseAimingButton.label.setString(NSString.formatString("%s", inverseAimingString));
	}

	/**
	 * Tells the menu whether a direction key would run past an end: 1 for down on the last item,
	 * -1 for up on the first, and 0 otherwise, when nothing is selected or when the key is not a
	 * direction. With the sound slider (index 1 of 2) selected, D-pad down returns 1. Horizontal
	 * menus use left/right instead.
	 */
	@Override
	public int keyWillReachEndOfMenu(int keyCode, KeyEvent event)
	{
		//---- Is there currently no selected menu item ?
		
		if (selectedItem == null)
		{
			return 0;
		}
		
		//---- Otherwise, determine the correct key
		
		if (!isDirectionKey(keyCode)) return 0;

		int keyUp;
		int keyDown;
		
		keyUp = KeyEvent.KEYCODE_DPAD_UP;
		keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
		
		if (!this.getVerticallyAligned())
		{
			keyUp = KeyEvent.KEYCODE_DPAD_LEFT;
			keyDown = KeyEvent.KEYCODE_DPAD_RIGHT;
		}

		int selectedIndex = menuItems.indexOf(selectedItem);
		
		if (keyCode == keyDown)
		{
			if (selectedIndex +1 >= menuItems.size()) return 1;
		}
		else if (keyCode == keyUp)
		{
			if (selectedIndex -1 < 0) return -1;
		}
		
		return 0;
	}
	
	public void moreButton(Object sender)
	{
		Chartboost.sharedChartboost().showMoreApps();
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();
	}
	
	@Override
	public void onExit()
	{
		super.onExit();
		
		// After the menu's own exit handling, GameState.onStart runs.
		GameState.getInstance().onStart();
	}
	
	/**
	 * Builds the credits text and a heading label, then shows them in an InfoLayer titled CREDITS
	 * with one OK button. The loadout layer is exited until onConfirm enters it again.
	 */
	public void showCreditsButton(Object sender)
	{
		//--- Text
		
		final String infoText = NSString.formatString(
				"-Artwork by-\nSam Porter\nJonas Weber\n\n " +
				"-Music by-\nJonas Weber\n\n" +
				"-Testers-\nSam, Clara Hoff, Lena Brandt,\n" +
				"Paul Richter, Otto Weber,\n" +
				"Tim Kessler, Nico Vogt,\n" +
				"Ina Hoff, Ryan Holt\n\n" +
				"-Special Thanks to-\n" +
				"Clara, Sam, Otto, Eva");
	
		//--- Show info layer with credits
	
		ArrayList buttonList = new ArrayList();
		buttonList.add("OK");

		final InfoLayer confirmLayer = InfoLayer.create(infoText, GameState.getInstance().mainLoadoutLayer, -1, this);

		CCLabelBMFont iconLabel = CCLabelBMFont.create("-A Game by-\nJonas Weber", "GentiumGunnar30.fnt");
		iconLabel.setScale(0.75f * GameState.getInstance().getDeviceScale());
		
		CGSize size = CCDirector.sharedDirector().winSize();
		iconLabel.setColor(ccColor3B.ccc3(220, 220, 220));
		
		confirmLayer.setIconNode(iconLabel);
		// The heading label is centred horizontally at 76% of the window height.
		confirmLayer.icon.setPosition(CGPoint.ccp(size.width / 2, size.height * 0.76f));
				
		confirmLayer.showTitle("CREDITS");
		confirmLayer.addButtons(buttonList);

		//---- Show info layer
		
		GameState.getInstance().mainLoadoutLayer.onExit();
		GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
	}

	public void toggleActivateButton(Object sender)
	{
		// Sets the tutorials-shown value to 0, then opens a one-button dialog saying tutorials are
		// enabled.
		GameState.getInstance().setTutorialsShown(0);
		
		//--- Show info layer about enabled tutorials
	
		ArrayList buttonList = new ArrayList();
		buttonList.add("OK");

		final InfoLayer confirmLayer = InfoLayer.create("Tutorials are now enabled.", GameState.getInstance().mainLoadoutLayer, -1, this);

		confirmLayer.addButtons(buttonList);
		confirmLayer.showTitle("Options");

		//---- Show info layer
		
		GameState.getInstance().mainLoadoutLayer.onExit();
		GameState.getInstance().getMainMenuLayer().addChild(confirmLayer, 3005);
	}

	public void toggleInverseAimingButton(Object sender)
	{
		// Flips the stored Boolean and refreshes the labels so the button text follows at once;
		// the key must already hold a Boolean.
		GameState.getInstance().getSettings().put("kSettingInverseAiming", !((Boolean)GameState.getInstance().getSettings().get("kSettingInverseAiming")).booleanValue());
	
		//--- Refresh
		
		refreshToggleLabels();
	}

	public void toggleShowDamageButton(Object sender)
	{
		// Same flip and refresh for the damage-numbers setting.
		GameState.getInstance().getSettings().put("kSettingDisplayDamageNumbers", !((Boolean)GameState.getInstance().getSettings().get("kSettingDisplayDamageNumbers")).booleanValue());
	
		//--- Refresh
		
		refreshToggleLabels();
	}
}
