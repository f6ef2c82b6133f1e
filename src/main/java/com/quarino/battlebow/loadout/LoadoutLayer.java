/*
 * Runs the main hub screen between battles: a horizontally scrolling, looping row of nine tab
 * buttons across the top, with the sub view for the chosen tab added beneath it. createScene
 * builds the scene and registers this layer, its parent and a separate menu layer in GameState,
 * where this class later reaches the menu layer to host its dialogs. Construction lays out the
 * menu, hint arrows and background, then schedules the first sub view, a once-a-second message
 * check and a hint-arrow refresh. Whenever a dialog is shown the layer is taken off with onExit,
 * and onConfirm puts it back with onEnter before acting on the answer. The play tabs lead through
 * startLevel and startNewGame to a deferred switch to the game scene.
 */
package com.quarino.battlebow.loadout;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.MyMusicPlayer;
import com.quarino.battlebow.Quest;
import com.quarino.battlebow.R;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.SelectWaveLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseSineInOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.utils.CCFormatter;

/**
 * Passes itself to the dialogs it opens, so their answers arrive through the MenuConfirmProtocol
 * callback onConfirm.
 */
@SuppressWarnings("unused")
public class LoadoutLayer extends CCLayer implements MenuConfirmProtocol {

	/**
	 * Ordinals double as menu item tags and sub view ids: 0 to 8 (Equip through Coins) are the
	 * nine tab buttons in the order they are laid out, while Stats (9) and DailyReward (10) are
	 * sub views reached only from code, never from a button. Reordering the constants changes
	 * which image, tag and sub view each button gets.
	 */
	public enum menuButtonTags {
		kTagMenuButtonEquip, kTagMenuButtonShop, kTagMenuButtonCharacter, 
		kTagMenuButtonPlay, kTagMenuButtonPlaycoop,
		kTagMenuButtonQuests, kTagMenuButtonSocial, kTagMenuButtonOptions, kTagMenuButtonCoins,
		kTagSubviewIndexStats,  kTagSubviewDailyReward
	}

	public enum getSapphireTags {
		
		kTagSocialGetSapphireTweet, kTagSocialGetSapphireRate, kTagSocialGetSapphireFollow, kTagSocialContactDeveloper, 
		kTagSocialGetSapphireLike, kTagSocialGetSapphireTapjoy, kTagSocialGetSapphireButtonCount, kTagSocialGetNotValid
	}

	public enum equipStatsLabels {

	    kTagEquipStatsDamage, kTagEquipStatsRangedDamage, kTagEquipStatsDefense, kTagEquipStatsLevel
	}

	public enum charStatsLabels {

	    kTagCharStatsName, kTagCharStatsLevel, kTagCharStatsXP, kTagCharStatsHealth, kTagCharStatsDamage, kTagCharStatsMeleeInterval, kTagCharStatsCritMelee, kTagCharStatsRangedDamage, kTagCharStatsShootInterval, kTagCharStatsCritRanged, kTagCharStatsDefense, kTagCharStatsLifeLeech, kTagCharStatsEnrage,
	}

	/**
	 * Tag for the warning-level log line written in startNewGame.
	 */
	protected static final String logTag = LoadoutLayer.class.getSimpleName();

	/**
	 * Cached values() arrays turn the int tags carried by menu items and GameState back into
	 * constants; an int outside 0 to 10 throws when used as an index here.
	 */
	public static final menuButtonTags[] menuButtonTagValues = menuButtonTags.values();
	public static final getSapphireTags[] sapphireTagValues = getSapphireTags.values();
	public static final equipStatsLabels[] equipStatsLabelValues = equipStatsLabels.values();
	public static final charStatsLabels[] charStatsLabelValues = charStatsLabels.values();

    /**
     * Height of the tab bar strip as set in menu.bounds by createMenu; initLayout copies it into
     * each offset on the next line and into the top inset of GameState's screen layout.
     */
    public float menuHeight;
    // Where the sub views start below the tab bar, measured from the top of the screen.
    public float topOffset, headerHeight, topMargin, topBarHeight, bottomBarHeight;
	
