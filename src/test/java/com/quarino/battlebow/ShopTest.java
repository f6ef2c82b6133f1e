/*
 * Tests the hub's Shop tab: the filter drop-downs, buying with gold or sapphires, comparing with
 * equipped gear, the timed rare restock, special packs and booster-pack chests. setUp opens the
 * hub, empties the rare stock and stamps the last reload as now. Each test therefore sees only
 * regular items filtered to armour unless it changes the filters. Amounts trace from 300 gold and
 * 12 sapphires at the start. Helpers find shelf buttons by tag, since each Buy button's tag is its
 * item id or pack index.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.loadout.ShelfLayer;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.menu.CompareItemsLayer;
import com.quarino.battlebow.menu.ReceiveItemLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 21-27: the Shop tab (filters, buying, comparing, the rare restock, special packs, chests). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Item-type filter values plus one item id; the Ring of Ages costs 13 sapphires, one more than
     * the 12 owned at the start.
     */
    static final int ARMOR = 2, RINGS = 4, SPECIAL = 6, RING_OF_AGES = 26; // 13 sapphires
    GameHarness game = new GameHarness();
    GameState gs;

    @Before
    public void setUp() throws Exception {
        game.launchHub(0xFFFF);
        gs = GameState.getInstance();
        // Known shop: no rare items on sale and no restock due while a test runs.
        gs.rareShopItems.clear();
        gs.setLastShopReload(new Date());
        gs.setShopFilterItemType(ARMOR);
    }

    @After
    public void tearDown() { game.close(); }

    /** Taps a filter button, whose label is the filter's name over its value. */
    private void filter(String name) {
        // The text stops at the newline, so the button is found whatever value is shown below the
        // name.
        game.tap(game.label(name + "\n"));
        game.run(0.5f);
    }

    /** Taps the Buy button of the shelf whose button tag is the item id (or pack index). */
    private void buy(int tag) {
        // Only buttons two levels under a ShelfLayer count as Buy buttons, since other sprites can
        // share the tag; no match throws, so a missing shelf fails plainly.
        for (CCMenuItemSprite b : game.find(CCMenuItemSprite.class)) {
            if (b.getTag() == tag && b.getParent().getParent() instanceof ShelfLayer) { game.tap(b); game.run(0.5f); return; }
        }
        throw new AssertionError("no Buy button " + tag);
    }

    /** The item ids of the shelves shown. */
    private List<Integer> shelves() {
        List<Integer> ids = new ArrayList<Integer>();
        // Children of the first ShelfLayer with a positive tag are the shelves, tagged with their
        // item ids; all other children are skipped.
        for (CCNode n : game.find(ShelfLayer.class).get(0).getChildren()) if (n.getTag() > 0) ids.add(n.getTag());
        return ids;
    }

    @Test
    public void filterButtons() {
        game.tab(1);
        filter("Slot:");
        filter("Slot:"); // pressing it again closes the drop-down
        assertNull(game.label("Finger"));
        filter("Slot:");
        game.press("Finger");
        assertEquals(RINGS, gs.getShopFilterItemType());
        assertNotNull(game.label("Slot:\nFinger"));
        for (int id : shelves()) assertEquals(RINGS, gs.getItemData().findItemById(id).itemType);

        String archeress = GameState.getCapitalizedHeroName(2);
        filter("Character:");
        game.press(archeress);
        assertEquals(2, gs.getShopFilterCharacterType());
        assertNotNull(game.label("Character:\n" + archeress));

        // The level filter starts on; tapping it turns it off, and the label then shows the full
        // 1-11 range.
        assertTrue(gs.getShopFilterLevelActive());
        filter("Lvl:");
        assertFalse(gs.getShopFilterLevelActive());
        assertNotNull(game.label("Lvl:\n1-11"));
    }

    @Test
    public void buyWithGoldThenEquipOrKeep() {
        game.tab(1);
        // The armour filter lists ids 42 and 6; buying 42 gives 300 - 15 = 285, and YES puts it in
        // the Crossbowman's armour slot.
        assertEquals(Arrays.asList(42, 6), shelves()); // Hunter Jerkin, Leather Vest: 15 Gold each
        buy(42);
        game.press("Cancel");
        assertEquals(300, gs.getCoins(), 0);

        buy(42);
        assertNotNull(game.label("Really buy Hunter Jerkin\nfor 15 Gold?"));
        game.press("OK");
        assertEquals(285, gs.getCoins(), 0);
        assertNotNull(game.label("Equip the Crossbowman"));
        game.press("YES");
        assertEquals(42, (int) gs.getHeroStatByType(1).heroDoll.get(ARMOR));

        // Buying id 6 and answering NO gives 285 - 15 = 270; item 6 goes to owned items, and the
        // doll keeps 42.
        buy(6);
        game.press("OK");
        game.press("NO");
        assertEquals(270, gs.getCoins(), 0);
        assertEquals(6, (int) gs.getOwnedItems().get(0));
        assertEquals(42, (int) gs.getHeroStatByType(1).heroDoll.get(ARMOR));
    }

    @Test
    public void tooFewSapphiresOffersTheCoinShop() {
        // The ring is put in the rare stock, with filters that show it: rings, character 0 and no
        // level limit.
        gs.rareShopItems.add(RING_OF_AGES);
        gs.setShopFilterItemType(RINGS);
        gs.setShopFilterCharacterType(0);
        gs.setShopFilterLevelActive(false);
        game.tab(1);
        // 12 sapphires against a price of 13 turns the purchase into an offer of the coin shop; NO
        // stays on shop subview 1 and spends nothing.
        buy(RING_OF_AGES);
        assertNotNull(game.label("Not enough Sapphires."));
        game.press("NO");
        assertEquals(12, gs.getJewels(), 0);
        assertEquals(1, gs.getActiveSubview());

        buy(RING_OF_AGES);
        game.press("YES");
        assertTrue(gs.mainLoadoutLayer.subview instanceof CoinsSubView);

        // With 20 sapphires the purchase asks to confirm and leaves 20 - 13 = 7.
        gs.setJewels(20);
        game.tab(1);
        buy(RING_OF_AGES);
        assertNotNull(game.label("Really buy Ring of Ages\nfor 13 Sapphires?"));
        game.press("OK");
        assertEquals(7, gs.getJewels(), 0);
        assertTrue(gs.getOwnedItems().contains(RING_OF_AGES));
    }

    @Test
    public void tapShelfComparesWithEquipped() {
        gs.setShopFilterItemType(0);
        gs.setShopFilterLevelActive(false);
        game.tab(1);
        CCNode heavyCrossbow = null;
        // The shelf sprite tagged 10 is the Heavy Crossbow; tapping it at (20, 20) opens the
        // comparison, and no gold is spent.
        for (CCNode n : game.find(CCSprite.class)) if (n.getTag() == 10 && n.getParent() instanceof ShelfLayer) heavyCrossbow = n;
        game.tapAt(heavyCrossbow.convertToWorldSpace(20, 20)); // the shelf, away from its Buy button
        game.run(0.5f);
        assertEquals(1, game.find(CompareItemsLayer.class).size());
        assertNotNull(game.label("Light Crossbow"));  // equipped
        assertNotNull(game.label("Heavy Crossbow"));  // inspected
        game.press("OK");
        assertEquals(0, game.find(CompareItemsLayer.class).size());
        assertEquals(300, gs.getCoins(), 0);
    }

    @Test
    public void keysCompareAndBuy() {
        gs.setShopFilterItemType(0);
        game.tab(1);
        // Key codes are Android's: 20 is D-pad down, 99 is button X and 96 is button A; X on a Buy
        // button compares, and A starts the purchase.
        game.key(20); // tab bar -> filter buttons
        game.key(20); // -> the shelves' Buy buttons
        game.key(99); // X
        assertEquals(1, game.find(CompareItemsLayer.class).size());
        game.press("OK");
        game.key(20); // after the dialog, back down to the shelves
        game.key(20);
        game.key(96); // A
        assertNotNull(game.label("Really buy"));
        game.press("Cancel");
        assertEquals(300, gs.getCoins(), 0);
    }

    @Test
    public void rareShopRestocksAfterTenMinutes() {
        long now = System.currentTimeMillis();
        // 9 min 30 s since the last reload leaves 30 s of the ten-minute cycle, so the countdown
        // reads 00: and is in its blinking last minute.
        gs.setLastShopReload(new Date(now - (9 * 60 + 30) * 1000L));
        game.tab(1);
        game.run(1);
        CCBitmapFontAtlas countdown = game.label("New Rarities\n in 00:");
        assertNotNull(countdown);
        assertTrue(gs.rareShopItems.isEmpty());
        boolean blinked = false; // the last minute blinks
        // Ten 0.1 s steps cover one second, and at least one of them must find the label at
        // opacity 0.
        for (int i = 0; i < 10; i++) { game.run(0.1f); blinked |= countdown.getOpacity() == 0; }
        assertTrue(blinked);

        // Away for an hour and five minutes: restocked on the next tick, keeping the ten-minute phase.
        gs.setLastShopReload(new Date(System.currentTimeMillis() - 65 * 60 * 1000L));
        // 65 min mod 10 = 5, so the reload time is set 5 min back, and the countdown next shows
        // 04: with the seconds after it.
        game.run(1);
        assertNotNull(game.label("Restocking..."));
        for (EquippableItem item : (List<EquippableItem>) gs.getItemData().items) {
            // Every item of rarity 1 or below is in the rare stock after the restock.
            if (item.rarity <= 1) assertTrue(gs.rareShopItems.contains(item.itemId));
        }
        long sinceReload = System.currentTimeMillis() - gs.getLastShopReload().getTime();
        // A 2 s tolerance absorbs the time the game steps take.
        assertEquals(5 * 60 * 1000L, sinceReload, 2000);
        game.run(1);
        assertNotNull(game.label("New Rarities\n in 04:"));
    }

    @Test
    public void runeOfTheArcane() {
        game.tab(1);
        filter("Slot:");
        game.press("Special");
        // Pack 1 under the Special filter is the Rune of the Arcane; it costs 12 - 7 = 5 sapphires
        // and starts a blessing with duration 1440 and bonus 1.0.
        buy(1);
        assertNotNull(game.label("Really buy Rune of the Arcane"));
        game.press("OK");
        assertEquals(7, gs.getJewels(), 0);
        assertNotNull(game.label("You received:\nRune of the Arcane"));
        assertEquals(1440, gs.getBlessingDuration());
        assertEquals(1.0, gs.getBlessingBonusAmount(), 0);
        assertTrue(gs.isBlessingActive());
        // The purchase is also logged as an event under the FlurryAgent log tag.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.equals("logEvent ShelfLayer - Bought Rune of the Arcane")));
    }

    @Test
    public void boosterPackChests() {
        gs.setShopFilterItemType(SPECIAL);
        game.tab(1);
        // Pack 0 is the booster pack: it leaves 12 - 11 = 1 sapphire, and OPEN shows the chests.
        buy(0);
        game.press("OK");
        assertEquals(1, gs.getJewels(), 0);
        assertNotNull(game.label("BOOSTER PACK"));
        game.press("OPEN");
        ReceiveItemLayer chests = game.find(ReceiveItemLayer.class).get(0);
        // One second lets the chests appear; then every button under the ReceiveItemLayer is
        // tapped.
        game.run(1);
        for (CCMenuItemSprite chest : game.find(CCMenuItemSprite.class)) {
            if (chest.getParent().getParent() == chests) game.tap(chest);
        }
        int received = 0;
        // Owned entries of -1 are not items; exactly three real items must arrive, each above rank
        // 10.
        for (Object id : gs.getOwnedItems()) {
            if ((Integer) id != -1) {
                received++;
                assertTrue(gs.getItemData().findItemById((Integer) id).rank > 10);
            }
        }
        assertEquals(3, received);
        assertTrue(MyAudioEngine.getInstance().loadedSounds.containsKey("SoundFX/ChestOpen.wav"));
        game.press("OK");
        assertEquals(0, game.find(ReceiveItemLayer.class).size());
    }
}
