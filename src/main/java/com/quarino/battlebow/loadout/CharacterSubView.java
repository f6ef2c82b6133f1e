/*
 * Builds and drives the character loadout screen: a two-by-two shelf of hero portraits, three
 * stacked ammo plates for the chosen hero, a stats panel that swaps with an ammo description
 * panel, player coin markers, a promote/reset button and a blessing timer. The constructor builds
 * every piece once, and later changes go through refresh methods that re-read the shared GameState
 * singleton for the hero held in selectedHero. Touches and menu callbacks change selectedHero or
 * selectedSlot and then call those refreshers. Locked heroes and the promote button open dialogs
 * that first pause the main loadout layer; each dialog reports back through onConfirm, keyed by a
 * screen index. While on stage the view also listens for jewel-spending property changes and
 * refreshes itself.
 */
package com.quarino.battlebow.loadout;

import android.view.MotionEvent;

import com.quarino.battlebow.GameLayer;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.HeroStat;
import com.quarino.battlebow.MyAudioEngine;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.items.ItemData;
import com.quarino.battlebow.labels.CCLabelBMFont;
import com.quarino.battlebow.menu.ConfirmLayer;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuConfirmProtocol;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.MenuMultiplayer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.javolution.MathLib;

public class CharacterSubView extends CCLayer implements
		MenuConfirmProtocol, PropertyChangeListener {

	private static final String logTag = CharacterSubView.class
			.getSimpleName();

	/**
	 * Hero type in the range 1 to 4, matching the shelf item tags; shelf lists are indexed with
	 * selectedHero - 1.
	 */
	int selectedHero;
	/**
	 * Ammo slot from 0 to 2, taken from the tag of the touched ammo plate; refreshDescription
	 * reads it.
	 */
	int selectedSlot;

	/**
	 * Node holding four corner brackets, moved onto the chosen portrait's top-left anchor.
	 */
	CCNode selectionFrame;
	/**
	 * Frame shown over the chosen ammo sprite, hidden again when a hero is picked.
	 */
	CCNode selectionMarker;
	/**
	 * Portrait menu items for heroes 1 to 4, in tag order, so index = hero - 1.
	 */
	ArrayList shelfItems;
	/**
	 * Its parent CCMenu is enabled or disabled together with its visibility in updatePromoteLabel.
	 */
	MenuItemWithLabel promoteButton;
	/**
	 * Two markers, index 0 for the first player and 1 for the second, placed by
	 * positionCoinSprites.
	 */
	ArrayList coinSprites;
	/**
	 * statsNode and descriptionNode are shown in turn: a hero pick shows stats, an ammo pick shows
	 * the description.
	 */
	CCNode statsNode;
	CCNode descriptionNode;
	/**
	 * Value labels in the same order as LoadoutLayer.charStatsLabelValues; refreshStatLabels
	 * relies on that order.
	 */
	ArrayList statLabels;
	/**
	 * Index 0 holds the ammo name and index 1 the multi-line description.
	 */
	ArrayList descriptionLabels;
	/**
	 * ammoSprites, ammoPlates and ammoLockIcons run in parallel, three entries each, one per slot.
	 */
	ArrayList ammoSprites;
	ArrayList ammoPlates;
	ArrayList shelfLockIcons;
	ArrayList ammoLockIcons;
	CCLabelBMFont blessingTimerLabel;
	CCSprite runeSprite;

	private CCLabelBMFont addLabel(String text, CGPoint position, float alignX,
			CCNode parent) {
		// Plain label: no sign prefix, no percent sign and no bonus tint.
		return addLabelWithBonus(text, position, alignX, parent, false, 0.0f);
	}

	private CCLabelBMFont addLabelWithBonus(String text, CGPoint position,
			float alignX, CCNode parent, boolean includeBonus,
			float bonusPercentage) {
		// With a bonus, the text gains a "+" unless the bonus is negative, plus a trailing percent
		// sign: text "12" with bonus 5 becomes "+12%" in dark green, and text "-3" with bonus -3
		// becomes "-3%" in maroon.
		String newText = text;
		if (includeBonus) {
			newText = NSString.formatString("%s%s%%",
					(bonusPercentage < 0 ? "" : "+"), text);
		}
		CCLabelBMFont label = CCLabelBMFont.create(newText,
				"GentiumGunnar19.fnt");
		parent.addChild(label);
		// Scaled by device scale so labels keep their relative size on larger screens.
		label.setScale(0.65f * GameState.getInstance().getDeviceScale());
		label.setPosition(position);
		label.setColor(GunnarExtensions.colorWhite);
		// The anchor's y of 1 puts the label's top edge at the given position; alignX picks left
		// (0), center (0.5) or right (1) alignment.
		label.setAnchorPoint(CGPoint.ccp(alignX, 1));
		// The tint runs after the white set above so it overrides it; labels without a bonus stay
		// white.
		if (includeBonus) {
			if (bonusPercentage < 0) {
				label.setColor(GunnarExtensions.colorMaroon);
			} else {
				label.setColor(GunnarExtensions.colorDarkGreen);
			}
		}
		return label;
	}

	public static CharacterSubView newInstance() {
		return new CharacterSubView();
	}

	/**
	 * A stat multiplier above 1 is shown in lime as a bonus; 1 or less stays white, so for example
	 * 1.25 is lime and 1.0 is white.
	 */
	private void updateLabelColor(CCLabelBMFont label, float value) {
		if (value > 1) {
			label.setColor(GunnarExtensions.colorLime);
		} else {
			label.setColor(GunnarExtensions.colorWhite);
		}
	}

	/**
	 * Build order matters: selectedHero must be read before buildShelf places the selection frame,
	 * and buildShelf must run before the builders that position against shelfItems.
	 * buildAmmoPlates must also precede buildRuneSprite, which anchors to the last plate.
	 */
	private void buildView() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CCSprite backGround = CCSprite
				.sprite("Shop/stone_background.png");
		backGround.setAnchorPoint(CGPoint.ccp(0, 0));
		backGround.setPosition(CGPoint.ccp(0, 0));
		// The background is stretched on each axis to fill the window, so its aspect ratio follows
		// the screen.
		backGround.setScaleX((winSize.width / backGround.contentSize().width));
		backGround.setScaleY((winSize.height / backGround.contentSize().height));
		// Tags 2 and 11 below identify the coin and jewel shelves; refreshJewelsShelf finds the
		// jewel shelf again by tag 11.
		addChild(backGround, 0, 7);
		selectedHero = GameState.getInstance().getPlayer1Hero();

		CoinsShelf coinsShelf = CoinsShelf.create();
		addChild(coinsShelf, 3, 2);

		JewelsShelf jewelsShelf = JewelsShelf.create();
		addChild(jewelsShelf, 3, 11);

		buildShelf();

		buildPromoteButton();
		buildCoinSprites();
		buildStatLabels();
		buildAmmoPlates();
		buildDescriptionLabels();
		buildRuneSprite();
		// Called once by hand so the rune and timer are correct at once rather than one second
		// later.
		tickSeconds(0);
		// Runs tickSeconds every second to refresh the blessing countdown.
		schedule("tickSeconds", 1);
		this.setIsTouchEnabled(true);
	}

	private String getProjectileDescription() {
		// The projectile type comes from the hero and slot, mapped through
		// GameLayer.projectileTypes; a LightningBall or an unlisted type yields an empty string.
		int projectileTypeOrdinal = GameState.projectileOrdinal(selectedHero,
				selectedSlot);
		String projectileDescription = "";
		switch (GameLayer.projectileTypes[projectileTypeOrdinal]) {

		case kTagProjectileTypeArrow:
			projectileDescription = "This armor-piercing arrow can reach\n"
					+ "extremely high speeds.";
			break;
		case kTagProjectileTypeBurningArrow:
			projectileDescription = "The burning arrow will turn its target\n"
					+ "into a ball of fire.\n" + "3 Arrows per shot.";
			break;
		case kTagProjectileTypeSpreadArrow:
			projectileDescription = "The light weight makes it possible to\n"
					+ "shoot many at once. Perfect\n"
					+ "against fast moving targets.";
			break;
		case kTagProjectileTypeCannonball:
			projectileDescription = "Weighing over 200kg, these granite balls will\n"
					+ "crush anything in its way.";
			break;
		case kTagProjectileTypeGrenade:
			projectileDescription = "The grenade may look like a big chestnut,\n"
					+ "but the explosion it deals on impact\n"
					+ "is awe-inspiring.";
			break;
		case kTagProjectileTypeBuckshot:
			projectileDescription = "The very small projectiles of this buckshot\n"
					+ "fly impressingly fast and have a lot of\n"
					+ "stopping power.";
			break;
		case kTagProjectileTypeBolt:
			projectileDescription = "Exceptionally well crafted crossbow bolts,\n"
					+ "allowing a fast rate of fire.";
			break;
		case kTagProjectileTypeStickyBolt:
			projectileDescription = "The sticky bolt carries an explosive which\n"
					+ "goes off a short time after hitting\n"
					+ "its target.";
			break;
		case kTagProjectileTypeHeavyBolt:
			projectileDescription = "This massive steel bolt travels faster than its\n"
					+ "smaller brother. However, due to the increased\n"
					+ "weight, the rate of fire is not quite as high.";
			break;
		case kTagProjectileTypeLightning:
			projectileDescription = "When a target is hit, the lightning will spread\n"
					+ "to nearby targets.";
			break;
		case kTagProjectileTypeFireball:
			projectileDescription = "A ball of magical fire, hotter than any\n"
					+ "conventional fire.";
			break;
		case kTagProjectileTypePsychoBolt:
			projectileDescription = "These bolts will follow enemies' movements.\n"
					+ "They can leech life to the one who\n"
					+ "shoots them.";
			break;

		case kTagProjectileTypeLightningBall:
			projectileDescription = "";
			break;
		default:
			break;
		}
		return projectileDescription;
	}

	/**
	 * Stores the current selectedHero into player slot heroIdx of the selected-heroes list, then
	 * moves the coin markers, points the shop filters at this hero and refreshes the main
	 * loadout's buttons.
	 */
	public void selectHero(int heroIdx) {
		GameState.getInstance().getPlayerSelectedHeroes()
				.set(heroIdx, selectedHero);
		GameState.getInstance().killCount = selectedHero;
		// Must follow the list update, since positionCoinSprites reads the per-player heroes back
		// from that list.
		positionCoinSprites();
		GameState.getInstance().setShopFilterItemType(5);
		GameState.getInstance().setShopFilterCharacterType(selectedHero);
		GameState.getInstance().mainLoadoutLayer.updateMenuButtons();
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	@Override
	public void onConfirm(Map map) {
		// Each dialog opened from this view first calls onExit on the main loadout layer;
		// re-entering it here resumes that layer whichever answer was given.
		GameState.getInstance().mainLoadoutLayer.onEnter();
		int buttonIndex = (Integer) map.get("kConfirmEventAnswer");
		int currentScreenIndex = (Integer) map.get("kConfirmEventIndex");
		// Screen 1: unlock hero, 2: buy sapphires, 3: promote/reset, 4: Tapjoy popup
		if (currentScreenIndex == 1) {
			// buttonIndex 1 is treated as the accepting answer; the cost passed to the purchase is
			// the same getHeroMaxItems value shown on the portrait's price label.
			if (buttonIndex == 1) {
				int jewelCost = GameState.getHeroMaxItems(selectedHero);
				GameState.getInstance().startCurrencyPurchase(jewelCost, 4,
						selectedHero);
			}
		} else if (currentScreenIndex == 2) {
			if (buttonIndex == 1) {
				FlurryWrapper
						.logEvent("CharacterSubView - FREE pressed, Tapjoy Offerwall shown");
			} else if (buttonIndex == 2) {
				GameState
						.getInstance()
						.mainLoadoutLayer
						.showSubview(
								LoadoutLayer.menuButtonTags.kTagMenuButtonCoins
										.ordinal());
				FlurryWrapper.logEvent("CharacterSubView - BUY pressed");
			}
		} else if (currentScreenIndex == 3) {
			// Promote/reset confirmed. The rank rises only when the rank is below 9 and the hero
			// is at least level 60. The result is clamped to 9, so rank 8 becomes 9 and rank 9
			// never changes. replaceHero runs in both cases.
			if (buttonIndex == 1) {
				boolean promoted = false;
				HeroStat heroStat = GameState.getInstance().getHeroStatByType(
						selectedHero);
				if (GameState.getInstance().getRank() < 9 && heroStat.lvl > 59) {
					GameState.getInstance().setRank(
							GameState.getInstance().getRank() + 1);
					GameState.getInstance().setRank(
							MathLib.min(GameState.getInstance().getRank(), 9));
					promoted = true;
				}
				GameState.getInstance().replaceHero(selectedHero);
				// State is saved before the refreshes so the new rank and reset hero are stored
				// even if the view is not redrawn.
				GameState.getInstance().storeGameState();
				// The reset hero has new level, ammo unlocks and stats, so every hero-dependent
				// part of the view is rebuilt from GameState.
				refreshLockStates();
				refreshAmmoTextures();
				refreshStatLabels();
				refreshPromoteButton();
				if (promoted) {
					ArrayList<String> buttons = new ArrayList<String>(
							Arrays.asList("OK"));
					// The loadout is paused again because the congratulation dialog reports back
					// to onConfirm, which re-enters it.
					GameState.getInstance().mainLoadoutLayer.onExit();
					InfoLayer promoteConfirm = InfoLayer
							.create(
									NSString.formatString(
											"Congratulations!\n\n"
													+ "You have been promoted to Rank:\n%s (%d)",
											GameState.getInstance()
													.getRankTitle(), GameState
													.getInstance().getRank()),
									GameState.getInstance().mainLoadoutLayer,
									-1, this);
					promoteConfirm.addButtons(buttons);
					GameState.getInstance().getMainMenuLayer()
							.addChild(promoteConfirm, 3005);
				}
			}

		} else if (currentScreenIndex == 4) {
			if (buttonIndex == 1) {
				FlurryWrapper
						.logEvent("CharacterSubView - Tapjoy Popup, User Pressed true");
				// Accepting sets the popup rating to 6. Declining lowers it by one, clamped at 0,
				// and onEnter shows the popup only while the rating is above 0: a rating of 2
				// allows two more declines before the popup stops.
				GameState.getInstance().setTapjoyPopupUserRating(6);
				GameState.getInstance().onEnterLoadout();
			} else {
				FlurryWrapper
						.logEvent("CharacterSubView - Tapjoy Popup, User Pressed false");
				GameState.getInstance().setTapjoyPopupUserRating(
						GameState.getInstance().getTapjoyPopupUserRating() - 1);
				GameState
						.getInstance()
						.setTapjoyPopupUserRating(
								MathLib.max(0, GameState.getInstance()
										.getTapjoyPopupUserRating()));
			}
		}
	}

	/**
	 * Shared by touch handling and the menu callback. It moves the brackets, switches selectedHero
	 * to the item's tag, refreshes all hero-based views and returns to the stats panel.
	 * handleHeroClick then either confirms the hero or opens an unlock dialog.
	 */
	public void onHeroItemSelected(CCMenuItem sender) {
		ccMacros.CCLOGWARNING(logTag, "Pressed character " + sender.getTag());
		MyAudioEngine.getInstance().playEffectWithVolume(
				"SoundFX/ButtonMediumPressed.wav", 0, 0.8f);
		selectionFrame.setPosition(sender.getPosition());
		selectedHero = sender.getTag();
		// eventTag is passed on as the player slot index that selectHero writes into.
		int heroIdx = sender.eventTag;
		refreshStatLabels();
		refreshAmmoTextures();
		refreshPromoteButton();
		statsNode.setVisible(true);
		descriptionNode.setVisible(false);
		selectionMarker.setVisible(false);
		handleHeroClick(heroIdx);
	}

	/**
	 * Adds a price label and sapphire icon inside a portrait's top-right corner, using child tags
	 * 14 and 15 so refreshLockStates can hide them after unlocking.
	 */
	public void addPriceLabel(CCMenuItem sender, int heroTag) {
		CGPoint padding = CGPoint.ccp(6, 6);
		CCLabelBMFont priceLabel = CCLabelBMFont.create("00",
				"GentiumGunnar30.fnt");
		CCSprite sapphireIcon = CCSprite.sprite("Shop/sapphire.png");
		sender.addChild(priceLabel, 6, 14);
		sender.addChild(sapphireIcon, 6, 15);
		sapphireIcon.setScale(0.8f);
		// The icon is anchored at its top-right, 6 units in from the item's corner on both axes;
		// padding.x is used for both offsets.
		sapphireIcon.setPosition(CGPoint.ccp(sender.contentSize().width
				- padding.x, sender.contentSize().height - padding.x));
		sapphireIcon.setAnchorPoint(CGPoint.ccp(1, 1));
		// The price sits just left of the icon: the icon's x, minus 6, minus its scaled width,
		// right-aligned at that point.
		priceLabel.setPosition(CGPoint.ccp(
				sapphireIcon.getPosition().x - padding.x
						- sapphireIcon.contentSize().width
						* sapphireIcon.getScaleX(),
				sapphireIcon.getPosition().y));
		priceLabel.setAnchorPoint(CGPoint.ccp(1, 1));
		priceLabel.setScale(0.8f);
		priceLabel.setString(NSString.formatString("%d",
				GameState.getHeroMaxItems(heroTag)));
	}

	public void onAmmoSelected(CCSprite sender) {
		MyAudioEngine.getInstance().playEffect(
				"SoundFX/ButtonMediumPressed.wav", 0);
		// Plates are added with child tags 0 to 2, so the tag doubles as the slot index into
		// ammoSprites.
		selectedSlot = sender.getTag();
		CCSprite chosenSprite = (CCSprite) ammoSprites.get(selectedSlot);
		selectionMarker.setPosition(chosenSprite.getPosition());
		selectionMarker.setVisible(true);
		refreshDescription();
		statsNode.setVisible(false);
		descriptionNode.setVisible(true);
	}

	/**
	 * Adds the blessing rune 40 scaled units below the last ammo plate, with the countdown label
	 * to its right. Both start hidden or empty until tickSeconds sees an active blessing.
	 */
	public void buildRuneSprite() {
		CCSprite lastPlate = (CCSprite) this.ammoPlates
				.get(ammoPlates.size() - 1);
		// A blessing bonus amount of exactly 1 selects the arcane rune; any other amount selects
		// the wisdom rune.
		String runePath = GameState.getInstance().getBlessingBonusAmount() == 1 ? "CharacterSubview/rune_arcane.png"
				: "CharacterSubview/rune_wisdom.png";
		runeSprite = CCSprite.sprite(runePath);
		runeSprite.setScale(0.5f * GameState.getInstance().getDeviceScale());
		runeSprite.setAnchorPoint(CGPoint.ccp(0, 0));
		runeSprite.setPosition(CGPoint.ccp(
				lastPlate.getPosition().x,
				lastPlate.getPosition().y - 40
						* GameState.getInstance().getDeviceScale()));
		runeSprite.setVisible(false);
		addChild(runeSprite, 5);
		blessingTimerLabel = CCLabelBMFont.create("", "GentiumGunnar30.fnt");
		blessingTimerLabel.setScale(0.4f
				* GameState.getInstance().getDeviceScale());
		// The label's x is the rune's right edge and its y is the rune's vertical center; with
		// anchor (0, 0.5) the text starts there, centered on that line.
		blessingTimerLabel.setPosition(CGPoint.ccp(runeSprite.getPosition().x
				+ runeSprite.contentSize().width * runeSprite.getScaleX(),
				runeSprite.getPosition().y + runeSprite.contentSize().height
						* 0.5f * runeSprite.getScaleY()));
		blessingTimerLabel.setAnchorPoint(CGPoint.ccp(0, 0.5f));
		blessingTimerLabel.setColor(GunnarExtensions.colorWhite);
		addChild(blessingTimerLabel, 6);
	}

	/**
	 * A hero counts as unlocked when its type flag bit is set in the unlocked-heroes bitmask. An
	 * unlocked hero is taken at once. A locked hero opens a dialog that offers a purchase only if
	 * the player holds at least the unlock price in jewels.
	 */
	public void handleHeroClick(int heroIdx) {
		if ((ItemData.getHeroTypeFlag(selectedHero) & GameState.getInstance()
				.getUnlockedHeroes()) != 0) {
			selectHero(heroIdx);
			return;
		}
		if (GameState.getInstance().getJewels() >= GameState
				.getHeroMaxItems(selectedHero)) {
			ArrayList<String> buttons = new ArrayList<String>(Arrays.asList(
					"NO", "YES"));
			GameState.getInstance().mainLoadoutLayer.onExit();
			ConfirmLayer purchaseConfirm = ConfirmLayer
					.create(NSString.formatString("%s is locked.\n"
							+ "Unlock for %d Sapphires?", GameState
							.getCapitalizedHeroName(selectedHero), GameState
							.getHeroMaxItems(selectedHero)), this,
							1, this);

			purchaseConfirm.addButtons(buttons);
			GameState.getInstance().getMainMenuLayer()
					.addChild(purchaseConfirm, 3005);
		} else {
			ArrayList<String> buttons = new ArrayList<String>(
					Arrays.asList("OK"));
			GameState.getInstance().mainLoadoutLayer.onExit();

			ConfirmLayer purchaseConfirm = ConfirmLayer
					.create(NSString.formatString(
							"%s is locked.\n"
									+ "You need to collect more\n"
									+ "Sapphires to unlock this character.",
							GameState.getCapitalizedHeroName(selectedHero)), this,
							0, this);
			purchaseConfirm.addButtons(buttons);
			GameState.getInstance().getMainMenuLayer()
					.addChild(purchaseConfirm, 3005);
		}
	}

	/**
	 * Lays out three ammo plates in a column under the left edge, starting at the height of the
	 * fourth portrait. Each plate gets a centered, rotated projectile icon and a centered lock
	 * icon. The selection marker and the first texture and lock refresh are then set up.
	 */
	public void buildAmmoPlates() {
		ammoSprites = new ArrayList(3);
		ammoLockIcons = new ArrayList(3);
		ammoPlates = new ArrayList(3);

		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint padding = CGPoint.ccp(8, 3);
		CGPoint platePadding = CGPoint.ccp(3, 1);
		padding = CGPoint.ccpMult(padding, GameState.getInstance()
				.getDeviceScale());
		platePadding = CGPoint.ccpMult(platePadding, GameState.getInstance()
				.getDeviceScale());
		// Only the y of the fourth shelf item is used; x starts at 10% of the window width plus
		// padding.
		CCMenuItem firstItem = (CCMenuItem) shelfItems.get(3);
		CGPoint lowerLeft = CGPoint.ccp(winSize.width * 0.1f + padding.x,
				firstItem.getPosition().y);
		for (int i = 0; i < 3; i++) {
			CCSprite ammoPlate = CCSprite.sprite("Shop/ammo_plate.png");
			ammoPlates.add(ammoPlate);
			ammoPlate.setScale(0.5f * GameState.getInstance().getDeviceScale());
			ammoPlate.setAnchorPoint(CGPoint.ccp(0, 0));
			ammoPlate.setPosition(CGPoint.ccp(lowerLeft.x, lowerLeft.y));
			// The loop index is the plate's tag, which onAmmoSelected reads as the slot number.
			addChild(ammoPlate, 10, i);
			int projectileTypeOrdinal = GameState.projectileOrdinal(
					selectedHero, i);
			String projectilePath = GameState
					.getProjectileIconPath(projectileTypeOrdinal);
			CCSprite ammoSprite = CCSprite.sprite(NSString.formatString("%s.png",
					projectilePath));
			ammoSprites.add(ammoSprite);
			ammoSprite.setScale(0.6f * GameState.getInstance().getDeviceScale());
			ammoSprite.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
			// Projectile icons are turned 90 degrees; with a centered anchor the rotation keeps
			// them on the plate's center.
			ammoSprite.setRotation(90);
			ammoSprite.setPosition(CGPoint.ccp(lowerLeft.x
					+ ammoPlate.contentSize().width * ammoPlate.getScaleX()
					* 0.5f, lowerLeft.y + ammoPlate.contentSize().height
					* ammoPlate.scaleY() * 0.5f));
			addChild(ammoSprite, 11);

			CCSprite lockIcon = CCSprite.sprite("CharacterSubview/lock_icon.png");
			lockIcon.setScale(0.4f * GameState.getInstance().getDeviceScale());
			lockIcon.setAnchorPoint(CGPoint.ccp(0, 0));
			lockIcon.setPosition(CGPoint.ccp(lowerLeft.x
					+ ammoPlate.contentSize().width * ammoPlate.getScaleX()
					* 0.5f - lockIcon.contentSize().width * lockIcon.scaleX()
					* 0.5f, lowerLeft.y + ammoPlate.contentSize().height
					* ammoPlate.getScaleY() * 0.5f
					- lockIcon.contentSize().height * lockIcon.getScaleY()
					* 0.5f));
			addChild(lockIcon, 12);
			ammoLockIcons.add(lockIcon);

			// Each next plate sits one scaled plate height plus padding.y lower, so the column
			// grows down the screen.
			lowerLeft = CGPoint.ccp(lowerLeft.x, lowerLeft.y
					- ammoPlate.getScaleY() * ammoPlate.contentSize().height
					- padding.y);
		}
		selectionMarker = CCSprite.sprite("Loadout/item_markframe.png");
		selectionMarker.setScale(0.58f * GameState.getInstance()
				.getDeviceScale());
		selectionMarker.setVisible(false);
		addChild(selectionMarker, 9);
		// Replaces the textures just set and sets lock visibility for the current hero's unlocked
		// ammo count.
		refreshAmmoTextures();
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// Hit testing runs on touch end and uses world bounding boxes, since the shelf items sit
		// in a menu while the plates are direct children.
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint location = CGPoint.ccp(event.getX(), event.getY());
		// Screen coordinates have y pointing down; convertToGL flips them so they match the node
		// positions and window height used below.
		location = CCDirector.sharedDirector().convertToGL(location);
		// Touches in the top band reserved for the main loadout menu are ignored here.
		if (location.y < winSize.height
				- GameState.getInstance().mainLoadoutLayer.menuHeight) {

			Iterator shelfIterator = shelfItems.iterator();
			do {
				if (!shelfIterator.hasNext()) {
					break;
				}
				CCMenuItem item = (CCMenuItem) shelfIterator.next();
				if (CGRect.containsPoint(
						GunnarExtensions.getWorldBoundingBox(item), location)
						&& item.getVisible()) {
					onHeroItemSelected(item);
					return true;
				}
			} while (true);
			// Plates are tested only when no portrait was hit, so a portrait wins where the two
			// overlap.
			Iterator plateIterator = ammoPlates.iterator();
			do {
				if (!plateIterator.hasNext()) {
					break;
				}
				CCSprite sprite = (CCSprite) plateIterator.next();
				if (CGRect.containsPoint(GunnarExtensions.getWorldBoundingBox(sprite),
						location) && sprite.getVisible()) {
					onAmmoSelected(sprite);
					return true;
				}
			} while (true);
		}
		// The touch is reported as handled even when nothing was hit.
		return true;
	}

	/**
	 * Builds four hero portraits (types 1 to 4) in a two-column grid below the top menu, with a
	 * lock icon and, for heroes locked at build time, a price label. It then adds the four-corner
	 * selection frame and a menu that owns the portraits.
	 */
	public void buildShelf() {
		shelfItems = new ArrayList(4);
		shelfLockIcons = new ArrayList(4);
		CGSize winSize = CCDirector.sharedDirector().winSize();
		CGPoint firstItemPos = CGPoint.zero();
		CGPoint leftPos = CGPoint.zero();

		CGPoint padding = CGPoint.ccp(5.0f, 5.0f);
		CGSize itemSize = CGSize.zero();

		padding = CGPoint.ccpMult(padding, GameState.getInstance()
				.getDeviceScale());
		for (int i = 1; i < 5; i++) {
			CCSprite spr = CCSprite.sprite("CharacterSubview/"
					+ NSString.formatString("%s%s", "portrait_",
					GameState.getHeroTypeName(i))
					+ ".png");
			CCMenuItemSprite btn = CCMenuItemSprite.item(spr, spr, this,
					"shelfButtonMenuItemPressed");
			btn.setScale(0.5f * GameState.getInstance().getDeviceScale());
			btn.setAnchorPoint(CGPoint.ccp(0, 1));
			if (i == 1) {
				// The first portrait's top-left is one scaled item width left of the window's
				// one-third mark and 5 units below the top menu.
				firstItemPos = CGPoint.ccp(winSize.width * 0.33f
						- btn.contentSize().width * btn.getScaleX(), winSize.height
						- 5.0f - GameState.getInstance().mainLoadoutLayer.menuHeight);
				// The scaled portrait size is kept for placing the selection brackets at the
				// item's corners.
				itemSize = btn.contentSize();
				itemSize.width *= btn.getScaleX();
				itemSize.height *= btn.getScaleY();
				leftPos = firstItemPos;
			}
			btn.setPosition(leftPos);
			btn.setTag(i);
			shelfItems.add(btn);
			CCSprite lockIcon = CCSprite.sprite("CharacterSubview/lock_icon.png");
			lockIcon.setScale(0.5f * GameState.getInstance().getDeviceScale());
			lockIcon.setAnchorPoint(CGPoint.ccp(0, 1));
			lockIcon.setPosition(CGPoint.ccp(leftPos.x
					+ btn.contentSize().width * btn.getScaleX() * 0.5f
					- lockIcon.contentSize().width * lockIcon.getScaleX()
					* 0.5f, leftPos.y - btn.contentSize().height
					* btn.getScaleY() * 0.65f));
			addChild(lockIcon, 4);
			shelfLockIcons.add(lockIcon);
			// The price label is added only for heroes locked now; unlocking later hides it and
			// does not remove it.
			if ((ItemData.getHeroTypeFlag(i) & GameState.getInstance()
					.getUnlockedHeroes()) == 0) {
				addPriceLabel(btn, i);
			}
			// After i = 2 the next position wraps to a new row at firstItemPos.x, one item height
			// plus padding lower. Every other step moves right by one item width plus padding, so
			// heroes 1 and 2 form the top row and heroes 3 and 4 the bottom row.
			if (i % 2 == 0 && i < 4) {
				leftPos = CGPoint.ccp(firstItemPos.x, leftPos.y
						- padding.y - btn.contentSize().height * btn.getScaleY());
				continue;
			}
			leftPos = CGPoint.ccp(leftPos.x + padding.x
					+ btn.contentSize().width * btn.getScaleX(), leftPos.y);
		}

		selectionFrame = CCNode.node();
		for (int i = 0; i < 4; i++) {
			CCSprite selectionBracket = CCSprite
					.sprite("CharacterSubview/selection_bracket.png");
			selectionBracket.setScale(0.5f * GameState.getInstance()
					.getDeviceScale());
			selectionBracket.setColor(GunnarExtensions.colorLightBlue);
			// Brackets start fully transparent; only their tint and placement are set here.
			selectionBracket.setOpacity(0);
			// Each corner bracket is mirrored with flips so one image serves all four corners. The
			// frame's origin is the portrait's top-left, so the lower corners lie at negative y.
			switch (i) {
			case 0:
				selectionBracket.setAnchorPoint(CGPoint.ccp(0.2f, 0.8f));
				selectionBracket.setPosition(CGPoint.ccp(0, 0));
				break;
			case 1:
				selectionBracket.setAnchorPoint(CGPoint.ccp(0.8f, 0.8f));
				selectionBracket.setPosition(CGPoint.ccp(itemSize.width, 0));
				selectionBracket.setFlipX(true);
				break;
			case 2:
				selectionBracket.setAnchorPoint(CGPoint.ccp(0.2f, 0.2f));
				selectionBracket.setPosition(CGPoint.ccp(0, -itemSize.height));
				selectionBracket.setFlipY(true);
				break;
			case 3:
				selectionBracket.setAnchorPoint(CGPoint.ccp(0.8f, 0.2f));
				selectionBracket.setPosition(CGPoint.ccp(itemSize.width,
						-itemSize.height));
				selectionBracket.setFlipX(true);
				selectionBracket.setFlipY(true);
				break;
			default:
				break;
			}
			selectionFrame.addChild(selectionBracket);
		}
		// selectedHero must already be in 1 to 4 here; this index is read before any touch
		// handling runs.
		CCMenuItem firstHero = (CCMenuItem) shelfItems.get(selectedHero - 1);
		selectionFrame.setPosition(firstHero.getPosition());
		addChild(selectionFrame, 4);

		MenuMultiplayer heroSelectionMenu = MenuMultiplayer.create();
		heroSelectionMenu.setPosition(CGPoint.zero());
		Iterator shelfIterator = shelfItems.iterator();
		do {
			if (!shelfIterator.hasNext()) {
				break;
			}
			CCMenuItem shelfItem = (CCMenuItem) shelfIterator.next();
			heroSelectionMenu.addItem(shelfItem, 0);
		} while (true);
		// The portraits join the menu after their positions are set, and the menu sits at the
		// origin so those positions stay in layer coordinates.
		heroSelectionMenu.isLoopingMenu = true;

		heroSelectionMenu.setVerticallyAligned(true);
		heroSelectionMenu.setNumberColumns(2);
		addChild(heroSelectionMenu, 3);
		refreshLockStates();
	}

	/**
	 * Index i maps to hero type i + 1. A hero whose flag bit is in the unlocked mask shows a white
	 * portrait with no lock and no price; otherwise the portrait is tinted gray and the lock
	 * shows.
	 */
	public void refreshLockStates() {
		for (int i = 0; i < shelfItems.size(); i++) {
			CCMenuItemSprite shelfItem = (CCMenuItemSprite) shelfItems.get(i);
			int heroFlag = ItemData.getHeroTypeFlag(i + 1);
			CCSprite lockIcon = (CCSprite) shelfLockIcons.get(i);
			if ((heroFlag & GameState.getInstance().getUnlockedHeroes()) > 0) {
				lockIcon.setVisible(false);
				shelfItem.setColor(GunnarExtensions.colorWhite);
				// Child tags 14 and 15 are the price label and sapphire icon from addPriceLabel;
				// they are missing for heroes unlocked at build time, hence the null checks.
				CCNode labelNode = ((CCMenuItem) shelfItems.get(i))
						.getChildByTag(14);
				CCSprite coinIcon = (CCSprite) ((CCMenuItem) shelfItems.get(i))
						.getChildByTag(15);
				if (labelNode != null) {
					labelNode.setVisible(false);
				}
				if (coinIcon != null) {
					coinIcon.setVisible(false);
				}
			} else {
				lockIcon.setVisible(true);
				shelfItem.setColor(GunnarExtensions.colorGray);
			}
		}
	}

	/**
	 * For each slot, the projectile icon is swapped to the current hero's texture and the slot's
	 * lock icon is updated. The lock is hidden when the slot index is below unlockedAmmo: with
	 * unlockedAmmo of 2, slots 0 and 1 are open and slot 2 stays locked.
	 */
	public void refreshAmmoTextures() {
		for (Iterator ammoIterator = ammoSprites.iterator(); ammoIterator
				.hasNext();) {
			CCSprite ammoSprite = (CCSprite) ammoIterator.next();
			// indexOf recovers the slot number; each entry is a distinct sprite, so it matches the
			// plate order.
			int plateIdx = ammoSprites.indexOf(ammoSprite);
			int projectileTypeOrdinal = GameState.projectileOrdinal(
					selectedHero, plateIdx);
			String projectilePath = GameState
					.getProjectileIconPath(projectileTypeOrdinal);
			CCTexture2D newTexture = CCTextureCache.sharedTextureCache()
					.addImage(NSString.formatString("%s.png", projectilePath));
			ammoSprite.setTexture(newTexture);
			CGRect textureRect = CGRect.zero();
			// The texture rect is reset to the whole new texture, so a sprite does not keep the
			// size of a previous, differently sized icon.
			textureRect.size = newTexture.getContentSize();
			ammoSprite.setTextureRect(textureRect);
			CCSprite lockIcon = (CCSprite) ammoLockIcons.get(plateIdx);
			if (GameState.getInstance().getHeroStatByType(selectedHero).unlockedAmmo > plateIdx) {
				lockIcon.setVisible(false);
			} else {
				lockIcon.setVisible(true);
			}
		}

	}

	/**
	 * Fills the description panel for the selected hero and slot: the display name goes to label 0
	 * and the description text to label 1.
	 */
	public void refreshDescription() {
		int projectileTypeOrdinal = GameState.projectileOrdinal(selectedHero,
				selectedSlot);
		String ammoName = GameState
				.projectileDisplayName(projectileTypeOrdinal);
		String description = getProjectileDescription();
		for (Iterator labelIterator = descriptionLabels.iterator(); labelIterator
				.hasNext();) {
			CCLabelBMFont descLabel = (CCLabelBMFont) labelIterator.next();
			switch (descriptionLabels.indexOf(descLabel)) {
			case 0:
				descLabel.setString(ammoName);
				break;
			case 1:
				descLabel.setString(description);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Rewrites every value label from the selected hero's stats; each label's position in
	 * statLabels picks which stat it shows.
	 */
	public void refreshStatLabels() {
		HeroStat heroStat = (HeroStat) GameState.getInstance()
				.getHeroConsistentStats().get(selectedHero - 1);
		// Item totals are recomputed first so the values below include current equipment.
		heroStat.updateItemStatsSum();
		for (Iterator labelIterator = statLabels.iterator(); labelIterator
				.hasNext();) {
			CCLabelBMFont label = (CCLabelBMFont) labelIterator.next();
			switch (LoadoutLayer.charStatsLabelValues[statLabels.indexOf(label)]) {
			case kTagCharStatsName:
				label.setString(GameState.getCapitalizedHeroName(selectedHero));
				break;
			case kTagCharStatsXP:
				int levelXPBase = 1000;
				// The XP target is 1000 times a level-based scale factor. At level 60 or above it
				// is shown as 0, giving text such as "4200/0".
				int xpRequired = (int) (levelXPBase * GunnarExtensions
						.calcMinScale(heroStat.lvl));
				if (heroStat.lvl >= 60) {
					xpRequired = 0;
				}

				label.setString(NSString.formatString("%d/%d", heroStat.xp, xpRequired));
				break;
			case kTagCharStatsLevel:
				label.setString(NSString.formatString("%d/%d",
						heroStat.itemStatsSum.offenseLevel, heroStat.lvl));
				break;
			case kTagCharStatsHealth:
				// Health is a base of 100 times a level scale, times the health bonus, followed by
				// the bonus as a percentage: a scale of 2 and a bonus of 1.1 give "220 (110%)" in
				// lime.
				float minPlayerHealth = GunnarExtensions.calcLevelScale(
						heroStat.lvl) * 100;
				label.setString(NSString.formatString("%d (%.0f%%)", (int) (minPlayerHealth
								* heroStat.itemStatsSum.healthBonus),
								heroStat.itemStatsSum.healthBonus * 100));
				updateLabelColor(label, heroStat.itemStatsSum.healthBonus);
				break;
			case kTagCharStatsDefense:
				label.setString(NSString.formatString("%.0f", GunnarExtensions
						.toPercentOffset(heroStat.itemStatsSum.defense)));

				break;
			case kTagCharStatsDamage:
				label.setString(NSString.formatString("%d (%.0f%%)",
						heroStat.itemStatsSum.meleeDamage,
						heroStat.itemStatsSum.meleeDamageBonus * 100));
				updateLabelColor(label, heroStat.itemStatsSum.meleeDamageBonus);
				break;
			case kTagCharStatsMeleeInterval:
				// The slash interval is inverted so a shorter interval reads as a higher rate: an
				// interval of 0.8 gives 1.25, shown as "125%" in lime.
				float meleeSpeed = 1.0f / heroStat.itemStatsSum.slashInterval;
				label.setString(NSString.formatString("%.0f%%", meleeSpeed * 100));
				updateLabelColor(label, meleeSpeed);
				break;
			case kTagCharStatsCritMelee:
				label.setString(NSString.formatString("%.0f%%",
						heroStat.itemStatsSum.meleeCritChance * 100));
				updateLabelColor(label, heroStat.itemStatsSum.meleeCritChance);
				break;
			case kTagCharStatsRangedDamage:
				label.setString(NSString.formatString("%d (%.0f%%)",
						heroStat.itemStatsSum.rangedDamage,
						heroStat.itemStatsSum.rangedDamageBonus * 100));
				updateLabelColor(label, heroStat.itemStatsSum.rangedDamageBonus);
				break;
			case kTagCharStatsShootInterval:
				float rangedSpeed = 1.0f / heroStat.itemStatsSum.shootInterval;
				label.setString(NSString.formatString("%.0f%%", rangedSpeed * 100));
				updateLabelColor(label, rangedSpeed);
				break;
			case kTagCharStatsCritRanged:
				label.setString(NSString.formatString("%.0f%%",
						heroStat.itemStatsSum.rangedCritChance * 100));
				updateLabelColor(label, heroStat.itemStatsSum.rangedCritChance);
				break;
			case kTagCharStatsLifeLeech:
				label.setString(NSString.formatString("%.0f", heroStat.itemStatsSum.lifeLeech));
				break;
			case kTagCharStatsEnrage:
				// The enrage multiplier is shown as 100 * enrage - 90, so 1.2 becomes "30%"; the
				// color still tests the raw multiplier against 1.
				float enrageBonus = 100 * heroStat.itemStatsSum.enrage - 90;
				label.setString(NSString.formatString("%.0f%%", enrageBonus));
				updateLabelColor(label, heroStat.itemStatsSum.enrage);

			default:
				break;
			}
		}

	}

	/**
	 * Builds the hidden description panel under the shelf, centered on the fourth portrait's x: a
	 * title label and, below it, a body label. The placeholder texts are replaced by
	 * refreshDescription.
	 */
	public void buildDescriptionLabels() {
		descriptionLabels = new ArrayList(1);
		CGPoint padding = CGPoint.ccp(12, 12);
		padding = CGPoint.ccpMult(padding, GameState.getInstance()
				.getDeviceScale());
		descriptionNode = CCNode.node();
		descriptionNode.setVisible(false);
		addChild(descriptionNode, 1);
		CCMenuItem lastItem = (CCMenuItem) shelfItems.get(3);
		CGPoint lastPos = CGPoint.ccp(
				lastItem.getPosition().x,
				lastItem.getPosition().y - lastItem.getScaleY()
						* lastItem.contentSize().height - padding.y * 0.5f);
		CCLabelBMFont descLabel = CCLabelBMFont.create("Arrow",
				"GentiumGunnar30.fnt");
		descLabel.setPosition(lastPos);
		descLabel.setScale(0.5f * GameState.getInstance().getDeviceScale());
		descLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1));
		descriptionLabels.add(descLabel);
		descriptionNode.addChild(descLabel);

		// The body starts 1.5 scaled title heights below the title's top.
		lastPos = CGPoint.ccp(lastPos.x, lastPos.y - descLabel.getScaleY()
				* (1.5f * descLabel.contentSize().height));
		descLabel = CCLabelBMFont.create("An", "GentiumGunnar20.fnt");
		descLabel.setPosition(lastPos);
		descLabel.setScale(0.55f * GameState.getInstance().getDeviceScale());
		descLabel.setAnchorPoint(CGPoint.ccp(0.5f, 1));
		descriptionLabels.add(descLabel);
		descriptionNode.addChild(descLabel);
	}

	/**
	 * Builds 13 stat rows to the right of the shelf, one per entry of
	 * LoadoutLayer.charStatsLabelValues. Each row has a caption right-aligned at the column start
	 * and a value label left-aligned 10 scaled units further right; some rows also get an icon
	 * left of the caption.
	 */
	public void buildStatLabels() {
		statLabels = new ArrayList(3);
		CGPoint padding = CGPoint.ccp(12, 12);
		CGPoint statLabelPadding = CGPoint.ccp(3, 1);
		padding = CGPoint.ccpMult(padding, GameState.getInstance()
				.getDeviceScale());
		statLabelPadding = CGPoint.ccpMult(statLabelPadding, GameState
				.getInstance().getDeviceScale());
		CCMenuItem secondItem = (CCMenuItem) shelfItems.get(1);
		// The column starts three scaled item widths right of the second portrait's x, level with
		// its top.
		CGPoint lowerLeft = CGPoint.ccp(secondItem.getPosition().x
				+ secondItem.contentSize().width * 3.0f
				* secondItem.getScaleX(), secondItem.getPosition().y);
		float alignRight = lowerLeft.x
				+ 10.0f * GameState.getInstance().getDeviceScale();
		float alignLeft = lowerLeft.x - 0.0f
				* GameState.getInstance().getDeviceScale();
		statsNode = CCNode.node();
		addChild(statsNode, 1);
		float globalStatHeightBuffer = 0.0f;
		for (int i = 0; i < 13; i++) {
			String statSpritePath = "";
			String statText = "";
			ccColor3B textColor = GunnarExtensions.colorWhite;
			switch (LoadoutLayer.charStatsLabelValues[i]) {
			case kTagCharStatsName:
				statText = "";
				break;
			case kTagCharStatsXP:
				statText = "Experience Points (XP)";
				textColor = GunnarExtensions.colorLightBlue;
				break;
			case kTagCharStatsLevel:
				statText = "Offense Lvl / Level";
				break;
			case kTagCharStatsHealth:
				statText = "Health";
				break;
			case kTagCharStatsDamage:
				statSpritePath = "statsicon_melee";
				statText = "Melee Damage";
				textColor = GunnarExtensions.colorOrange;
				break;
			case kTagCharStatsMeleeInterval:
				statText = "Slashing Rate";
				textColor = GunnarExtensions.colorOrange;
				break;
			case kTagCharStatsCritMelee:
				statText = "Melee Crit Chance";
				textColor = GunnarExtensions.colorOrange;
				break;
			case kTagCharStatsRangedDamage:
				statSpritePath = "statsicon_ranged";
				statText = "Ranged Damage";
				textColor = GunnarExtensions.colorYellow;
				break;
			case kTagCharStatsCritRanged:
				statText = "Ranged Crit Chance";
				textColor = GunnarExtensions.colorYellow;
				break;
			case kTagCharStatsShootInterval:
				statText = "Rate of Fire";
				textColor = GunnarExtensions.colorYellow;
				break;
			case kTagCharStatsLifeLeech:
				statText = "Life Leech";
				break;
			case kTagCharStatsDefense:
				statSpritePath = "statsicon_defense";
				statText = "Defense";
				break;
			case kTagCharStatsEnrage:
				statText = "Enrage";
				break;
			default:
				break;
			}
			// With an icon, the icon's right edge goes at the column start and only this row's
			// caption moves left past it, by the icon width plus 5 scaled units; the next row
			// resets x to alignLeft.
			if (!statSpritePath.equalsIgnoreCase("")) {
				CCSprite statSprite = CCSprite.sprite("CharacterSubview/"
						+ statSpritePath + ".png");
				statSprite.setScale(0.5f * GameState.getInstance()
						.getDeviceScale());
				statSprite.setAnchorPoint(CGPoint.ccp(1, 1));
				statSprite.setPosition(CGPoint.ccp(lowerLeft.x,
						lowerLeft.y - 4.0f));
				statSprite.setColor(GunnarExtensions.colorCream);
				lowerLeft = CGPoint.ccp(
						lowerLeft.x - statSprite.contentSize().width
								* statSprite.getScaleX() - 5.0f
								* GameState.getInstance().getDeviceScale(),
						lowerLeft.y);
				statsNode.addChild(statSprite, 3);
			}
			CCLabelBMFont descLabel = addLabel(statText, lowerLeft, 1.0f,
					statsNode);
			descLabel.setColor(textColor);
			// The placeholder value gives the label real text and height before refreshStatLabels
			// fills in the actual values.
			CCLabelBMFont label = addLabel(
					NSString.formatString("%.2f", Float.valueOf(1.2000000000000001F)),
					CGPoint.ccp(alignRight, lowerLeft.y), 0.0f, statsNode);
			// The name row's value is centered on the column start, where the captions end,
			// instead of sitting in the value column.
			if (i == LoadoutLayer.charStatsLabels.kTagCharStatsName.ordinal()) {
				label.setPosition(CGPoint.ccp(alignLeft, label.getPosition().y));
				label.setAnchorPoint(CGPoint.ccp(0.5f, 1));
			}
			// The row step is taken from the first value label's scaled height and reused for
			// every row, so all rows are evenly spaced.
			if (globalStatHeightBuffer == 0.0f) {
				globalStatHeightBuffer = label.contentSize().height
						* label.getScaleY();
			}
			lowerLeft = CGPoint.ccp(alignLeft, lowerLeft.y
					- globalStatHeightBuffer);
			statLabels.add(label);
		}

		refreshStatLabels();
		CGSize winSize = CCDirector.sharedDirector().winSize();
		ccMacros.CCLOGWARNING(logTag, "WinSize: " + winSize.width + "x"
				+ winSize.height);
	}

	/**
	 * Places each player's coin on the bottom edge of that player's portrait: player 1 at the
	 * bottom-left corner and player 2 at the bottom-right, each inset by 10 scaled units. Both
	 * players on the same hero therefore land on opposite corners.
	 */
	public void positionCoinSprites() {
		CGPoint coinSpritePadding = CGPoint.ccp(10, 10);
		coinSpritePadding = CGPoint.ccpMult(coinSpritePadding,
				GameState.getInstance().getDeviceScale());
		int i = 0;
		for (Iterator coinIterator = coinSprites.iterator(); coinIterator
				.hasNext();) {
			CCSprite coins = (CCSprite) coinIterator.next();
			// Stored heroes are types 1 to 4, so one is subtracted to index shelfItems.
			int heroIdx = ((Integer) GameState.getInstance()
					.getPlayerSelectedHeroes().get(i)).intValue();
			CCMenuItem heroItem = (CCMenuItem) shelfItems.get(heroIdx - 1);
			if (i == 0) {
				coins.setPosition(CGPoint.ccp(
						heroItem.getPosition().x + coinSpritePadding.x,
						heroItem.getPosition().y + coinSpritePadding.y
								- heroItem.scaleY()
								* heroItem.contentSize().height));
			} else {
				coins.setPosition(CGPoint.ccp(heroItem.getPosition().x
						+ heroItem.contentSize().width * heroItem.scaleX()
						- coinSpritePadding.x - coins.contentSize().width
						* coins.scaleX(), heroItem.getPosition().y
						+ coinSpritePadding.y - heroItem.scaleY()
						* heroItem.contentSize().height));
			}
			i++;
		}

	}

	public void buildCoinSprites() {
		coinSprites = new ArrayList(2);
		for (int i = 0; i < 2; i++) {
			CCLabelBMFont label = CCLabelBMFont.create("1P",
					"GentiumGunnarShadow30.fnt");
			label.setAnchorPoint(CGPoint.ccp(0.5f, 0.3f));
			if (i == 1) {
				label.setString("2P");
			}
			CCSprite coins = CCSprite.sprite("CharacterSubview/selection_coin.png");
			coins.setScale(0.5f * GameState.getInstance().getDeviceScale());
			coins.setAnchorPoint(CGPoint.ccp(0, 0));
			// The "1P" or "2P" label is centered on the coin in the coin's own unscaled space, so
			// it scales along with the coin.
			label.setPosition(CGPoint.ccp(coins.contentSize().width / 2.0f,
					coins.contentSize().height / 2.0f));
			coins.addChild(label, 1);
			addChild(coins, 6);
			coinSprites.add(coins);
		}
		positionCoinSprites();
	}

	/**
	 * The jewel shelf is found by tag 11 from buildView; if it is not a child, nothing happens.
	 */
	protected void refreshJewelsShelf() {
		JewelsShelf jewelsShelf = (JewelsShelf) getChildByTag(11);
		if (jewelsShelf != null) {
			jewelsShelf.updateJewelCount(true);
		}
	}

	protected void refreshAll() {
		// Writes the current hero into player slot 0 before the refreshes.
		selectHero(0);
		refreshLockStates();
		refreshAmmoTextures();
		refreshStatLabels();
		refreshPromoteButton();
	}

	/**
	 * Places the promote button at the top-right, 60 scaled units below the top menu, inside its
	 * own menu. Its label and visibility then follow the selected hero.
	 */
	public void buildPromoteButton() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		promoteButton = MenuItemWithLabel.create(
				CCLabelBMFont.create("Promote", "GentiumGunnar20.fnt"), this,
				"togglePromoteButton");
		promoteButton
				.setScale(0.5f * GameState.getInstance().getDeviceScale());
		promoteButton.setAnchorPoint(CGPoint.ccp(1, 1));
		promoteButton.setPosition(CGPoint.ccp(winSize.width - 6.0f, winSize.height
				- 60.0f * GameState.getInstance().getDeviceScale()
				- GameState.getInstance().mainLoadoutLayer.menuHeight));
		promoteButton.setTag(2);
		CCMenu promoteMenu = CCMenu.menu(promoteButton);
		promoteMenu.setPosition(CGPoint.ccp(0, 0));
		promoteMenu.setAnchorPoint(CGPoint.ccp(0, 0));
		promoteMenu.setVerticallyAligned(true);
		promoteMenu.deselectMenuItem();
		addChild(promoteMenu, 5, 6);
		refreshPromoteButton();
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// Registered only while on stage and removed in onExit, so jewel events reach the view
		// only when it is shown.
		GameState.getInstance().addPropertyChangeListener(this);
		// Popups are considered only while the main loadout layer is running; each one pauses that
		// layer and adds itself to the main menu at z 3005.
		if (GameState.getInstance().mainLoadoutLayer.isRunning()) {
			// Bit 0x4 of the tutorials-shown mask records this screen's intro; it is set before
			// showing, so the intro appears once.
			if ((GameState.getInstance().getTutorialsShown() & 0x4) == 0) {
				GameState.getInstance().addTutorialShown(4);
				ArrayList<String> buttons = new ArrayList<String>(
						Arrays.asList("OK"));
				GameState.getInstance().mainLoadoutLayer.onExit();
				InfoLayer tutorialScreen = InfoLayer
						.create(
								NSString.formatString("Character\n\n"
										+ "In this view, both players can select or unlock their\n"
										+ "character and inspect their stats.\n"
										+ "You can also see the available attacks on\n"
										+ "the left side. The attacks are\n"
										+ "unlocked by leveling your character."),
								GameState.getInstance().mainLoadoutLayer, -1, this);
				tutorialScreen.addButtons(buttons);
				tutorialScreen.showTitle("Tutorial");
				GameState.getInstance().getMainMenuLayer()
						.addChild(tutorialScreen, 3005);
			}
			// Bit 2048 records the max-level tutorial; it is shown and recorded only once some
			// hero has reached level 60.
			if ((GameState.getInstance().getTutorialsShown() & 2048) == 0) {
				int maxLevel = 0;
				Iterator statIterator = GameState.getInstance()
						.getHeroConsistentStats().iterator();
				do {
					if (!statIterator.hasNext())
						break;
					HeroStat stats = (HeroStat) statIterator.next();
					maxLevel = MathLib.max(maxLevel, stats.lvl);
				} while (true);
				if (maxLevel >= 60) {
					FlurryWrapper
							.logEvent("Loadout - Maximum level reached - Tutorial shown");
					GameState.getInstance().addTutorialShown(2048);
					ArrayList<String> buttons = new ArrayList<String>(
							Arrays.asList("OK"));
					GameState.getInstance().mainLoadoutLayer.onExit();
					InfoLayer tutorialScreen = InfoLayer
							.create(
									NSString.formatString("Congratulations!\n\n"
											+ "You reached the maximum level.\n"
											+ "You can now press the Promote button\n"
											+ "to increase your rank.\n"
											+ "Note: At level 40 your have the best\n"
											+ "chances against the Demonlord."),
									GameState.getInstance().mainLoadoutLayer, -1, this);
					tutorialScreen.addButtons(buttons);
					tutorialScreen.showTitle("Tutorial");
					GameState.getInstance().getMainMenuLayer()
							.addChild(tutorialScreen, 3005);
				}
			}
			// When ads are enabled, the offer popup opens while any hero is level 6 or higher and
			// the stored popup rating is above 0; screen index 4 sends its answer to onConfirm.
			if (GameState.getInstance().isAdsEnabled()) {
				int maxLevel = 0;
				for (HeroStat stat : (ArrayList<HeroStat>) GameState
						.getInstance().getHeroConsistentStats())
					maxLevel = MathLib.max(maxLevel, stat.lvl);

				if (maxLevel >= 6
						&& GameState.getInstance().getTapjoyPopupUserRating() > 0) {
					FlurryWrapper.logEvent("Tapjoy Popup Shown");
					GameState.getInstance().onWorldSelected(1);
					ArrayList<String> buttons = new ArrayList<String>(Arrays.asList(
							"Cancel", "Tap here"));

					GameState.getInstance().mainLoadoutLayer.onExit();

					InfoLayer tapjoyPopup = InfoLayer
							.create(
									NSString.formatString(
											"Sign up on Tapjoy.com\n"
													+ "and start earning\n" + "FREE Sapphires now!"),
									this, 4, this);
					tapjoyPopup.showTitle("EARN FREE SAPPHIRES");
					tapjoyPopup.setIconFile("tapjoylogo.png");
					tapjoyPopup.addButtons(buttons);
					GameState.getInstance().getMainMenuLayer()
							.addChild(tapjoyPopup, 3005);
				}
			}
		}

	}

	@Override
	public void onExit() {
		super.onExit();
		GameState.getInstance().removePropertyChangeListener(this);
	}

	public void refreshPromoteButton() {
		updatePromoteLabel();

	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only this property name, compared without case, triggers a refresh: spent jewels can
		// unlock a hero, so lock states, stats and the jewel count are all redrawn.
		if (event.getPropertyName().equalsIgnoreCase("jewelswerespent")) {
			refreshAll();
			refreshJewelsShelf();
		}
	}

	/**
	 * At level 1 the button is hidden and its menu disabled. At level 60 or above with rank below
	 * 9 it reads "Promote". Every other case reads "Reset", matching the check in
	 * togglePromoteButton.
	 */
	public void updatePromoteLabel() {
		HeroStat heroStat = GameState.getInstance().getHeroStatByType(
				selectedHero);
		if (heroStat.lvl > 1) {
			promoteButton.setVisible(true);
			((CCMenu) promoteButton.getParent()).setIsEnabled(true);
			if (heroStat.lvl >= 60) {
				if (GameState.getInstance().getRank() < 9) {
					promoteButton.label.setString("Promote");
				} else {
					promoteButton.label.setString("Reset");
				}
			} else {
				promoteButton.label.setString("Reset");
			}
		} else {
			promoteButton.setVisible(false);
			((CCMenu) promoteButton.getParent()).setIsEnabled(false);
		}
	}

	public CharacterSubView() {
		buildView();
	}

	/* Action Callbacks */
	public void shelfButtonMenuItemPressed(Object sender) {
		// Menu callback named in buildShelf; it leads to the same path as a direct touch.
		onHeroItemSelected((CCMenuItem) sender);
	}

	/**
	 * Runs each second from the schedule in buildView. It shows the rune and the remaining time
	 * while a blessing is active, and otherwise hides the rune and clears the text.
	 */
	public void tickSeconds(float dt) {
		if (GameState.getInstance().isBlessingActive()) {
			blessingTimerLabel.setString(NSString.formatString("%s", GameState
					.getInstance().getBlessingRemainingTime()));
			runeSprite.setVisible(true);
		} else {
			blessingTimerLabel.setString("");
			runeSprite.setVisible(false);
		}
	}

	public void toggleActivateButton(Object sender) {
		CCMenuItem menuItem = (CCMenuItem) sender;
		// The item's tag is passed as the player slot index used by selectHero.
		handleHeroClick(menuItem.getTag());
	}

	/**
	 * Opens the promote/reset confirmation for the selected hero. The promote text is used under
	 * the same rank-below-9 and level-60 test that onConfirm applies, and screen index 3 routes
	 * the answer there.
	 */
	public void togglePromoteButton(Object sender) {
		HeroStat heroStat = GameState.getInstance().getHeroStatByType(
				selectedHero);
		String infoText = "";
		String buttonText = "";
		if (GameState.getInstance().getRank() < 9 && heroStat.lvl > 59) {
			infoText = NSString.formatString("This will reset the %s\n"
					+ "to level 1 and promote\n" + "you to the next Rank.\n"
					+ "A higher Rank increases your\n"
					+ "Loot Drop Chance.\n" + "Equipped items will be\n"
					+ "put in the bag.\n\n" + "Are you sure?", GameState
					.getCapitalizedHeroName(selectedHero));
			buttonText = "PROMOTE";
		} else {
			infoText = NSString.formatString("This will reset the %s\n"
					+ "to level 1.\n" + "Equipped items will be\n"
					+ "put in the bag.\n\n" + "Warning: Resetting will not\n"
					+ "improve your Rank.\n" + "Are you REALLY sure?", GameState
					.getCapitalizedHeroName(selectedHero));
			buttonText = "RESET";
		}

		ArrayList<String> buttons = new ArrayList<String>(Arrays.asList(
				"CANCEL", buttonText));
		GameState.getInstance().mainLoadoutLayer.onExit();
		ConfirmLayer promoteConfirm = ConfirmLayer.create(infoText, this, 3,
				this);
		promoteConfirm.addButtons(buttons);
		GameState.getInstance().getMainMenuLayer()
				.addChild(promoteConfirm, 3005);
	}
}
