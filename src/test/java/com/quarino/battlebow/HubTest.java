/*
 * Checks the loadout hub through GameHarness. Each test launches the hub with a tutorial mask so
 * only the wanted tips show, taps tab buttons by tag, and checks which subview, popup or game
 * layer ends up in the scene. relaunch stores GameState, closes the harness and launches again, so
 * tests can see what a restart keeps. badge, hint and worldButton find the nodes these checks need
 * inside the hub.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quarino.battlebow.loadout.CharacterSubView;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.loadout.OptionsSubView;
import com.quarino.battlebow.loadout.ShopSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.SelectWaveLayer;

import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8-12: the loadout hub's tab bar, its first tab and popups, and starting a game from it. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * All 16 low bits are set, marking every tutorial as seen; a test clears a single bit to make
     * one tip appear.
     */
    static final int ALL_TUTORIALS = 0xffff;
    GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        game.close();
    }

    /** Job 8: a tab button replaces the subview; badges and scroll hints; the tab is saved. */
    @Test
    public void tabBarSwitchesSubviewAndSavesIt() throws Exception {
        game.launchHub(ALL_TUTORIALS);
        LoadoutLayer hub = GameState.getInstance().mainLoadoutLayer;
        assertTrue("daily reward due: coins badge pulses", badge(8).getVisible());
        assertFalse(hint(0).getVisible());
        assertTrue("more tabs off the right edge", hint(1).getVisible());

        // Tab 2 replaces the opening daily-reward subview with the character view, and the active
        // subview becomes 2.
        game.tab(2);
        assertEquals(1, game.find(CharacterSubView.class).size());
        assertTrue(game.find(DailyRewardSubView.class).isEmpty());
        assertEquals(2, GameState.getInstance().getActiveSubview());

        // Tab 7 sits far enough right that the bar is dragged left, which turns on the left hint.
        game.tab(7);
        assertEquals(1, game.find(OptionsSubView.class).size());
        assertTrue(game.find(CharacterSubView.class).isEmpty());
        assertTrue("bar dragged left: left hint shows", hint(0).getVisible());
        assertTrue(hub.subview instanceof OptionsSubView);

        // onPause writes the save; the JSON must record tab 7 as the active subview.
        game.activity.onPause();
        assertTrue(game.read("GameState.json").contains("\"activeSubview\":7"));
    }

    /** Job 9: the hub opens on the daily reward when it is due, otherwise on the shop. */
    @Test
    public void hubOpensOnDailyRewardThenOnShop() throws Exception {
        game.launchHub(ALL_TUTORIALS);
        assertEquals(1, game.find(DailyRewardSubView.class).size());
        assertEquals(10, GameState.getInstance().getActiveSubview());

        // Resetting the daily reward means it is no longer due, so after the restart the hub opens
        // on the shop (subview 1) and the coins badge is hidden.
        GameState.getInstance().resetDailyReward();
        relaunch();
        assertEquals(1, game.find(ShopSubView.class).size());
        assertEquals(1, GameState.getInstance().getActiveSubview());
        assertFalse(badge(8).getVisible());
    }

    /** Job 9: the leveling tip shows once, after the first leveling tip (0x40), and sets 0x400. */
    @Test
    public void levelingTutorialShowsOnce() throws Exception {
        // Only bit 0x400 is cleared, so the Leveling tip is the one tip left to show.
        game.launchHub(ALL_TUTORIALS & ~0x400);
        assertNotNull(game.label("Leveling"));
        // The bit is already set while the popup is still open, before OK is pressed.
        assertEquals(0x400, GameState.getInstance().getTutorialsShown() & 0x400);
        game.press("OK");
        assertNull(game.label("Leveling"));

        relaunch();
        assertNull(game.label("Leveling"));
        assertTrue(game.find(InfoLayer.class).isEmpty());
    }

    /** Jobs 9, 10: a solo game from Play; back in the hub an accomplished quest pops up. */
    @Test
    public void playStartsSoloGameAndQuestPopsUpOnReturn() throws Exception {
        game.launchHub(ALL_TUTORIALS);
        // Co-op is switched on first, so finding it off after Play shows that Play starts a solo
        // game.
        GameState.getInstance().setCoop(true);
        game.tab(3);
        game.run(1);
        assertEquals(1, game.find(GameLayer.class).size());
        assertFalse(GameState.getInstance().isCoop());
        assertEquals(1, GameState.getInstance().getWave());
        assertEquals(0, GameState.getInstance().getWorld());

        // The first active quest is marked accomplished by hand, so the return to the hub has a
        // quest to announce.
        Quest quest = (Quest) GameState.getInstance().getActiveQuests().get(0);
        GameState.getInstance().getAccomplishedQuests().add(quest);
        game.key(KeyEvent.KEYCODE_BUTTON_START);
        game.press("Exit");
        game.run(1);
        assertTrue(game.find(GameLayer.class).isEmpty());
        assertNotNull(game.label("Quest Accomplished"));
        assertNotNull(game.label(quest.questName));

        game.press("OK");
        game.run(1);
        assertNull(game.label("Quest Accomplished"));
        assertTrue("tab switch clears the list", GameState.getInstance().getAccomplishedQuests().isEmpty());
    }

    /** Jobs 10, 11: from level 2 Playcoop asks for wave and world; the coop game starts there. */
    @Test
    public void selectWaveAndWorldStartsCoopGame() throws Exception {
        game.launchHub(ALL_TUTORIALS);
        // Hero 0 is set to level 60 before Co-op, so the wave and world dialog opens. Picking
        // world 1 and then wave 5 starts the game there.
        GameState.getInstance().getHeroStat(0).lvl = 60;
        game.tab(4);
        assertEquals(1, game.find(SelectWaveLayer.class).size());
        worldButton(1);
        assertEquals(1, GameState.getInstance().getWorld());
        game.press("5");
        game.run(1);
        assertEquals(1, game.find(GameLayer.class).size());
        assertTrue(GameState.getInstance().isCoop());
        assertEquals(5, GameState.getInstance().getWave());
        assertEquals(1, GameState.getInstance().getWorld());
    }

    /** Job 11: Cancel closes the wave dialog without a game and hands the hub back its input. */
    @Test
    public void cancelWaveSelectionStaysInHub() throws Exception {
        game.launchHub(ALL_TUTORIALS);
        // Hero 0 is set to level 4, so Play opens the wave dialog instead of starting at once, and
        // Cancel can be pressed.
        GameState.getInstance().getHeroStat(0).lvl = 4;
        game.tab(3);
        game.press("Cancel");
        game.run(1);
        assertTrue(game.find(SelectWaveLayer.class).isEmpty());
        assertTrue(game.find(GameLayer.class).isEmpty());
        assertEquals("subview stays behind", 1, game.find(DailyRewardSubView.class).size());

        // A working tab tap after Cancel shows the hub takes input again.
        game.tab(2);
        assertEquals(1, game.find(CharacterSubView.class).size());
    }

    private void relaunch() throws Exception {
        GameState.getInstance().storeGameState();
        game.close();
        game.launch(null);
    }

    /** The pulsing badge over a tab button. */
    private CCNode badge(int tag) {
        return game.tabButton(tag).overlay;
    }

    /** The left (0) or right (1) scroll hint: the LoadoutLayer's sprites at z 10. */
    private CCNode hint(int side) {
        // Children at z 10 are counted in order. side 1 gives 1 - 1 = 0, the first such child, and
        // side 0 gives the second; the result is null if fewer exist.
        int i = 0;
        for (CCNode c : GameState.getInstance().mainLoadoutLayer.getChildren()) {
            if (c.getZOrder() == 10 && i++ == 1 - side) return c;
        }
        return null;
    }

    private void worldButton(int world) {
        for (CCMenuItemImage b : game.find(CCMenuItemImage.class)) {
            // The getClass comparison skips subclasses of CCMenuItemImage, so only plain image
            // items whose tag matches the world count.
            if (b.getClass() == CCMenuItemImage.class && b.getTag() == world) {
                game.tap(b);
                // 0.6 s is allowed for the choice to take effect before the world is checked.
                game.run(0.6f);
                return;
            }
        }
        throw new AssertionError("no world button " + world);
    }
}
