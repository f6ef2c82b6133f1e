package com.quarino.battlebow.loadout.coins;

/**
 * Tag values come from the ordinals, so reordering these constants changes them.
 */
public enum CoinsSubView$itemTags {
	kItemJewelPackFree,
	kItemJewelPackExchange,
	kItemJewelPackExchangeFive,
	kItemJewelPackOne,
	kItemJewelPackTwo,
	kItemJewelPackThree,
	
	kItemCoinPackOne,
	kItemCoinPackTwo,
	kItemCoinPackThree,
	kItemCoinPackFour;
}
