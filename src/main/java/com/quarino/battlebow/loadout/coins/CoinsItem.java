/*
 * A plain mutable record of one pack's display, price and availability data. Every field is public
 * and keeps Java's default (0, null or false) until the code that builds the shop fills it in.
 */
package com.quarino.battlebow.loadout.coins;

/**
 * A coin or sapphire pack: the coin shop's packs (CoinsShelfLayer), the special packs of the item
 * shop (GenericShelfLayer) and the daily rewards (DailyRewardSubView). currencyType is
 * CoinsSubView.coinItemType or sapphireItemType.
 */
public class CoinsItem {

	public int index;
	public int tag;
	/** Special packs only: 0 booster pack, 1 rune of the arcane (GameState.provideContentForCurrency). */
	public int type;
	public String category;
	public String title;
	public String displayName;
	public String caption;
	public String imageName;
	public String iconFile;
	public int iconIndex;
	public String spriteSheet;
	public String spriteSheetName;
	public int currencyType;
	public String currencyName;
	public int amount;
	public float price;
	public String priceText;
	public float jewelCost;
	public String productId;
	public boolean isInAppPurchase;
	public boolean isAvailable;
	public boolean forSale;
	public boolean purchased;
	public boolean highlighted;

	/**
	 * A bare constructor call kept as a factory; it sets no fields.
	 */
	public static CoinsItem create() {
		return new CoinsItem();
	}
}
