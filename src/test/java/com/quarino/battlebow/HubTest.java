package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quarino.battlebow.loadout.CCMenuAdvanced;
import com.quarino.battlebow.loadout.CharacterSubView;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.loadout.OptionsSubView;
import com.quarino.battlebow.loadout.ShopSubView;
import com.quarino.battlebow.loadout.coins.DailyRewardSubView;
import com.quarino.battlebow.menu.InfoLayer;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.SelectWaveLayer;

import java.nio.file.Files;

import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8-12: the loadout hub's tab bar, its first tab and popups, and starting a game from it. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    static final int ALL_TUTORIALS = 0xffff;
    GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        game.close();
    }

    /** Job 8: a tab button replaces the subview; badges and scroll hints; the tab is saved. */
    @Test
    public void tabBarSwitchesSubviewAndSavesIt() throws Exception {
        hub(ALL_TUTORIALS);
        LoadoutLayer hub = GameState.getInstance().mainLoadoutLayer;
        assertTrue("daily reward due: coins badge pulses", badge(8).getVisible());
        assertFalse(hint(0).getVisible());
        assertTrue("more tabs off the right edge", hint(1).getVisible());

        tab(2);
        assertEquals(1, game.find(CharacterSubView.class).size());
        assertTrue(game.find(DailyRewardSubView.class).isEmpty());
        assertEquals(2, GameState.getInstance().getActiveSubview());

        tab(7);
        assertEquals(1, game.find(OptionsSubView.class).size());
        assertTrue(game.find(CharacterSubView.class).isEmpty());
        assertTrue("bar dragged left: left hint shows", hint(0).getVisible());
        assertTrue(hub.subview instanceof OptionsSubView);

        game.activity.onPause();
        assertTrue(read("GameState.json").contains("\"activeSubview\":7"));
    }

    /** Job 9: the hub opens on the daily reward when it is due, otherwise on the shop. */
    @Test
    public void hubOpensOnDailyRewardThenOnShop() throws Exception {
        hub(ALL_TUTORIALS);
        assertEquals(1, game.find(DailyRewardSubView.class).size());
        assertEquals(10, GameState.getInstance().getActiveSubview());

        GameState.getInstance().resetDailyReward();
        relaunch();
        assertEquals(1, game.find(ShopSubView.class).size());
        assertEquals(1, GameState.getInstance().getActiveSubview());
        assertFalse(badge(8).getVisible());
    }

    /** Job 9: the leveling tip shows once, after the first leveling tip (0x40), and sets 0x400. */
    @Test
    public void levelingTutorialShowsOnce() throws Exception {
        hub(ALL_TUTORIALS & ~0x400);
        assertNotNull(game.label("Leveling"));
        assertEquals(0x400, GameState.getInstance().getTutorialsShown() & 0x400);
        button("OK");
        assertNull(game.label("Leveling"));

        relaunch();
        assertNull(game.label("Leveling"));
        assertTrue(game.find(InfoLayer.class).isEmpty());
    }

    /** Jobs 9, 10: a solo game from Play; back in the hub an accomplished quest pops up. */
    @Test
    public void playStartsSoloGameAndQuestPopsUpOnReturn() throws Exception {
        hub(ALL_TUTORIALS);
        GameState.getInstance().setCoop(true);
        tab(3);
        game.run(1);
        assertEquals(1, game.find(GameLayer.class).size());
        assertFalse(GameState.getInstance().isCoop());
        assertEquals(1, GameState.getInstance().getWave());
        assertEquals(0, GameState.getInstance().getWorld());

        Quest quest = (Quest) GameState.getInstance().getActiveQuests().get(0);
        GameState.getInstance().getAccomplishedQuests().add(quest);
        game.key(KeyEvent.KEYCODE_BUTTON_START);
        button("Exit");
        game.run(1);
        assertTrue(game.find(GameLayer.class).isEmpty());
        assertNotNull(game.label("Quest Accomplished"));
        assertNotNull(game.label(quest.questName));

        button("OK");
        game.run(1);
        assertNull(game.label("Quest Accomplished"));
        assertTrue("tab switch clears the list", GameState.getInstance().getAccomplishedQuests().isEmpty());
    }

    /** Jobs 10, 11: from level 2 Playcoop asks for wave and world; the coop game starts there. */
    @Test
    public void selectWaveAndWorldStartsCoopGame() throws Exception {
        hub(ALL_TUTORIALS);
        GameState.getInstance().getHeroStat(0).lvl = 60;
        tab(4);
        assertEquals(1, game.find(SelectWaveLayer.class).size());
        worldButton(1);
        assertEquals(1, GameState.getInstance().getWorld());
        button("5");
        game.run(1);
        assertEquals(1, game.find(GameLayer.class).size());
        assertTrue(GameState.getInstance().isCoop());
        assertEquals(5, GameState.getInstance().getWave());
        assertEquals(1, GameState.getInstance().getWorld());
    }

    /** Job 11: Cancel closes the wave dialog without a game and hands the hub back its input. */
    @Test
    public void cancelWaveSelectionStaysInHub() throws Exception {
        hub(ALL_TUTORIALS);
        GameState.getInstance().getHeroStat(0).lvl = 4;
        tab(3);
        button("Cancel");
        game.run(1);
        assertTrue(game.find(SelectWaveLayer.class).isEmpty());
        assertTrue(game.find(GameLayer.class).isEmpty());
        assertEquals("subview stays behind", 1, game.find(DailyRewardSubView.class).size());

        tab(2);
        assertEquals(1, game.find(CharacterSubView.class).size());
    }

    /** GameHarness.launchHub, but each launch also waits for the start task's end (the GL view attached). */
    private void hub(int tutorials) throws Exception {
        launch();
        GameState.getInstance().setTutorialsShown(tutorials);
        GameState.getInstance().setCurrentGameScene(0);
        relaunch();
    }

    private void relaunch() throws Exception {
        GameState.getInstance().storeGameState();
        game.close();
        launch();
    }

    private void launch() throws Exception {
        game.launch(null);
        for (int i = 0; i < 500 && game.activity.glSurfaceView.getParent() == null; i++) {
            Thread.sleep(10);
            game.run(0.02f);
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(game.file(name).toPath()), "UTF-8");
    }

    private MenuItemWithLabel tabButton(int tag) {
        for (MenuItemWithLabel m : game.find(MenuItemWithLabel.class)) {
            if (m.getParent() instanceof CCMenuAdvanced && m.getTag() == tag) return m;
        }
        return null;
    }

    /** The pulsing badge over a tab button. */
    private CCNode badge(int tag) {
        return tabButton(tag).overlay;
    }

    /** The left (0) or right (1) scroll hint: the LoadoutLayer's sprites at z 10. */
    private CCNode hint(int side) {
        int i = 0;
        for (CCNode c : GameState.getInstance().mainLoadoutLayer.getChildren()) {
            if (c.getZOrder() == 10 && i++ == 1 - side) return c;
        }
        return null;
    }

    /** Taps the tab bar's button with the given tag, first dragging the bar until it is on screen. */
    private void tab(int tag) {
        MenuItemWithLabel button = tabButton(tag);
        float w = CCDirector.sharedDirector().winSize().width;
        for (int i = 0; i < 8 && centre(button).x > w - 30; i++) drag(-200);
        for (int i = 0; i < 8 && centre(button).x < 30; i++) drag(200);
        game.tap(button);
        game.run(0.6f);
    }

    private static CGPoint centre(CCNode n) {
        return n.convertToWorldSpace(n.getContentSize().width / 2, n.getContentSize().height / 2);
    }

    /** A finger slides along the tab bar by dx. */
    private void drag(float dx) {
        float w = CCDirector.sharedDirector().winSize().width, x = dx < 0 ? w - 40 : 40, y = 24;
        long t = SystemClock.uptimeMillis();
        game.touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            game.run(0.03f);
            game.touch(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        game.touch(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x + dx, y, 0));
        game.run(1);
    }

    /** Taps the button whose label reads exactly the given text, once its dialog has enabled it. */
    private void button(String text) {
        game.run(0.6f);
        for (CCBitmapFontAtlas l : game.find(CCBitmapFontAtlas.class)) {
            if (l.getString().toString().equals(text)) {
                game.tap(l);
                game.run(0.2f);
                return;
            }
        }
        throw new AssertionError("no button " + text + " in " + game.labels());
    }

    private void worldButton(int world) {
        for (CCMenuItemImage b : game.find(CCMenuItemImage.class)) {
            if (b.getClass() == CCMenuItemImage.class && b.getTag() == world) {
                game.tap(b);
                game.run(0.6f);
                return;
            }
        }
        throw new AssertionError("no world button " + world);
    }
}