	/**
	 * The tab bar; its bounds rectangle is both the source of menuHeight and the anchor for the
	 * hint arrows, so it must exist before setHintSprite runs.
	 */
	CCMenuAdvanced menu;
    CCSprite leftHintSprite, rightHintSprite;
    /**
     * The sub view currently shown, or null after a play tab was chosen; removeSubviews finds old
     * sub views by class, not through this field.
     */
    public CCLayer subview;
    /**
     * Badge sprites of the nine buttons in index order, each tagged with its button's index so
     * updateMenuButtons can tell them apart.
     */
    ArrayList menuItemSprites;


    /**
     * Limits the quest-accomplished popup in onEnter to once per layer instance, even though
     * onEnter runs again after every dialog answer.
     */
    private boolean questInfoShown = false;
	
	/**
	 * Layout, menu and scheduling all happen here, so create and createScene return a layer that
	 * is already populated and has its timers scheduled.
	 */
	public LoadoutLayer() {
		this.initLayout();
	}
	
	public static LoadoutLayer create() {
		return new LoadoutLayer();
	}

	/**
	 * Builds scene > parent > (this layer, menu layer); the menu layer is added last, and the
	 * dialogs placed on it at z 3005 sit above the hub. replaceSceneWithGame later clears the
	 * loadout and parent references held by GameState.
	 */
	public static CCScene createScene() {
		CCScene scene = CCScene.node();
		LoadoutLayer layer = LoadoutLayer.create();

		CCLayer parent = CCLayer.node();
		CCLayer menuLayer = CCLayer.node();

		GameState.getInstance().mainLoadoutLayer = layer;
		GameState.getInstance().setMainParentLayer(parent);
		GameState.getInstance().setMainMenuLayer(menuLayer);

		scene.addChild(parent);
		parent.addChild(layer);
		parent.addChild(menuLayer);
		return scene;
	}
	
	/**
	 * Maps a button index to the stem of its image file, e.g. index 3 gives "play" and so
	 * Menu/menu_play_button.png in createMenu. Stats and DailyReward have no button and fall
	 * through to an empty name.
	 */
	protected String buttonNameFor(int index) {
		String name = "";
		switch (menuButtonTagValues[index]) {
		case kTagMenuButtonEquip:
			name = "loadout";
			break;
		case kTagMenuButtonShop:
			name = "shop";
			break;
		case kTagMenuButtonCharacter:
			name = "character";
			break;
		case kTagMenuButtonPlay:
			name = "play";
			break;
        case kTagMenuButtonPlaycoop:
            name = "playcoop";
            break;
        case kTagMenuButtonQuests:
			name = "quests";
			break;
		case kTagMenuButtonSocial:
			name = "social";
			break;
		case kTagMenuButtonOptions:
			name = "options";
			break;
		case kTagMenuButtonCoins:
			name = "coins";
			break;
		default:
			break;
		}
		return name;
	}
	
	/**
	 * Runs when a dialog opened here is answered. onEnter comes first because each dialog was
	 * preceded by an onExit of this layer; it also lets onEnter's quest and tutorial checks run
	 * again. The map must hold kConfirmEventAnswer and kConfirmEventIndex as Integers or the
	 * unboxing throws; any other context index only reactivates the layer.
	 */
	@Override
	public void onConfirm(Map map) {
		onEnter();
		
		int answerTag = (Integer) map.get("kConfirmEventAnswer");
		int contextTag = (Integer) map.get("kConfirmEventIndex");
		
		switch (contextTag) {
		case 11: // wave selection
			// For wave selection a positive answer is the chosen wave number, and kConfirmEventTag
			// carries the eventTag set in startLevel: 1 for solo, 0 for coop.
			if (answerTag > 0) {
				 int soloTag = (Integer) map.get("kConfirmEventTag");
				 GameState.getInstance().setWave(answerTag);
                startNewGame(soloTag != 0);
            }
			else {
				// A zero or negative answer starts nothing and makes menu 0 current again.
				CCMenuManager.sharedManager().setCurrentMenu(0);
			}
			break;

		case 12: // share accomplished quest
			// Answer 0 shares the quest whose index in the accomplished list came back as
			// kConfirmEventTag; that list must still hold the entry, or get throws.
			if (answerTag == 0) {  
                int selectedQuestIndex = (Integer) map.get("kConfirmEventTag");
                Quest selectedQuest = (Quest) GameState.getInstance().getAccomplishedQuests().get(selectedQuestIndex);
                GameState.getInstance().share(NSString.formatString("I accomplished the quest %s %s", selectedQuest.questName, GameState.shareMessage));
			}
			break;
		}
	}

