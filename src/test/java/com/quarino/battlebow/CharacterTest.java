/*
 * Drives the loadout's Character tab through GameHarness with taps, gamepad keys and dialog
 * buttons, then checks GameState and the save file written on pause. Each test launches the hub
 * fresh, and tearDown closes the engine and fails the test on any logged error.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quarino.battlebow.loadout.CharacterSubView;
import com.quarino.battlebow.menu.MenuMultiplayer;

import java.util.Collections;
import java.util.Date;

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13-17: the Character tab (hero choice per player, unlocking, stats, ammo, rune, promotion). */
@RunWith(RobolectricTestRunner.class)
public class CharacterTest {
    /**
     * Hero type numbers, which are also the tags of the portrait menu items.
     */
    static final int CROSSBOWMAN = 1, ARCHERESS = 2, SORCERESS = 3;
    GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        game.close();
    }

    /** Job 13: player 1 taps a portrait; player 2 picks with a second gamepad; the choice is saved. */
    @Test
    public void eachPlayerPicksAHero() throws Exception {
        GameState gs = openCharacterTab(0xffff, 0);
        // 15 sets the four low bits of the unlock mask, so the portraits used here open without a
        // price prompt.
        gs.setUnlockedHeroes(15);
        game.tap(portrait(ARCHERESS));
        assertEquals(ARCHERESS, gs.getPlayerSelectedHeroes().get(0));
        // The test expects killCount to follow the chosen hero.
        assertEquals(ARCHERESS, gs.killCount);
        // Picking a hero also points the shop filter at item type 5 for that hero.
        assertEquals(5, gs.getShopFilterItemType());
        assertEquals(ARCHERESS, gs.getShopFilterCharacterType());
        assertNotNull(game.label("Archeress"));

        game.key(1, KeyEvent.KEYCODE_DPAD_DOWN); // pad 1 leaves the tab bar for the portraits
        game.key(1, KeyEvent.KEYCODE_DPAD_LEFT); // pad 1 becomes player 1
        game.key(2, KeyEvent.KEYCODE_DPAD_DOWN); // pad 2 becomes player 2 and moves down a row
        game.key(2, KeyEvent.KEYCODE_BUTTON_A);
        // Player 1's choice must survive player 2 picking a hero.
        assertEquals(ARCHERESS, gs.getPlayerSelectedHeroes().get(0));
        assertEquals(SORCERESS, gs.getPlayerSelectedHeroes().get(1));

        game.activity.onPause();
        // onPause writes the save, and the list holds the heroes of players 1 and 2 in that order.
        assertTrue(game.read("GameState.json").contains("\"playerSelectedHeroes\":[2,3]"));
    }

    /** Job 14: a locked hero unlocks for its sapphire price; with too few sapphires it stays locked. */
    @Test
    public void unlockHeroWithSapphires() throws Exception {
        // 25 sapphires minus the price of 20 shown below leaves 5 after the unlock.
        GameState gs = openCharacterTab(0xffff, 25);
        game.tap(portrait(SORCERESS));
        assertNotNull(game.label("Unlock for 20 Sapphires?"));
        game.press("YES");
        game.run(0.5f);
        assertEquals(5, (int) gs.getJewels());
        // Only bit 8 is checked, so the other heroes' bits don't matter.
        assertEquals(8, gs.getUnlockedHeroes() & 8);
        assertEquals(SORCERESS, gs.getPlayerSelectedHeroes().get(0));
        // Child tag 14 of the portrait is its price label, which is hidden once the hero is owned.
        assertFalse("price label hidden", portrait(SORCERESS).getChildByTag(14).getVisible());
        assertTrue(game.read("GameState.json").contains("\"unlockedHeroes\":" + gs.getUnlockedHeroes()));

        // The Archeress is still locked, and 5 sapphires can't buy her, so a notice replaces the
        // offer.
        game.tap(portrait(ARCHERESS));
        assertNotNull(game.label("You need to collect more"));
        game.press("OK");
        game.run(0.5f);
        assertEquals(5, (int) gs.getJewels());
        // After the refusal nothing is charged, unlocked or reselected.
        assertEquals(0, gs.getUnlockedHeroes() & 1);
        assertEquals(SORCERESS, gs.getPlayerSelectedHeroes().get(0));
    }

    /** Job 15: stat labels per hero, an ammo plate's description, and the rune timer. */
    @Test
    public void statsAmmoAndRuneTimer() throws Exception {
        GameState gs = openCharacterTab(0xffff, 0);
        assertNotNull(game.label("Crossbowman"));
        assertNotNull(game.label("0/1"));
        assertNull("no blessing, no rune", rune());

        game.tap(plate(0));
        // Tapping ammo slot 0 shows that ammo's description in place of the stat labels.
        assertNotNull(game.label("crossbow bolts"));
        assertNull("stats give way to the description", game.label("Ranged Damage"));

        gs.setBlessingStarted(new Date());
        // Setting both fields directly starts a blessing without going through the shop.
        gs.setBlessingDuration(1440);
        // More than a second of game time lets the view notice the blessing and draw the rune.
        game.run(1.1f);
        assertNotNull(rune());
        // Hour 23 or 24 is accepted, because the countdown may or may not have ticked below the
        // full duration yet.
        assertTrue(game.labels().stream().anyMatch(s -> s.matches("2[34]:\\d\\d:\\d\\d")));
    }

    /** Job 16 (and the max-level tip): cancel keeps the hero; PROMOTE resets it and raises the rank. */
    @Test
    public void promoteHeroAtMaxLevel() throws Exception {
        // All of the low sixteen tutorial bits except 0x800 are marked shown, so exactly one tip
        // is still pending; the test expects it to be the maximum-level one.
        game.launchHub(0xffff & ~0x800);
        GameState gs = GameState.getInstance();
        // Level 60 is the level at which the button promotes instead of resetting.
        gs.getHeroStatByType(CROSSBOWMAN).lvl = 60;
        Object equipped = gs.getHeroStatByType(CROSSBOWMAN).heroDoll.get(0);
        int rank = gs.getRank();
        // Counts the copies of the equipped item already in the bag, so the test can tell when one
        // more arrives.
        int inBag = Collections.frequency(gs.getOwnedItems(), equipped);
        game.tab(2);
        assertNotNull(game.label("You reached the maximum level"));
        game.press("OK");

        game.press("Promote");
        game.press("CANCEL");
        assertEquals(60, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank, gs.getRank());

        game.press("Promote");
        game.press("PROMOTE");
        assertEquals(1, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank + 1, gs.getRank());
        assertNotNull(game.label("promoted to Rank"));
        // Promotion strips the hero, so the equipped item returns to the bag.
        assertEquals("equipped items go to the bag", inBag + 1, Collections.frequency(gs.getOwnedItems(), equipped));
        assertTrue(game.read("GameState.json").contains("\"rank\":" + (rank + 1)));
    }

    /** Job 16: below level 60 the button resets the hero without promotion; at level 1 it hides. */
    @Test
    public void resetHeroBelowMaxLevel() throws Exception {
        game.launchHub(0xffff);
        GameState gs = GameState.getInstance();
        gs.getHeroStatByType(CROSSBOWMAN).lvl = 5;
        int rank = gs.getRank();
        game.tab(2);
        game.press("Reset");
        assertNotNull(game.label("REALLY sure"));
        game.press("RESET");
        assertEquals(1, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank, gs.getRank());
        // At level 1 there is nothing to reset, so the button is gone.
        assertNull(game.label("Reset"));
    }

    private GameState openCharacterTab(int tutorials, int jewels) throws Exception {
        game.launchHub(tutorials);
        GameState.getInstance().setJewels(jewels);
        game.tab(2);
        return GameState.getInstance();
    }

    /**
     * Searches the visible portrait menu for the item tagged with the hero number, and returns
     * null if that hero has no portrait.
     */
    private CCMenuItem portrait(int hero) {
        for (CCNode n : game.find(MenuMultiplayer.class).get(0).getChildren()) {
            if (n.getTag() == hero) return (CCMenuItem) n;
        }
        return null;
    }

    /** Ammo plates are the Character view's sprites tagged with their slot 0-2 at z 10. */
    private CCNode plate(int slot) {
        for (CCNode n : game.find(CharacterSubView.class).get(0).getChildren()) {
            if (n.getZOrder() == 10 && n.getTag() == slot) return n;
        }
        return null;
    }

    /** The visible rune sprite (z 5), or null. */
    private CCNode rune() {
        // Only a visible sprite counts, so a hidden rune reads as none.
        for (CCNode n : game.find(CharacterSubView.class).get(0).getChildren()) {
            if (n instanceof CCSprite && n.getZOrder() == 5 && n.getVisible()) return n;
        }
        return null;
    }
}
