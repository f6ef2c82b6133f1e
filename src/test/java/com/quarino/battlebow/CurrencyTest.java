/*
 * Runs the hub through GameHarness and checks coins, sapphires and the daily-reward counter, both
 * in GameState and in the save, after each shop or reward action. The helpers find a pack's Buy
 * button by its itemTags ordinal, scrolling the shelf until the button is on screen. They can also
 * wait for a save that is written from the purchase task's thread.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.a.ac;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.quarino.battlebow.loadout.CoinsShelf;
import com.quarino.battlebow.loadout.coins.CoinsShelfLayer;
import com.quarino.battlebow.loadout.coins.CoinsSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;

import java.util.Date;

import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 32-35: the daily reward, the coin shop, spending sapphires and a paid purchase. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {
    private final GameHarness game = new GameHarness();
    private GameState gs;

    @After
    public void tearDown() {
        ac.setPaid(false);
        game.close();
    }

    /** The hub with every tutorial but the given bits shown. */
    private void hub(int tutorialsNotShown) throws Exception {
        // 0xFFFFFF with the given bits cleared: hub(0) marks every tutorial shown, and hub(0x8)
        // leaves the coin-shop explanation due.
        game.launchHub(0xFFFFFF & ~tutorialsNotShown);
        gs = GameState.getInstance();
    }

    /** The coin shop's Buy button of the pack with the given CoinsSubView.itemTags ordinal, scrolled on screen. */
    private CCMenuItemSprite buyButton(int tag) {
        CCMenuItemSprite buy = null;
        for (CCMenuItemSprite b : game.find(CCMenuItemSprite.class)) {
            // Only buttons whose grandparent is the coin shelf count, and the last match in tree
            // order wins.
            if (b.getTag() == tag && b.getParent().getParent() instanceof CoinsShelfLayer) buy = b;
        }
        // Each drag moves the shelf up 140 points, with up to six tries while the button's centre
        // is below y 40.
        for (int i = 0; i < 6 && game.centre(buy).y < 40; i++) game.drag(200, 60, 200, 200);
        return buy;
    }

    // Job 32: a due reward opens the hub on the daily reward; Collect pays day 1, restarts the
    // day and shows the countdown.
    @Test
    public void dailyRewardCollected() throws Exception {
        hub(0);
        // A reward that is due opens the hub straight on the daily-reward view.
        assertEquals(1, game.find(DailyRewardSubView.class).size());
        game.button("Reward Ready");
        // The overlay on tab 8 marks a waiting reward.
        assertTrue(game.tabButton(8).overlay.getVisible());

        game.press("Collect");
        // Day 1 pays coins, and the balance is expected to be 400 afterwards.
        assertEquals(400, gs.getCoins(), 0);
        // The next-reward index moves from 0 to 1.
        assertEquals(1, gs.getNextDailyReward());
        String countdown = game.label("Next Reward in: ").getString().toString();
        // The day restarts at collection, so less than a second has passed since 24:00:00.
        assertTrue(countdown, countdown.startsWith("Next Reward in: 23:59:"));
        assertFalse(game.tabButton(8).overlay.getVisible());

        // A second Collect while the reward is not due pays nothing.
        game.tap(game.button("Collect"));
        assertEquals(400, gs.getCoins(), 0);
        // Pausing writes the save, so the counter and the coins must already be in it.
        JsonNode save = game.savedOnPause();
        assertEquals(1, save.get("nextDailyReward").asInt());
        assertEquals(400, save.get("coins").asInt());
    }

    // Job 32: a reward collected an hour ago is not due; once a day has passed the view turns
    // ready by itself, and day 5 pays sapphires and starts the cycle over.
    @Test
    public void dailyRewardDueOnlyAfterADay() throws Exception {
        hub(0);
        // Started an hour ago, the reward is 23 hours away, which the countdown shows as 22:59:xx.
        gs.dailyRewardStarted = new Date(System.currentTimeMillis() - 3600 * 1000L);
        // Index 4 is the fifth and last day of the cycle.
        gs.setNextDailyReward(4);
        game.tab(8);
        game.tap(game.button("Daily Rewards"));
        game.run(0.5f);
        String countdown = game.label("Next Reward in: ").getString().toString();
        assertTrue(countdown, countdown.startsWith("Next Reward in: 22:59:"));
        game.tap(game.button("Collect"));
        // Tapping Collect early leaves the 12 sapphires the save starts with.
        assertEquals(12, gs.getJewels(), 0);

        // Moving the start back a full day makes the reward due without touching the view.
        gs.dailyRewardStarted = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // The view turns ready by itself within 1.5 s of game time.
        game.run(1.5f);
        game.button("Reward Ready");
        game.press("Collect");
        // Day 5 pays 5 sapphires, taking the balance from 12 to 17.
        assertEquals(17, gs.getJewels(), 0);
        // After the last day, the index wraps to 0.
        assertEquals(0, gs.getNextDailyReward());
    }

    // Job 33: the coin shop's first visit explains it once; an exchange asks first, NO keeps
    // everything, YES trades 1 sapphire for 100 gold; without enough sapphires nothing is asked.
    @Test
    public void coinShopExchangesSapphiresForGold() throws Exception {
        hub(0x8);
        game.tab(8);
        assertEquals(1, game.find(CoinsSubView.class).size());
        assertNotNull(game.label("Here you can buy Gold Coins and Sapphires."));
        game.press("OK");
        // Dismissing the explanation marks bit 0x8 as shown, so the explanation won't appear
        // again.
        assertTrue((gs.getTutorialsShown() & 0x8) != 0);

        game.tap(buyButton(CoinsSubView.itemTags.kItemJewelPackExchange.ordinal()));
        // Waiting 0.6 s lets the confirmation dialog appear before the test looks for it.
        game.run(0.6f);
        assertNotNull(game.label("Really buy 100 Gold\nfor 1 Sapphires?"));
        game.press("NO");
        assertEquals(12, gs.getJewels(), 0);
        assertEquals(300, gs.getCoins(), 0);

        game.tap(buyButton(CoinsSubView.itemTags.kItemJewelPackExchange.ordinal()));
        game.press("YES");
        // YES trades 1 sapphire for 100 gold: sapphires go from 12 to 11 and gold from 300 to 400.
        assertEquals(11, gs.getJewels(), 0);
        assertEquals(400, gs.getCoins(), 0);

        // Four sapphires is one short of the five-sapphire exchange.
        gs.setJewels(4);
        game.tap(buyButton(CoinsSubView.itemTags.kItemJewelPackExchangeFive.ordinal()));
        game.run(0.6f);
        // No confirmation is asked when the price can't be paid.
        assertNull(game.label("Really buy"));
        assertEquals(4, gs.getJewels(), 0);
        assertEquals(400, gs.getCoins(), 0);
    }

    // Job 34: sapphires are spent at once and the gold follows from the scheduler; the
    // "jewelswerespent" event refreshes the shop: balances shown, unaffordable packs greyed.
    @Test
    public void spendingSapphiresRefreshesTheShop() throws Exception {
        hub(0);
        gs.setJewels(5);
        game.tab(8);
        CCMenuItemSprite one = buyButton(CoinsSubView.itemTags.kItemJewelPackExchange.ordinal());
        // Full opacity (255) marks a pack the player can afford.
        assertEquals(255, one.getOpacity());

        game.tap(buyButton(CoinsSubView.itemTags.kItemJewelPackExchangeFive.ordinal()));
        game.press("YES");
        assertEquals(0, gs.getJewels(), 0);
        // Five sapphires buy 500 gold, so 300 plus 500 gives 800.
        assertEquals(800, gs.getCoins(), 0);
        // The coin counter reads 800; button throws if no label reads exactly that.
        game.button("800");
        // With no sapphires left, the one-sapphire pack is greyed to opacity 90.
        assertEquals(90, one.getOpacity());
    }

    // Jobs 33 and 35: on the Amazon build (target platform 2) the observer is registered and
    // the store packs are offered. Unpaid, a coin pack credits nothing; paid, its coins arrive
    // from the purchase task and are saved.
    @Test
    public void coinPackCreditedOnlyWhenPaid() throws Exception {
        hub(0);
        // Target platform 2 selects the build whose store packs are offered here.
        gs.setTargetPlatform(2);
        InAppPurchaseManager.getInstance().registerAmazonObserver();
        // layoutMode is static, so it must be set before the tab builds the shop.
        CoinsSubView.layoutMode = 10;
        game.run(0.5f);
        game.tab(8);
        // A dialog first (an exchange declined) leaves and enters the hub again.
        game.tap(buyButton(CoinsSubView.itemTags.kItemJewelPackExchange.ordinal()));
        game.press("NO");
        int pack = CoinsSubView.itemTags.kItemCoinPackOne.ordinal();

        game.tap(buyButton(pack));
        waitForSave(0); // no save of 0 coins comes: waits the whole 2 s
        assertEquals(300, gs.getCoins(), 0);
        // The file still holds 300, so nothing was credited or saved.
        assertEquals(300, savedCoins());

        ac.setPaid(true);
        game.tap(buyButton(pack));
        // The pack adds 1000 coins, taking the balance from 300 to 1300, and the test waits for
        // that value in the save.
        waitForSave(1300);
        assertEquals(1300, gs.getCoins(), 0);
        assertEquals(1300, savedCoins());
        // The coin counter follows the credit.
        assertEquals("1300", ((CCBitmapFontAtlas) game.find(CoinsShelf.class).get(0).getChildByTag(3)).getString().toString());
    }

    /** Lets the main looper and the purchase task's thread run until the save holds the coins, at most 2 s. */
    private void waitForSave(int coins) throws InterruptedException {
        // Up to 100 rounds: each round sleeps 10 ms of real time for the purchase thread, then
        // runs 20 ms of game time for the main looper.
        for (int i = 0; i < 100 && savedCoins() != coins; i++) {
            Thread.sleep(10);
            game.run(0.02f);
        }
    }

    private int savedCoins() {
        try {
            return new ObjectMapper().readTree(game.file("GameState.json")).get("coins").asInt();
        } catch (Exception e) {
            return -1; // not written yet, or being written
        }
    }
}
