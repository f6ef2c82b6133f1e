/*
 * Robolectric tests that drive the whole game through GameHarness and then check both the live
 * GameState singleton and the GameState.json file it saves. The harness is used to launch the
 * game, tap labels and buttons, press keys and advance game time in fixed steps. Most tests go
 * through startGame, which leaves wave 1 running, then set ALL_TUTORIALS so no later tutorial
 * dialog blocks the flow, and end a wave with killWave. play and playUntil act as a player who
 * opens the first treasure chest and confirms every OK dialog, so wave changes, loot and
 * announcements can run their course. gs is set only once a game has been launched.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.extensions.GunnarExtensions;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.GradeLayer;
import com.quarino.battlebow.menu.TreasureLayer;

/** Waves, boss and stage clear, level ups, loot, game over, tutorials and quest announcements (jobs 45-50). */
@RunWith(RobolectricTestRunner.class)
public class WaveTest {
    /**
     * All sixteen low bits are set, so every tutorial flag in that range reads as already shown
     * and no tutorial dialog interrupts a test.
     */
    static final int ALL_TUTORIALS = 0xffff;
    GameHarness game = new GameHarness();
    /**
     * Null until startGame, or a test's own launch, fetches the singleton; bagCount and most
     * assertions read it.
     */
    GameState gs;

    /**
     * JUnit runs this even when a test fails, so every test closes the game it launched.
     */
    @After
    public void tearDown() { game.close(); }

    /** First run, the introduction and the first tutorial closed: wave 1 is being fought. */
    private GameLayer startGame() throws Exception {
        game.launch(null);
        game.tap(game.label("PLAY"));
        // Two seconds of game time let the first tutorial appear after PLAY, so its OK button can
        // then be tapped.
        game.run(2);
        game.tap(game.label("OK"));
        gs = GameState.getInstance();
        return gs.getMainGameLayer();
    }

    /** Waits until the wave has spawned all its enemies, then kills them all. */
    private void killWave(GameLayer gl) {
        // At most 240 steps of 0.25 s, which is 60 seconds of game time, are allowed for
        // gameStarted to turn true.
        for (int i = 0; i < 240 && !gl.gameStarted; i++) game.run(0.25f);
        assertTrue("wave never finished spawning", gl.gameStarted);
        // Every enemy is put into state 11 at once rather than fought; no time passes here, so
        // callers must run the game for the wave to end.
        for (Object e : gl.enemies) ((Enemy) e).setEnemyState(11);
    }

    /** Lets time pass, closing loot dialogs as a player would: the first chest, then OK. */
    private void play(float seconds) {
        // 0.25 is exact in binary, so t reaches seconds without drift: play(10) runs exactly 40
        // steps and play(0.25) runs one.
        for (float t = 0; t < seconds; t += 0.25f) {
            game.run(0.25f);
            for (CCMenuItemSprite chest : game.find(CCMenuItemSprite.class)) {
                // A chest counts only when its menu sits inside a TreasureLayer, that menu is
                // visible and no OK is on screen yet, so no chest is tapped while an OK dialog is
                // up.
                if (chest.getParent().getParent() instanceof TreasureLayer && chest.getParent().getVisible()
                        && game.label("OK") == null) {
                    game.tap(chest);
                    // One second lets the chest open; the break takes only the first matching
                    // chest in this step.
                    game.run(1);
                    break;
                }
            }
            // This check comes after the chest step, so an OK brought up by the chest is confirmed
            // within the same step.
            if (game.labels().contains("OK")) game.tap(game.button("OK"));
        }
    }

    /** Plays (as above) until the condition holds, for at most the given time. */
    private boolean playUntil(BooleanSupplier done, float seconds) {
        // The condition is tested before every step, so nothing runs if it already holds; it is
        // read again on return so a condition that turns true on the last step still counts.
        for (float t = 0; t < seconds && !done.getAsBoolean(); t += 0.25f) play(0.25f);
        return done.getAsBoolean();
    }

    /**
     * Counts overflow items plus owned item ids above zero; ids of zero or below are left out, so
     * a chest that adds an item raises the count by one.
     */
    private int bagCount() {
        int n = gs.getOverflowItems().size();
        for (Object id : gs.getOwnedItems()) if (((Number) id).intValue() > 0) n++;
        return n;
    }

