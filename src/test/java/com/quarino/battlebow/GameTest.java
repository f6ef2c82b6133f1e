/*
 * Plays full rounds through GameHarness under Robolectric. Most tests reach the battlefield
 * through play, which seeds both random sources, opens the hub with every tutorial marked as seen,
 * gives both player slots the chosen hero and taps the Play or Co-op tab. The tests then send
 * touches and gamepad keys, advance game time with game.run, and read results straight from
 * GameLayer, Player, Enemy and GameState fields. GameState is a singleton that every step reads
 * and writes, and tearDown closes the harness after each test.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.quarino.battlebow.entity.Enemy;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.entity.Projectile;
import com.quarino.battlebow.loadout.LoadoutLayer;
import java.lang.reflect.Method;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 38-44: the battlefield, shooting, melee, ammo, revive, pause and the way back to the loadout. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * JUnit builds a new GameTest for every test method, so each test gets its own harness.
     */
    GameHarness game = new GameHarness();

    @After
    public void tearDown() { game.close(); }

    /** From the hub (tutorials all seen), picks the hero for both players and taps Play or Co-op. */
    private GameLayer play(int hero, boolean coop) throws Exception {
        // Seeding comes before the hub launches, so spawns and rolls repeat from the moment the
        // game is built.
        seed();
        game.launchHub(0xFFFF);
        GameState gs = GameState.getInstance();
        gs.setUnlockedHeroes(0xF);
        gs.getPlayerSelectedHeroes().set(0, hero);
        gs.getPlayerSelectedHeroes().set(1, hero);
        // values()[i].ordinal() is just i, so this taps tab 3 for a solo game and tab 4 for co-op,
        // the same tags HubTest taps directly.
        game.tab(LoadoutLayer.menuButtonTags.values()[coop ? 4 : 3].ordinal());
        // A second of game time passes for the game to start before its layer is read back from
        // GameState.
        game.run(1);
        GameLayer gl = gs.getMainGameLayer();
        // The heroes start with 10 health; enough to outlive the wave while the test looks on.
        for (Player p : gl.players) p.health = 100000;
        return gl;
    }

    /** Seeds the game's two random sources (spawns, aim jitter, crits); the assertions hold for any outcome. */
    private static void seed() throws Exception {
        com.badlogic.gdx.math.MathUtils.random.setSeed(5);
        // Both generators have to be reset: MathUtils.random is reset directly, while the static
        // random field of ccMacros is reached through reflection.
        java.lang.reflect.Field f = org.cocos2d.config.ccMacros.class.getDeclaredField("random");
        f.setAccessible(true);
        ((java.util.Random) f.get(null)).setSeed(5);
    }

    private void down(CGPoint p) { game.touch(MotionEvent.ACTION_DOWN, p); }

    private void up(CGPoint p) { game.touch(MotionEvent.ACTION_UP, p); }

    /** An enemy hit, as the enemies' attacks deliver it. */
    private void hit(GameLayer gl, Player p, int roll) throws Exception {
        // damagePlayer is called through reflection with setAccessible. The roll is the damage
        // before any block: a roll of 100 costs 100 health unblocked and 10 while blocking, as the
        // melee test shows.
        Method m = GameLayer.class.getDeclaredMethod("damagePlayer", Player.class, int.class);
        m.setAccessible(true);
        m.invoke(gl, p, roll);
    }

    /** An enemy on its feet (not rising, recovering or dying), waiting for the next spawn if need be. */
    private Enemy living(GameLayer gl) {
        // The loop polls up to 50 times and runs 0.1 s only after a scan finds nothing, so it
        // waits at most about five seconds of game time for a spawn.
        for (int i = 0; i < 50; i++, game.run(0.1f))
            for (Enemy e : gl.enemies) if (e.hitPoints > 0 && e.getEnemyState() != 1 && e.getEnemyState() != 5 && e.getEnemyState() != 11) return e;
        throw new AssertionError("no enemy");
    }

    /** Moves an enemy sideways at rest (its velocity follows from its last position). */
    private static void place(Enemy e, float x) {
        e.setPosition(x, e.getPosition().y);
        // The new position is copied into lastPosition, so the two match and the move is not
        // counted as motion.
        e.lastPosition = e.getPosition();
    }

    /**
     * A sound counts as requested once its name is a key in the audio engine's loadedSounds map.
     */
    private boolean soundRequested(String name) { return MyAudioEngine.getInstance().loadedSounds.containsKey(name); }

    @Test
    public void firstRunBuildsTheBattlefieldOfWaveOne() throws Exception {
        seed();
        // A null save makes this a first run. Wave 1 and game scene 1 are then expected without
        // going through the hub.
        game.launch(null);
        GameState gs = GameState.getInstance();
        GameLayer gl = gs.getMainGameLayer();
        assertNotNull(gl);
        assertSame(gl, game.find(GameLayer.class).get(0));
        assertEquals(1, gs.getWave());
        assertEquals(1, gs.getCurrentGameScene());
        assertEquals(1, gl.players.size());
        assertFalse(game.find(Enemy.class).isEmpty());
        // onEnter shows the introduction (tutorial 16) first, then the ranged-combat one (10).
        assertNotNull(game.label("INTRODUCTION"));
        game.tap(game.label("PLAY"));
        game.run(0.5f);
        assertNotNull(game.label("Ranged Combat"));
        // Both bits are masked and must both be set, so each of the two tutorials is recorded as
        // shown by the time the second one appears.
        assertEquals(0x1000 | 0x40, gs.getTutorialsShown() & (0x1000 | 0x40));
        game.tap(game.label("OK"));
        assertNull(game.label("Ranged Combat"));
        // The count is taken after the dialog closes, so the check below proves spawning goes on
        // during play.
        int spawned = gl.spawnedCount;
        // Enemies rise behind the ground's top edge, above the wall line, and none dies unshot.
        for (int i = 0; i < 30; i++, game.run(0.1f)) {
            for (Enemy e : gl.enemies) {
                assertTrue(e.getEnemyState() != 11);
                if (e.getEnemyState() == 1) assertTrue(e.getPosition().y > gl.getPlayerEnemyWall());
            }
        }
        assertTrue(gl.spawnedCount > spawned);
        assertEquals(0, gl.player1.getShotsFired());
        assertEquals(1, game.find(Player.class).size());
    }

    @Test
    public void heldTapFiresTheCrossbowAgainAfterEachCooldownAndKills() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), false);
        Player p = gl.player1;
        // At 90% of the width and height the aim point sits in the top right, away from the
        // enemies.
        CGPoint sky = CGPoint.ccp(CCDirector.sharedDirector().winSize().width * 0.9f, CCDirector.sharedDirector().winSize().height * 0.9f);
        for (Enemy far : gl.enemies) place(far, -200); // clear the line of fire
        down(sky);
        game.run(0.2f);
        assertEquals(0, p.getShotsFired()); // a tap restarts the 0.25 s cooldown
        while (p.getShotsFired() == 0) game.run(0.01f);
        assertTrue(soundRequested("SoundFX/CrossbowShootNormalBolt.wav"));
        // The newest projectile is the bolt. Because find returns it first, the bolt was also
        // added to the scene.
        Projectile bolt = gl.projectiles.get(gl.projectiles.size() - 1);
        assertSame(bolt, game.find(Projectile.class).get(0));
        float y = bolt.getPosition().y;
        game.run(0.02f);
        assertTrue(bolt.getPosition().y > y); // it flies
        // 0.6 s spans more than two 0.25 s cooldowns, so at least one more shot is due while the
        // finger stays down.
        game.run(0.6f);
        assertTrue(p.getShotsFired() >= 2); // and the held trigger fires again after the cooldown
        up(sky);
        // Half a second is allowed after release before counting, so the following second must add
        // no shots at all.
        game.run(0.5f);
        int shots = p.getShotsFired();
        game.run(1);
        assertEquals(shots, p.getShotsFired()); // released: no more shots
        // A finger kept on a walking enemy shoots it down.
        Enemy target = living(gl);
        int kills = p.getKills();
        down(target.getPosition());
        // The finger follows the enemy with ACTION_MOVE for up to 40 steps of 0.1 s and stops
        // early once the target reaches state 11.
        for (int i = 0; i < 40 && target.getEnemyState() != 11; i++) {
            game.touch(MotionEvent.ACTION_MOVE, target.getPosition());
            game.run(0.1f);
        }
        up(target.getPosition());
        assertTrue(p.getShotsHit() > 0);
        assertTrue(p.getKills() > kills);
        assertTrue(GameState.getInstance().getHeroStat(0).roundxp > 0);
    }

    @Test
    public void bowDrawsThenFiresOneArrowPerTap() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroArcheress.ordinal(), false);
        Player p = gl.player1;
        assertEquals(GameLayer.WeaponTypes.kTagWeaponBow.ordinal(), p.gun.type);
        // tapAt only starts the draw: the trigger is held and no arrow has left yet.
        game.tapAt(CGPoint.ccp(300, 200));
        assertTrue(p.gun.triggerHeld); // drawing
        assertEquals(0, p.getShotsFired());
        // The draw ends within 0.4 s with exactly one arrow. Another second adds none, because the
        // bow fires once per tap, unlike the held crossbow.
        game.run(0.4f);
        assertEquals(1, p.getShotsFired());
        assertTrue(soundRequested("SoundFX/BowShoot4.wav"));
        game.run(1);
        assertEquals(1, p.getShotsFired());
    }

    @Test
    public void swipesAndKeysStartMeleeAndBlock() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), false);
        Player p = gl.player1;
        // X slashes left and hits an enemy standing at the hero.
        Enemy e = living(gl);
        int hp = e.hitPoints;
        // The enemy is set 10 units left of the hero and at the hero's height, with lastPosition
        // matched so that it stands there still.
        place(e, p.getPosition().x - 10);
        e.setPosition(e.getPosition().x, p.getPosition().y); // come down to the hero
        e.lastPosition = e.getPosition();
        game.key(KeyEvent.KEYCODE_BUTTON_X);
        // X gives melee direction 3. The next 0.6 s lets the slash land, and the hit points must
        // then drop.
        assertEquals(3, p.getMeleeDirection());
        game.run(0.6f);
        assertTrue(e.hitPoints < hp);
        game.run(1);
        // A fast short swipe to the right slashes right.
        CGPoint from = CGPoint.ccp(200, 200);
        // Only 0.05 s passes between down and up, over 60 units to the right, so the touch counts
        // as a fast short swipe. It yields player state 1 and direction 1, and a second later the
        // state is back to 0.
        down(from);
        game.run(0.05f);
        up(CGPoint.ccp(260, 200));
        game.run(0.05f);
        assertEquals(1, p.getPlayerState());
        assertEquals(1, p.getMeleeDirection());
        game.run(1);
        assertEquals(0, p.getPlayerState());
        // A slow touch is a shot, not a slash.
        down(from);
        game.run(0.3f);
        up(CGPoint.ccp(260, 200));
        game.run(0.05f);
        assertTrue(p.getPlayerState() != 1);
        game.run(1);
        // Y slashes up; with every enemy far away it misses.
        for (Enemy far : gl.enemies) place(far, p.getPosition().x + 300);
        game.key(KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(0, p.getMeleeDirection());
        game.run(0.6f);
        assertNotNull(game.label("MISSED"));
        game.run(1);
        // R1 blocks: a hit then takes a tenth of its damage.
        game.key(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(3, p.getPlayerState());
        // Health is set to 1000 so the damage can be read off exactly. While blocking, a roll of
        // 100 costs 100 / 10 = 10, leaving 990.
        p.health = 1000;
        hit(gl, p, 100);
        assertEquals(990, p.health);
        // A second later the block has ended, so the same roll costs the full 100: 1000 - 100 =
        // 900.
        game.run(1);
        p.health = 1000;
        hit(gl, p, 100);
        assertEquals(900, p.health);
        game.run(1);
        // B gives direction 1, the same right slash as the swipe.
        game.key(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(1, p.getMeleeDirection());
    }

    @Test
    public void aBurningArrowOverTwoEnemiesHitsOnceAndSetsOneFire() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroArcheress.ordinal(), false);
        Enemy first = living(gl), second = null;
        // The second enemy is found by the same polling as living, but it excludes only states 1
        // and 11.
        for (int i = 0; i < 50 && second == null; i++, game.run(0.1f))
            for (Enemy e : gl.enemies) if (e != first && e.hitPoints > 0 && e.getEnemyState() != 1 && e.getEnemyState() != 11) second = e;
        assertNotNull(second);
        // The second enemy is stacked on the first, with lastPosition matched, so one arrow
        // overlaps both.
        second.setPosition(first.getPosition());
        second.lastPosition = first.getPosition();
        game.run(0.02f);
        int burning = GameLayer.ProjectileTypes.kTagProjectileTypeBurningArrow.ordinal();
        // The arrow is built by hand: it is created, given its sprite, added to the projectiles
        // list and to the layer. resolveCollisions then sees it without anyone firing.
        Projectile arrow = Projectile.create(burning);
        arrow.sprite = CCSprite.sprite("Projectiles/" + GameState.projectileImageName(burning) + ".png");
        arrow.addChild(arrow.sprite);
        arrow.bounces = 10;
        arrow.flags = 3;
        // It starts at the first enemy's sprite, which now also covers the second enemy.
        arrow.setPosition(first.sprite.getPosition());
        gl.projectiles.add(arrow);
        gl.addChild(arrow, 2000, 4);
        // A single collision pass runs directly. A hitCount of 1 and exactly one Fire projectile
        // show that the arrow hit only one of the two stacked enemies.
        gl.resolveCollisions();
        assertEquals(1, arrow.hitCount);
        int fires = 0;
        for (Projectile p : gl.projectiles) if (p.typeOrdinal == GameLayer.ProjectileTypes.kTagProjectileTypeFire.ordinal()) fires++;
        assertEquals(1, fires);
    }

    @Test
    public void l1CyclesTheUnlockedAttacks() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroArcheress.ordinal(), false);
        Player p = gl.player1;
        // With one attack unlocked, L1 leaves the bow in place and only the button sound is
        // requested.
        game.key(KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(GameLayer.WeaponTypes.kTagWeaponBow.ordinal(), p.gun.type); // one attack: nothing to switch to
        assertTrue(soundRequested("SoundFX/ButtonPressed.wav"));
        // Level 10 unlocks three attacks (as levelUp does).
        GameState.getInstance().getHeroStat(0).unlockedAmmo = 3;
        // updateInventory runs after the change so the player picks up the new count of three
        // attacks.
        p.updateInventory();
        game.key(KeyEvent.KEYCODE_BUTTON_L1);
        // L1 and L2 both step forward through bow, burning and spread, and wrap back to the bow
        // after the third.
        assertEquals(GameLayer.WeaponTypes.kTagWeaponBowBurning.ordinal(), p.gun.type);
        game.key(KeyEvent.KEYCODE_BUTTON_L2);
        assertEquals(GameLayer.WeaponTypes.kTagWeaponBowSpread.ordinal(), p.gun.type);
        game.key(KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals(GameLayer.WeaponTypes.kTagWeaponBow.ordinal(), p.gun.type);
    }

    @Test
    public void downedCoopPartnerIsRevivedByATapOnTheirSideAfterTheCountdown() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), true);
        assertEquals(2, gl.players.size());
        float w = CCDirector.sharedDirector().winSize().width;
        // The two touch points are at 75% and 25% of the width, one on each player's half of the
        // screen.
        CGPoint right = CGPoint.ccp(w * 0.75f, 200), left = CGPoint.ccp(w * 0.25f, 200);
        // The right half of the screen aims player 2, the left half player 1.
        down(right);
        game.run(0.05f);
        assertTrue(gl.player2.isTouched());
        assertFalse(gl.player1.isTouched());
        up(right);
        game.run(0.5f);
        // A roll of 1000000 is far above the 100000 health set by play, and health ends at 0, not
        // below it.
        hit(gl, gl.player2, 1000000);
        assertEquals(0, gl.player2.health);
        // The countdown shows 12 when the player goes down. Running 13 seconds takes it past the
        // end, and Respawn appears.
        assertNotNull(game.label("12"));
        game.tapAt(right); // too early: the countdown still runs
        assertEquals(0, gl.player2.health);
        game.tapAt(left); // player 1 is alive and just aims
        assertEquals(0, gl.player2.health);
        game.run(13);
        assertNotNull(game.label("Respawn"));
        int partner = gl.player1.health;
        game.tapAt(right);
        // The revived player gets (int)(max health * 0.3); for example a max of 10 gives 3.
        assertEquals((int) (gl.player2.getMaxHealth() * 0.3f), gl.player2.health);
        assertEquals(0, gl.player2.getPlayerState());
        // The partner pays at least half of its health for the revive: from 100000 it ends at
        // 50000 or less.
        assertTrue(gl.player1.health <= partner / 2);
        assertFalse(gl.gameOver);
    }

    @Test
    public void startPausesOnceSharedAndResumeGoesOn() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), false);
        Stats stats = GameState.getInstance().getStats();
        // START opens the pause dialog. The first pause also starts a chooser activity whose
        // shared text names the wave.
        game.key(KeyEvent.KEYCODE_BUTTON_START);
        assertNotNull(game.label("Game Paused"));
        assertNotNull(game.label("Exit"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("wave 1"));
        // timeMapPlayed is read before three paused seconds; it must not change until Resume is
        // tapped.
        double played = stats.timeMapPlayed;
        game.run(3);
        assertEquals(played, stats.timeMapPlayed, 0); // the game stands still
        game.tap(game.label("Resume"));
        assertNull(game.label("Game Paused"));
        game.run(3);
        assertTrue(stats.timeMapPlayed > played);
        // The second pause opens the dialog but shares nothing.
        game.key(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertNotNull(game.label("Game Paused"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(gl, GameState.getInstance().getMainGameLayer());
    }

    @Test
    public void exitReturnsToTheLoadoutWithTheRoundStatsSaved() throws Exception {
        GameLayer gl = play(GameState.HeroTypes.kTagHeroCrossbowman.ordinal(), false);
        // A finger held for a second on the first enemy's position makes sure some shots are fired
        // before exiting.
        CGPoint target = gl.enemies.get(0).getPosition();
        down(target);
        game.run(1);
        up(target);
        game.run(1);
        int shots = gl.player1.getShotsFired();
        assertTrue(shots > 0);
        game.key(KeyEvent.KEYCODE_BUTTON_START);
        game.tap(game.label("Exit"));
        // Half a second is allowed for the move back to the loadout, after which no GameLayer is
        // left in the scene.
        game.run(0.5f);
        GameState gs = GameState.getInstance();
        assertNull(gs.getMainGameLayer());
        assertNotNull(gs.mainLoadoutLayer);
        assertTrue(game.find(GameLayer.class).isEmpty());
        assertFalse(game.find(LoadoutLayer.class).isEmpty());
        assertEquals(shots, gs.getStats().totalShotsFired, 0);
        String saved = game.read("GameState.json");
        // totalShotsFired is a double, so the saved JSON holds it with a decimal part; 4 shots
        // appear as 4.0, which is why shots is cast to double.
        assertTrue(saved, saved.contains("\"totalShotsFired\":" + (double) shots));
    }
}