    /**
     * Decides whether the player may pick a wave. The gate is the truncated mean of hero level and
     * summed equipment level: level 1 with equipment 2 gives (1 + 2) / 2.0 = 1.5, cast to 1, so
     * the game starts at world 0, wave 1 at once; level 2 with equipment 2 gives 2 and opens the
     * wave picker. soloTag true means a solo game.
     */
    public void startLevel(boolean soloTag) {
        GameState.getInstance().updateHeroStats();
        HeroStat hs = GameState.getInstance().getHeroStat(0);
        int equipSum = hs.itemStatsSum.level;
        int lvlWithEquipsAvg = (int)((hs.lvl + equipSum) / 2.0f);
        if (lvlWithEquipsAvg >= 2) {
            // Built before onExit: its constructor selects menu 0, so the hub's menus must still be registered.
            SelectWaveLayer swl = SelectWaveLayer.create(0, 0, this, 11, this);
            GameState.getInstance().mainLoadoutLayer.onExit();
            swl.eventTag = soloTag ? 1 : 0;
            GameState.getInstance().getMainMenuLayer().addChild(swl, 3005);
        } else {
            GameState.getInstance().setWorld(0);
            GameState.getInstance().setWave(1);
            this.startNewGame(soloTag);
        }
    }

    /**
     * Shows or hides a badge. The visibility checks make repeated calls harmless: an already
     * visible badge is not given a second bobbing action that would stack with the first. The bob
     * moves 8 points down and back, 0.4 s each way, forever.
     */
    public void setPulsing(boolean show, CCSprite sprite) {
		if (show) {
			if (!sprite.getVisible()) {
				sprite.setVisible(true);
				sprite.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action(CCMoveBy.action(0.4f, CGPoint.ccp(0, -8))), CCEaseSineInOut.action(CCMoveBy.action(0.4f, CGPoint.ccp(0, 8))))));
			}
		} else {
			if (sprite.getVisible()) {
				sprite.stopAllActions();
				sprite.setVisible(false);
			}
		}
	}
	
	/**
	 * Switches the hub to the sub view with the given tag. It first clears the accomplished-quest
	 * list that onEnter and onConfirm read, and refreshes the badges. For the two play tabs the
	 * old sub view stays on screen behind the wave picker or until the scene changes, so removal
	 * is skipped. Sub views are added at z -2.
	 */
	public void showSubview(int tag) {
        GameState.getInstance().getAccomplishedQuests().clear();
        
        updateMenuButtons();
        
        if (tag != menuButtonTags.kTagMenuButtonPlay.ordinal() && tag != menuButtonTags.kTagMenuButtonPlaycoop.ordinal()) {
            removeSubviews();
        }

		GameState.getInstance().setActiveSubview(tag);

		switch (menuButtonTagValues[tag]) {
		case kTagMenuButtonEquip:
			subview = EquipSubView.create();
			this.addChild(subview, -2);
			break;
		case kTagMenuButtonShop:
			subview = ShopSubView.create();
			this.addChild(subview, -2);
			break;
		case kTagMenuButtonCharacter:
			subview = CharacterSubView.newInstance();
			this.addChild(subview, -2);
			break;
		case kTagMenuButtonPlay:
            subview = null;
            this.startLevel(true);
			break;
        case kTagMenuButtonPlaycoop:
            subview = null;
            this.startLevel(false);
            break;
        case kTagMenuButtonQuests:
			subview = QuestsSubView.create();
			this.addChild(subview, -2);
			break;
		case kTagMenuButtonSocial:
			subview = SocialSubView.create();
			addChild(subview, -2);
			break;
		case kTagMenuButtonOptions:
			subview = OptionsSubView.create();
			this.addChild(subview, -2);
			break;
		case kTagMenuButtonCoins:
			subview = new CoinsSubView();
			this.addChild(subview, -2);
			break;
        case kTagSubviewIndexStats:
            subview = StatsSubView.create();
            this.addChild(subview, -2);
            break;
        case kTagSubviewDailyReward:
            subview = DailyRewardSubView.create();
            this.addChild(subview, -2);
            break;
        default:
			break;
		}

	}
	
	/**
	 * Records the start for analytics with Coop "0" for solo and "1" for coop, resets per-game
	 * state and sets the coop flag. The scene change itself is scheduled rather than done here, so
	 * it happens on a later scheduler tick instead of inside the menu or dialog callback that led
	 * here.
	 */
	public void startNewGame(boolean soloTag) {
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("Hero", CCFormatter.format("%s", GameState.getCapitalizedHeroName(GameState.getInstance().getPlayer1Hero())));
        params.put("Coop", CCFormatter.format("%d", soloTag?0:1));
		FlurryWrapper.logEventWithParamsTimed("startNewGame", params, true);
		ccMacros.CCLOGWARNING(logTag, params.toString());
		GameState.getInstance().onStop();
		MyMusicPlayer.getInstance().playMusic(GameState.getInstance().getSongNameForWorld());
		MyAudioEngine.getInstance().playEffect("SoundFX/SwordClingStartGame.wav", 3);
		GameState.getInstance().updateHeroStats();
		GameState.getInstance().getStats().resetForNewGame();
		GameState.getInstance().setRestoringIngameScene(false);
        GameState.getInstance().setCoop(!soloTag);
        schedule("replaceSceneWithGame", 0.01f);
	}
	
	/**
	 * Order matters: the menu must exist before menuHeight and setHintSprite read its bounds, and
	 * menuItemSprites must be filled before updateMenuButtons walks it.
	 */
	protected void initLayout() {
		menu = (CCMenuAdvanced) this.createMenu();
		this.addChild(menu, 0, 0);
        menuHeight = menu.bounds.size.height;
        topOffset = headerHeight = topMargin = topBarHeight = bottomBarHeight = menuHeight;
        GameState.getInstance().screenLayout.topInset = menuHeight;

		setHintSprite("Menu/menu_bluehint.png");
		
		updateMenuButtons();

		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCSprite bg = CCSprite.sprite("Shop/shop_menubackground.png");
        bg.setScale(0.5f * GameState.getInstance().getDeviceScale());
		bg.setAnchorPoint(CGPoint.ccp(0, 1));
		bg.setPosition(CGPoint.ccp(0, winSize.height));
		this.addChild(bg, -1);
		
        MyMusicPlayer.getInstance().playMusic(R.raw.loadoutingame);

        // Showing a stored play tab would start a game, so it and -1 (none stored) become the
        // Character tab; showInitialSubview then sets its own tab regardless.
        int activeIndex = GameState.getInstance().getActiveSubview();
        if (activeIndex == -1 || activeIndex == menuButtonTags.kTagMenuButtonPlay.ordinal() || activeIndex == menuButtonTags.kTagMenuButtonPlaycoop.ordinal()) {
            GameState.getInstance().setActiveSubview(menuButtonTags.kTagMenuButtonCharacter.ordinal());
        }
        // The first sub view waits for the first scheduler tick after construction; the message
        // check runs every second and the hint refresh every 0.2 s.
        schedule("showInitialSubview", 0.01f);
        schedule("checkNewMessages", 1.0f);
        schedule("updateHintSprites", 0.2f);
	}

    /**
     * Polled once a second. Pending text in mapSuffix is shown in an OK dialog and the field is
     * then nulled, so each text appears once.
     */
    public void checkNewMessages(float dt) {
        if (GameState.getInstance().mapSuffix != null) {
            ArrayList labels =  new ArrayList();
            labels.add("OK");
            ConfirmLayer cl = ConfirmLayer.create(GameState.getInstance().mapSuffix, this, 0, this);
            cl.addButtons(labels);
            GameState.getInstance().mainLoadoutLayer.onExit();
            GameState.getInstance().getMainMenuLayer().addChild(cl, 3005);
            GameState.getInstance().mapSuffix = null;
        }

    }

	/**
	 * Builds the nine tab buttons in index order. Each gets a grayed pressed image and a hidden
	 * bang badge tagged with its index; the play, coop and coins buttons also get an additively
	 * blended copy whose opacity swings between 126 and 0, one second each way. After the loop
	 * menuItem is the last button, whose height sizes the bar.
	 */
	protected CCNode createMenu() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCMenuAdvanced menu = CCMenuAdvanced.create();
		menuItemSprites = new ArrayList(9);

		MenuItemWithLabel menuItem = null;
		
		for (int index = 0; index < 9; index++) {
			String imageFileName = CCFormatter.format("Menu/menu_%s_button.png", buttonNameFor(index));
									
			CCSprite normalImage = CCSprite.sprite(imageFileName);

			menuItem = MenuItemWithLabel.createWithImage(normalImage, imageFileName, this, "itemPressed");
			menuItem.setTag(index);
			menuItem.setScale(1);
			((CCSprite) menuItem.getSelectedImage()).setColor(GunnarExtensions.colorMidGray);

			menuItem.setOverlay("Shop/bang_icon.png");
			menuItem.overlay.setTag(index);
			menuItem.overlay.setVisible(false);
			menuItem.overlay.setScale(1.2f);
			menuItemSprites.add(menuItem.overlay);

			if (index == menuButtonTags.kTagMenuButtonPlay.ordinal() || index == menuButtonTags.kTagMenuButtonPlaycoop.ordinal() || index == menuButtonTags.kTagMenuButtonCoins.ordinal()) {
				ccBlendFunc blendFunc = new ccBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				CCSprite overlapping = CCSprite.sprite(imageFileName);
				overlapping.setAnchorPoint(CGPoint.ccp(0, 0));
				overlapping.setBlendFunc(blendFunc);
				overlapping.setOpacity(126);
				overlapping.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action(CCFadeTo.action(1, 0)), CCEaseSineInOut.action(CCFadeTo.action(1, 126)))));
				menuItem.addChild(overlapping, 10);
			}

			menu.addItem(menuItem);
		}

		menu.alignItemsHorizontallyWithPadding(0);
		menu.setRelativeAnchorPoint(true);
		menu.setAnchorPoint(CGPoint.ccp(0.5F, 0.0f));
		CGPoint menuPos = CGPoint.ccp(winSize.width * 2, winSize.height - menuItem.getContentSize().height * menuItem.getScaleY());
		menu.setPosition(menuPos);
        menu.setScale(0.5f * GameState.getInstance().getDeviceScale());
        // bounds is a full-width strip at the top of the screen whose height is the button height
        // times the menu scale, e.g. 100 * 0.5 = 50 at device scale 1; initLayout takes menuHeight
        // from it.
        menu.bounds = CGRect.make(0, winSize.height - menuItem.getContentSize().height * menu.getScaleY(), winSize.width, menuItem.getContentSize().height * menu.getScaleY());
		menu.clampToBounds();
		menu.setOrderHeight(100);
        menu.isLoopingMenu = true;
        menu.doSelectItem();
		return menu;
	}
	
	/**
	 * Removes each child whose exact class is one of the sub view classes, so subclasses would not
	 * match. It walks a copy of the child list because removeChild changes the live one.
	 */
	public void removeSubviews() {
		List<CCNode> children = new ArrayList<CCNode>(this.getChildren());
		for (CCNode child : children) {
			if ((child.getClass() == ShopSubView.class)
					|| (child.getClass() == EquipSubView.class)
					|| (child.getClass() == CharacterSubView.class)
					|| (child.getClass() == OptionsSubView.class)
                    || (child.getClass() == CoinsSubView.class)
                    || (child.getClass() == QuestsSubView.class)
                    || (child.getClass() == SocialSubView.class)
                    || (child.getClass() == StatsSubView.class)
                    || (child.getClass() == DailyRewardSubView.class))
            {
				this.removeChild(child, true);
			}
		}
	}
	
	/**
	 * Only the Equip, Shop and Coins badges react: Equip when some item can be equipped, Shop when
	 * hasAvailableItemFor is true for any of types 0 to 4, Coins when the daily reward countdown
	 * has reached zero. The other badges stay hidden.
	 */
	public void updateMenuButtons() {
		
		for (Iterator i = menuItemSprites.iterator(); i.hasNext();) {
			CCSprite node = (CCSprite) i.next();

			if (node.getTag() == menuButtonTags.kTagMenuButtonEquip.ordinal()) {
				setPulsing(GameState.getInstance().hasEquippableItem(), node);
			}
			else if (node.getTag() == menuButtonTags.kTagMenuButtonShop.ordinal()) {
				boolean show = GameState.getInstance().hasAvailableItemFor(0)
						|| GameState.getInstance().hasAvailableItemFor(1)
						|| GameState.getInstance().hasAvailableItemFor(2)
						|| GameState.getInstance().hasAvailableItemFor(3)
						|| GameState.getInstance().hasAvailableItemFor(4);
				setPulsing(show, node);
			}
			else if (node.getTag() == menuButtonTags.kTagMenuButtonCoins.ordinal()) {
				double timeRemaining = GameState.getInstance().getDailyRewardRemainingTimeInSeconds();
				boolean show = timeRemaining <= 0;
				setPulsing(show, node);
			}
		}
		
	}


    /**
     * Opens the Stats sub view, which has no tab button of its own.
     */
    public void showStatsSubview() {
        showSubview(menuButtonTags.kTagSubviewIndexStats.ordinal());
    }

    /**
     * Selector target for every tab button. The play tabs skip the press sound, and the badges are
     * refreshed once more after the new sub view is built.
     */
    public void itemPressed(Object sender) {
		CCMenuItem menuItem = (CCMenuItem) sender;

        if (menuItem.getTag() != menuButtonTags.kTagMenuButtonPlay.ordinal() && menuItem.getTag() != menuButtonTags.kTagMenuButtonPlaycoop.ordinal()) {
            MyAudioEngine.getInstance().playEffect("SoundFX/MainMenuPressed2.wav", 3);
        }

        showSubview(menuItem.getTag());
		updateMenuButtons();
	}
	
	/**
	 * Sets the current scene index to 0 and, while running, shows at most one dialog: the first
	 * accomplished quest if that popup was not yet shown, otherwise the leveling tutorial when bit
	 * 0x40 of the tutorials mask is set and 0x400 is not. Adding 1024, which is 0x400, marks it
	 * shown so it appears once. Each dialog is preceded by onExit, leaving the hub inactive until
	 * onConfirm calls onEnter.
	 */
	@Override
	public void onEnter() {
		super.onEnter();
		
		GameState.getInstance().setCurrentGameScene(0);
        if (isRunning()) {
            if (GameState.getInstance().getAccomplishedQuests().size() > 0 && !questInfoShown) {
                questInfoShown = true;
                Quest quest = (Quest)GameState.getInstance().getAccomplishedQuests().get(0);
                CCNode questNode = QuestsShelfLayer.createQuestNode(quest, null, false);
                questNode.setScale(1.08f * GameState.getInstance().getScaleForDevice());
                questNode.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));

                InfoLayer il = InfoLayer.create("", GameState.getInstance().mainLoadoutLayer, 0, this);
                il.showTitle("Quest Accomplished");
                il.setIconNode(questNode);
                ArrayList labels = new ArrayList();
                labels.add("OK");
                il.addButtons(labels);
                il.tagValue = 0;
                GameState.getInstance().mainLoadoutLayer.onExit();
                GameState.getInstance().getMainMenuLayer().addChild(il, 3005);
            }
            else {
                boolean tutorialLevelingShown = (GameState.getInstance().getTutorialsShown() & 0x40) != 0;
                boolean tutorialLeveling2Shown = (GameState.getInstance().getTutorialsShown() & 0x400) != 0;
                if (!tutorialLeveling2Shown && tutorialLevelingShown) {
                    GameState.getInstance().addTutorialShown(1024);
                    ArrayList labels = new ArrayList();
                    labels.add("OK");
                    InfoLayer il = InfoLayer.create(
                        NSString.formatString(
                            "Leveling\n" +
                            "\n" +
                            "The best way to reach higher waves is to\n" +
                            "level up your character and prepare\n" +
                            "yourself for battle with better\n" +
                            "weaponry.\n" +
                            "You gain more XP when fighting against\n" +
                            "demons of higher level\n" +
                            "than your character.\n" +
                            "\n" +
                            "Now is a good time to equip new items in\n" +
                            "the Loadout section or get better\n" +
                            "equipment in the Shop.") ,
                            GameState.getInstance().mainLoadoutLayer, -1, this);
                    il.showTitle("Tutorial");
                    il.addButtons(labels);
                    GameState.getInstance().mainLoadoutLayer.onExit();
                    GameState.getInstance().getMainMenuLayer().addChild(il, 3005);
                }
            }
        }
    }

	/**
	 * Besides deactivating the layer, calls GameState.onStart; the dialog code in this class calls
	 * this to suspend the hub, and onConfirm undoes it with onEnter.
	 */
	@Override
	public void onExit() {
		super.onExit();
		GameState.getInstance().onStart();
	}
	
	/**
	 * Drops GameState's references to the hub layers before replacing the scene, so GameState no
	 * longer points at them after the switch.
	 */
	public void replaceSceneWithGame(float dt) {
		GameState.getInstance().mainLoadoutLayer = null;
        GameState.getInstance().setMainGameLayer(null);
		GameState.getInstance().setMainParentLayer(null);
		CCDirector.sharedDirector().replaceScene(GameLayer.createScene());
	}

	/**
	 * Creates the two blinking scroll hints from one image, each fading 255 to 0 and back every
	 * two seconds. The right one is anchored by its bottom-right corner at the right end of the
	 * menu strip; the left one is mirrored and anchored at the strip's left end. Both start hidden
	 * and updateHintSprites toggles them.
	 */
	public void setHintSprite(String sprite) {
		CGSize winSize = CCDirector.sharedDirector().winSize();

		rightHintSprite = CCSprite.sprite(sprite);
		
		rightHintSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action(CCFadeTo.action(1, 0)), CCEaseSineInOut.action(CCFadeTo.action(1, 255)))));
        this.addChild(rightHintSprite, 10);
        rightHintSprite.setScale(0.5f * GameState.getInstance().getDeviceScale());
		rightHintSprite.setAnchorPoint(CGPoint.ccp(1, 0));
		rightHintSprite.setPosition(CGPoint.ccpAdd(menu.bounds.origin, CGPoint.ccp(winSize.width, 0)));
		rightHintSprite.setVisible(false);
			
		leftHintSprite = CCSprite.sprite(sprite);
		leftHintSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCEaseSineInOut.action(CCFadeTo.action(1, 0)), CCEaseSineInOut.action(CCFadeTo.action(1, 255)))));
        this.addChild(leftHintSprite, 10);
        leftHintSprite.setScale(0.5f * GameState.getInstance().getDeviceScale());
		leftHintSprite.setAnchorPoint(CGPoint.ccp(0, 0));
        leftHintSprite.setPosition(menu.bounds.origin);
		leftHintSprite.setFlipX(true);
		leftHintSprite.setVisible(false);
		
	}

    /**
     * Runs once, since it unschedules itself on its first tick. It ignores the stored tab: an
     * available daily reward opens its sub view, otherwise the shop opens, half the time with item
     * filter 6. It then toggles GameState's pause state.
     */
    public void showInitialSubview(float dt) {
        unschedule("showInitialSubview");
        removeSubviews();
        double timeRemaining = GameState.getInstance().getDailyRewardRemainingTimeInSeconds();
        if (timeRemaining <= 0) {
            GameState.getInstance().setActiveSubview(menuButtonTags.kTagSubviewDailyReward.ordinal());
        }
        else {
            if (ccMacros.CCRANDOM_0_1() > 0.5f) {
                GameState.getInstance().setShopFilterItemType(6);
            }
            GameState.getInstance().setActiveSubview(menuButtonTags.kTagMenuButtonShop.ordinal());
        }
        showSubview(GameState.getInstance().getActiveSubview());
        GameState.getInstance().togglePaused();
    }

    /**
     * Shows a hint when the scrolled menu reaches more than 20 points times device scale past a
     * screen edge. At scale 1 a left edge at -30 gives -30 + 20 = -10, below 0, so the left hint
     * shows; at -15 it gives 5 and the hint hides.
     */
    public void updateHintSprites(float dt) {
        CGSize winSize = CCDirector.sharedDirector().winSize();

		CGRect rc = menu.getBoundingBox();
		CGPoint topRight = CGPoint.ccp(rc.origin.x + rc.size.width, rc.origin.y + rc.size.height);
		CGPoint bottomLeft = CGPoint.ccp(rc.origin.x, rc.origin.y);
		
		if (bottomLeft.x + 20*GameState.getInstance().getDeviceScale() < 0) {
			leftHintSprite.setVisible(true);
		}
		else {
			leftHintSprite.setVisible(false);
		}
		
		if (topRight.x - 20*GameState.getInstance().getDeviceScale() > winSize.width) {
			rightHintSprite.setVisible(true);
		}
		else {
			rightHintSprite.setVisible(false);
		}
    }

}