    @Test
    public void clearingAWaveSavesItAndStartsTheNext() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        // roundxp is set by hand so the wave-clear transfer can be checked: all 40 must move into
        // xp and roundxp must go back to 0.
        gs.getHeroStat(0).roundxp = 40;
        int xp = gs.getHeroStat(0).xp;
        killWave(gl);
        // One second lets the wave clear be handled and saved before the wave number and
        // GameState.json are read.
        game.run(1);
        assertEquals(2, gs.getWave());
        assertEquals(0, gs.getHeroStat(0).roundxp);
        assertTrue(gs.getHeroStat(0).xp >= xp + 40);
        // Read from the saved file rather than the singleton, to show that the clear was
        // persisted.
        assertEquals(2, ((Number) game.json("GameState.json").get("wave")).intValue());
        assertEquals(1.0, ((Number) ((Map) game.json("GameState.json").get("stats")).get("mapWaves")).doubleValue(), 0);
        assertTrue(playUntil(() -> game.label("WAVE 2") != null, 10));
        assertNotNull(game.label("ENEMY LEVEL"));
        assertTrue("the next wave spawns", playUntil(() -> gl.countLivingEnemies() > 0, 5));
    }

    @Test
    public void theLastWaveBringsTheBossAndThenTheStageClearedDialog() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        // One wave short of getWorldAddWave, so killing wave 1 moves the game onto the last wave.
        gs.setWave(gs.getWorldAddWave() - 1);
        killWave(gl);
        assertTrue("the midboss comes", playUntil(() -> {
            // Waits for an enemy of type 4 that is not in state 11, the state killWave uses; the
            // assertion message names it the midboss.
            for (Object e : gl.enemies) if (((Enemy) e).enemyType == 4 && ((Enemy) e).getEnemyState() != 11) return true;
            return false;
        }, 10));
        assertEquals(gs.getWorldAddWave(), gs.getWave());
        // The stage must not count as cleared until that last wave is killed as well.
        assertNull(game.label("STAGE CLEARED"));

        killWave(gl);
        assertTrue(playUntil(() -> game.label("STAGE CLEARED") != null, 10));
        assertEquals(1.0, gs.getStats().demonlordKills, 0);
        game.run(2);
        game.tap(game.button("Continue"));
        game.run(2);
        assertFalse(game.find(LoadoutLayer.class).isEmpty());
    }

    @Test
    public void heroLevelsUpWhenTheXpBarFills() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        killWave(gl);
        while (gs.getWave() == 1) game.run(0.1f);
        // xp is set only after the wave counter leaves 1, so the xp awarded at the wave clear is
        // already applied and cannot shift the value under test.
        HeroStat hero = gs.getHeroStat(0);
        float threshold = 1000 * GunnarExtensions.calcMinScale(1);
        // Worked example: a threshold of 1200.5 gives start = 1200 + 25 = 1225, and the xp carried
        // over is (int)(1225 - 1200.5) = 24, which is why the expected value reuses the same float
        // arithmetic rather than a fixed 25.
        int start = (int) threshold + 25;
        hero.xp = start;
        assertTrue(playUntil(() -> hero.lvl == 2, 10));
        assertEquals("the excess carries over", (int) (start - threshold), hero.xp);
        assertEquals(1.0, gs.getStats().levelGains, 0);
        assertNotNull(game.label("LEVEL UP!"));
    }

    @Test
    public void xpExactlyAtTheThresholdOrAtTheLevelCapGivesNoLevel() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        killWave(gl);
        while (gs.getWave() == 1) game.run(0.1f);
        HeroStat hero = gs.getHeroStat(0);
        // The truncated threshold is never above the threshold itself, so this xp must leave lvl
        // at 1.
        hero.xp = (int) (1000 * GunnarExtensions.calcMinScale(1));
        play(10);
        assertEquals(1, hero.lvl);

        killWave(gl);
        while (gs.getWave() == 2) game.run(0.1f);
        // At level 60, which the test treats as the cap, surplus xp must not raise the level, must
        // be dropped to 0 and must show no LEVEL UP label.
        hero.lvl = 60;
        hero.xp = 5000;
        play(10);
        assertEquals(60, hero.lvl);
        assertEquals(0, hero.xp);
        assertNull(game.label("LEVEL UP!"));
    }

    @Test
    public void bossLootIsSapphiresOrAChestWhoseTreasureIsKept() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        // The wave is set to getWorldAddWave itself, so killing wave 1's enemies is handled as the
        // boss kill and its loot follows.
        gs.setWave(gs.getWorldAddWave());
        double jewels = gs.getJewels(), coins = gs.getCoins();
        int bag = bagCount();
        killWave(gl);
        game.run(2.5f);
        // A single run may produce either outcome, so each branch checks the outcome it got.
        if (game.label("Sapphires Found") != null) {
            assertTrue(gs.getJewels() - jewels >= 2 && gs.getJewels() - jewels <= 3);
            assertEquals(0, gs.missCount);
        } else {
            assertFalse("the boss always drops loot", game.find(TreasureLayer.class).isEmpty());
            // While the chest dialog is up the game layer is not running; play(1) then opens the
            // first chest and confirms OK.
            assertFalse(gl.isRunning());
            play(1);
            // The chest's treasure either adds one to bagCount or raises coins.
            assertTrue(bagCount() == bag + 1 || gs.getCoins() > coins);
            assertTrue(game.find(TreasureLayer.class).isEmpty());
        }
        play(1);
        assertTrue("the game resumes after the loot", gl.isRunning());
    }

    @Test
    public void aLongMissStreakGuaranteesSapphires() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        gs.setWave(gs.getWorldAddWave());
        // A streak of 80 misses must force the sapphire outcome instead of a chest.
        gs.missCount = 80;
        double jewels = gs.getJewels();
        killWave(gl);
        game.run(2.5f);
        assertNotNull(game.label("Sapphires Found"));
        assertTrue(gs.getJewels() - jewels >= 2 && gs.getJewels() - jewels <= 3);
        assertEquals(0, gs.missCount);
    }

    @Test
    public void deathShowsTheGradeAndOkReturnsToTheLoadout() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        // With one health point the first enemy to reach the hero ends the game; up to 60 seconds
        // of play are allowed for that.
        gl.player1.health = 1;
        for (int i = 0; i < 240 && !gl.gameOver; i++) play(0.25f);
        assertTrue("an enemy reaches the hero", gl.gameOver);
        game.run(1);
        assertNotNull(game.label("YOU ARE DEAD"));
        assertEquals(0, gs.getCurrentGameScene());
        // Pressed before the continue prompt appears, A must have no effect.
        game.key(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue("no grade before the continue prompt", game.find(GradeLayer.class).isEmpty());

        game.run(1.5f);
        assertNotNull(game.label("(Press A to continue)"));
        // The tap lands at the centre of the scene, at half its width and half its height.
        game.tapAt(CGPoint.ccp(game.scene().getContentSize().width / 2, game.scene().getContentSize().height / 2));
        assertFalse(game.find(GradeLayer.class).isEmpty());
        assertNotNull(game.label("Time survived:"));
        assertNotNull(game.label("Accuracy:"));
        assertNotNull(game.label("Grade:"));
        Map stats = (Map) game.json("GameState.json").get("stats");
        // The saved stats key timePlayed must carry the in-memory timeMapPlayed, while the
        // in-memory timePlayed is only required to be positive.
        assertEquals(gs.getStats().timeMapPlayed, ((Number) stats.get("timePlayed")).doubleValue(), 0);
        assertTrue(gs.getStats().timePlayed > 0);

        game.run(2.5f);
        game.tap(game.button("OK"));
        game.run(2);
        assertFalse(game.find(LoadoutLayer.class).isEmpty());
    }

    @Test
    public void tutorialsShowOnceEachInTheirOrder() throws Exception {
        // Launched without startGame, so the introduction and first tutorial stay on screen and
        // are closed here with press.
        game.launch(null);
        gs = GameState.getInstance();
        GameLayer gl = gs.getMainGameLayer();
        assertNotNull(game.label("INTRODUCTION"));
        // On the introduction, only bit 0x1000 of 0x1040 is set; pressing PLAY must add 0x40 along
        // with the Ranged Combat tutorial.
        assertEquals(0x1000, gs.getTutorialsShown() & 0x1040);
        game.press("PLAY");
        assertNotNull(game.label("Ranged Combat"));
        assertEquals(0x1040, gs.getTutorialsShown() & 0x1040);
        game.press("OK");

        killWave(gl);
        game.run(1);
        assertNotNull(game.label("Melee Combat"));
        assertTrue((gs.getTutorialsShown() & 0x80) != 0);
        game.press("OK");
        play(4);

        killWave(gl);
        game.run(1);
        assertNotNull(game.label("Health Bar"));
        // More pages from the Health Bar card to Action Bar before OK closes it.
        game.press("More");
        assertNotNull(game.label("Action Bar"));
        game.press("OK");
        play(4);
        // Of mask 0x31c0, bits 0x1000, 0x100, 0x80 and 0x40 must be set and 0x2000 clear; the
        // saved value below must lack only 0x100 of these.
        assertEquals(0x11c0, gs.getTutorialsShown() & 0x31c0);
        // each wave's save comes before that wave's tutorial bit is set
        assertEquals(0x10c0, ((Number) game.json("GameState.json").get("tutorialsShown")).intValue() & 0x31c0);
    }

    @Test
    public void questAnnouncementsQueueAndShowOneAfterAnother() throws Exception {
        GameLayer gl = startGame();
        gs.setTutorialsShown(ALL_TUTORIALS);
        // One quest needs 3 wave clears and the other is finished by the first clear.
        Quest progress = waveQuest(3), finish = waveQuest(1);
        gs.getActiveQuests().set(0, progress);
        gs.getActiveQuests().set(1, finish);
        double coins = gs.getCoins();
        killWave(gl);
        game.run(1);
        assertNotNull(game.label("Progress: 1/3"));
        assertNull(game.label("Quest Accomplished"));
        // One announcement is still queued, the Quest Accomplished card, while Progress: 1/3 is on
        // screen.
        assertEquals(1, gs.getAnnouncementQueue().size());
        // The finished quest's reward and bookkeeping apply at once, before its card is shown.
        assertEquals(coins + finish.goldReward, gs.getCoins(), 0);
        assertTrue(gs.getAccomplishedQuests().contains(finish));
        assertFalse(gs.getActiveQuests().contains(finish));
        assertEquals(1.0, gs.getStats().questsFinished, 0);

        assertTrue(playUntil(() -> game.label("Quest Accomplished") != null, 15));
        // The card's background was replaced, not laid over the first one.
        int backgrounds = 0;
        // Only children whose class is exactly CCSprite count; subclasses are left out.
        for (CCNode n : game.label("Quest Accomplished").getParent().getChildren()) if (n.getClass() == CCSprite.class) backgrounds++;
        assertEquals(1, backgrounds);
        assertNull(game.label("Progress: 1/3"));
        assertTrue(gs.getAnnouncementQueue().isEmpty());
        // The assertion message treats isGameOver as the layer's announcements-busy flag, which
        // must clear within 15 seconds.
        assertTrue("announcements no longer busy", playUntil(() -> !gl.isGameOver, 15));
    }

    @Test
    public void killQuestsCountTheKillsTheyDescribe() throws Exception {
        startGame();
        // Quests 11 and 14 go into the first two active slots, replacing what the new game put
        // there.
        Quest harpies = Quest.questWithIndex(11, 0), slain = Quest.questWithIndex(14, 0);
        gs.getActiveQuests().set(0, harpies);
        gs.getActiveQuests().set(1, slain);
        int hero = gs.getPlayer1Hero();
        // "Kill 100 Harpies." counts a bolt's kill; "Kill 80 Harpies with a melee weapon." does not.
        gs.advanceQuestsWithTag(0, 2, GameLayer.ProjectileTypes.kTagProjectileTypeBolt.ordinal(), hero, -1);
        assertEquals(1, harpies.count);
        assertEquals(0, slain.count);
        gs.advanceQuestsWithTag(0, 2, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(), hero, -1);
        assertEquals(2, harpies.count);
        assertEquals(1, slain.count);
        // A fiend is no harpy.
        gs.advanceQuestsWithTag(0, 1, GameLayer.ProjectileTypes.kTagDeathTypeMelee.ordinal(), hero, -1);
        assertEquals(2, harpies.count);
    }

    /**
     * Starts from quest index 0 and overrides it to questType 1 with the given total; notifyAmount
     * 1 is what lets a single wave's progress be announced, as the Progress: 1/3 check expects.
     */
    private Quest waveQuest(int total) {
        Quest q = Quest.questWithIndex(0, 0);
        q.questType = 1;
        q.totalCount = total;
        q.notifyAmount = 1;
        return q;
    }
}
