package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quarino.battlebow.loadout.CCMenuAdvanced;
import com.quarino.battlebow.loadout.CharacterSubView;
import com.quarino.battlebow.menu.MenuItemWithLabel;
import com.quarino.battlebow.menu.MenuMultiplayer;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13-17: the Character tab (hero choice per player, unlocking, stats, ammo, rune, promotion). */
@RunWith(RobolectricTestRunner.class)
public class CharacterTest {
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
        gs.setUnlockedHeroes(15);
        game.tap(portrait(ARCHERESS));
        assertEquals(ARCHERESS, gs.getPlayerSelectedHeroes().get(0));
        assertEquals(ARCHERESS, gs.killCount);
        assertEquals(5, gs.getShopFilterItemType());
        assertEquals(ARCHERESS, gs.getShopFilterCharacterType());
        assertNotNull(game.label("Archeress"));

        padKey(1, KeyEvent.KEYCODE_DPAD_DOWN); // pad 1 leaves the tab bar for the portraits
        padKey(1, KeyEvent.KEYCODE_DPAD_LEFT); // pad 1 becomes player 1
        padKey(2, KeyEvent.KEYCODE_DPAD_DOWN); // pad 2 becomes player 2 and moves down a row
        padKey(2, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(ARCHERESS, gs.getPlayerSelectedHeroes().get(0));
        assertEquals(SORCERESS, gs.getPlayerSelectedHeroes().get(1));

        game.activity.onPause();
        assertTrue(read("GameState.json").contains("\"playerSelectedHeroes\":[2,3]"));
    }

    /** Job 14: a locked hero unlocks for its sapphire price; with too few sapphires it stays locked. */
    @Test
    public void unlockHeroWithSapphires() throws Exception {
        GameState gs = openCharacterTab(0xffff, 25);
        game.tap(portrait(SORCERESS));
        assertNotNull(game.label("Unlock for 20 Sapphires?"));
        button("YES");
        game.run(0.5f);
        assertEquals(5, (int) gs.getJewels());
        assertEquals(8, gs.getUnlockedHeroes() & 8);
        assertEquals(SORCERESS, gs.getPlayerSelectedHeroes().get(0));
        assertFalse("price label hidden", portrait(SORCERESS).getChildByTag(14).getVisible());
        assertTrue(read("GameState.json").contains("\"unlockedHeroes\":" + gs.getUnlockedHeroes()));

        game.tap(portrait(ARCHERESS));
        assertNotNull(game.label("You need to collect more"));
        button("OK");
        game.run(0.5f);
        assertEquals(5, (int) gs.getJewels());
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
        assertNotNull(game.label("crossbow bolts"));
        assertNull("stats give way to the description", game.label("Ranged Damage"));

        gs.setBlessingStarted(new Date());
        gs.setBlessingDuration(1440);
        game.run(1.1f);
        assertNotNull(rune());
        assertTrue(game.labels().stream().anyMatch(s -> s.matches("2[34]:\\d\\d:\\d\\d")));
    }

    /** Job 16 (and the max-level tip): cancel keeps the hero; PROMOTE resets it and raises the rank. */
    @Test
    public void promoteHeroAtMaxLevel() throws Exception {
        hub(0xffff & ~0x800);
        GameState gs = GameState.getInstance();
        gs.getHeroStatByType(CROSSBOWMAN).lvl = 60;
        Object equipped = gs.getHeroStatByType(CROSSBOWMAN).heroDoll.get(0);
        int rank = gs.getRank();
        int inBag = Collections.frequency(gs.getOwnedItems(), equipped);
        tab(2);
        assertNotNull(game.label("You reached the maximum level"));
        button("OK");

        button("Promote");
        button("CANCEL");
        assertEquals(60, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank, gs.getRank());

        button("Promote");
        button("PROMOTE");
        assertEquals(1, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank + 1, gs.getRank());
        assertNotNull(game.label("promoted to Rank"));
        assertEquals("equipped items go to the bag", inBag + 1, Collections.frequency(gs.getOwnedItems(), equipped));
        assertTrue(read("GameState.json").contains("\"rank\":" + (rank + 1)));
    }

    /** Job 16: below level 60 the button resets the hero without promotion; at level 1 it hides. */
    @Test
    public void resetHeroBelowMaxLevel() throws Exception {
        hub(0xffff);
        GameState gs = GameState.getInstance();
        gs.getHeroStatByType(CROSSBOWMAN).lvl = 5;
        int rank = gs.getRank();
        tab(2);
        button("Reset");
        assertNotNull(game.label("REALLY sure"));
        button("RESET");
        assertEquals(1, gs.getHeroStatByType(CROSSBOWMAN).lvl);
        assertEquals(rank, gs.getRank());
        assertNull(game.label("Reset"));
    }

    private GameState openCharacterTab(int tutorials, int jewels) throws Exception {
        hub(tutorials);
        GameState.getInstance().setJewels(jewels);
        tab(2);
        return GameState.getInstance();
    }

    /** GameHarness.launchHub, but each launch also waits for the start task's end (the GL view attached). */
    private void hub(int tutorials) throws Exception {
        launch();
        GameState.getInstance().setTutorialsShown(tutorials);
        GameState.getInstance().setCurrentGameScene(0);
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

    /** The tab bar's button; Character (2) is on screen when the hub opens. */
    private void tab(int tag) {
        for (MenuItemWithLabel m : game.find(MenuItemWithLabel.class)) {
            if (m.getParent() instanceof CCMenuAdvanced && m.getTag() == tag) game.tap(m);
        }
        game.run(0.6f);
    }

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
        for (CCNode n : game.find(CharacterSubView.class).get(0).getChildren()) {
            if (n instanceof CCSprite && n.getZOrder() == 5 && n.getVisible()) return n;
        }
        return null;
    }

    /** A key press from the given gamepad (device id). */
    private void padKey(int device, int code) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            game.activity.onKey(game.activity.glSurfaceView, code, new KeyEvent(0, 0, action, code, 0, 0, device, 0));
            game.run(0.05f);
        }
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
}
