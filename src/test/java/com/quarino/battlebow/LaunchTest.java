/*
 * Launches the activity through GameHarness with no save, an edited copy of the game's own save,
 * or a broken one. The tests check which scene opens and what GameState holds. Saves are read back
 * from GameState.json and GameLayer.json as JSON maps after onPause or storeGameState. GameState
 * is a singleton, so each test reads it after its own launch, and the harness is closed between
 * the two launches inside one test as well as after every test.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.loadout.LoadoutLayer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 1-5: launch, load and save progress, restore an interrupted game, pause/resume/leave. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final GameHarness game = new GameHarness();
    /**
     * Turns an edited save map back into the JSON text that launch takes.
     */
    private final ObjectMapper json = new ObjectMapper();

    @After
    public void tearDown() {
        game.close();
    }

    private GameState state() {
        return GameState.getInstance();
    }

    /** The game's own save after a first run, as a map to edit. */
    private Map<String, Object> ownSave() throws Exception {
        // Starts from a real save written by the current code, so each test edits only the fields
        // it checks and everything else stays valid.
        game.launch(null);
        state().storeGameState();
        game.close();
        return game.json("GameState.json");
    }

    @Test
    public void firstLaunchClosesSplashAndStartsWaveOne() throws Exception {
        game.launch(null);

        // On a first run the splash dialog is gone, the GL view sits in the main layout, and wave
        // 1 shows its introduction.
        assertNull(game.activity.splashDialog);
        assertEquals(R.id.layout_main, ((View) game.activity.glSurfaceView.getParent()).getId());
        assertEquals(1, game.find(GameLayer.class).size());
        assertEquals(1, state().getWave());
        assertNotNull(game.label("INTRODUCTION"));
    }

    @Test
    public void savedProgressOpensTheHub() throws Exception {
        Map<String, Object> save = ownSave();
        // With these fields set in the save, the launch opens the hub instead of a new wave.
        save.put("tutorialsShown", 0x1000);
        save.put("currentGameScene", 0);
        save.put("coins", 1234.0);
        save.put("jewels", 7.0);
        save.put("world", 2);
        save.put("unlockedHeroes", 1);
        game.launch(json.writeValueAsString(save));

        assertEquals(1, game.find(LoadoutLayer.class).size());
        assertEquals(1234.0, state().getCoins(), 0);
        assertEquals(7.0, state().getJewels(), 0);
        assertEquals(2, state().getWorld());
        // The saved 1 comes back as 5, which is 1 | 4, the bit the message names.
        assertEquals("hero bit 4 is forced on", 5, state().getUnlockedHeroes());
    }

    @Test
    public void versionOneSaveGetsLegacyValuesAndNoWorld() throws Exception {
        Map<String, Object> save = ownSave();
        // A save marked version 1 is read with legacy rules: 12 jewels give 11 jewelsTransactions,
        // a rating of 9 is read as 3, and world stays 0 despite the saved 2.
        save.put("gameStateFileVersion", 1.0);
        save.put("tutorialsShown", 0x1000);
        save.put("currentGameScene", 0);
        save.put("jewels", 12.0);
        save.put("tapjoyPopupUserRating", 9);
        save.put("world", 2);
        game.launch(json.writeValueAsString(save));

        assertEquals(11.0, state().getJewelsTransactions(), 0);
        assertEquals(3, state().getTapjoyPopupUserRating());
        assertEquals(0, state().getWorld());
    }

    @Test
    public void damagedSaveKeepsWhatWasReadAndFallsBack() throws Exception {
        Map<String, Object> save = ownSave();
        save.put("tutorialsShown", 0x1000);
        save.put("currentGameScene", 0);
        save.put("coins", 1234.0);
        // The string where jewels needs a number is the bad field.
        save.put("jewels", "many");
        game.launch(json.writeValueAsString(save));

        // Fields before the bad one are kept, the rest stay at their defaults (a first run).
        assertEquals(1234.0, state().getCoins(), 0);
        // 12 is the first-run jewel count, and a GameLayer instead of the hub shows that the
        // launch fell back to a new game.
        assertEquals(12.0, state().getJewels(), 0);
        assertEquals(1, game.find(GameLayer.class).size());

        game.close();
        // A save cut off mid-value: coins keep the first-run 300, settings still get defaults, and
        // the next save writes version 1.2.
        game.launch("{\"gameStateFileVersion\":1.2,\"coins\":");
        assertEquals(300.0, state().getCoins(), 0);
        assertFalse(state().getSettings().isEmpty());
        game.activity.onPause();
        assertEquals(1.2, (Double) game.json("GameState.json").get("gameStateFileVersion"), 1e-6);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pauseSavesStateAndGameLayer() throws Exception {
        // onPause writes both files: GameState.json with coins and currentGameScene 1 for a
        // running game, and GameLayer.json with player 1's state and a player2 key that is present
        // but null in this single-player run.
        game.launch(null);
        state().setCoins(77);
        game.player1().health = 4;
        game.activity.onPause();

        Map<String, Object> saved = game.json("GameState.json");
        assertEquals(77.0, (Double) saved.get("coins"), 0);
        assertEquals(1, saved.get("currentGameScene"));
        Map<String, Object> layer = game.json("GameLayer.json");
        assertEquals(4, ((Map<String, Object>) layer.get("player")).get("health"));
        assertTrue(layer.containsKey("player2") && layer.get("player2") == null);
    }

    /** A first run with its two tutorials closed, interrupted by onPause with player 1 at the given health. */
    private void interruptGame(int health) throws Exception {
        // Closing right after onPause leaves only the saved files for the next launch to restore
        // from.
        game.launchPastTutorials();
        game.player1().health = health;
        game.activity.onPause();
        game.close();
    }

    @Test
    public void interruptedGameIsRestoredAndContinues() throws Exception {
        // After relaunching, the resume dialog is up and player 1's health of 3 comes from
        // GameLayer.json; continuing keeps it.
        interruptGame(3);
        game.launch(null);
        game.run(1);
        assertNotNull(game.label("Game Resumed"));
        assertEquals(3, game.player1().getHealth());

        game.key(KeyEvent.KEYCODE_BUTTON_A); // Continue is preselected
        game.run(0.5f);
        assertNull(game.label("Game Resumed"));
        assertEquals(1, game.find(GameLayer.class).size());
        assertEquals(3, game.player1().getHealth());
    }

    @Test
    public void restoreWithoutLayerSaveKeepsAFreshPlayer() throws Exception {
        interruptGame(3);
        // Without the layer save the game is still resumed, but player 1 starts at full health.
        assertTrue(game.file("GameLayer.json").delete());

        game.launch(null);
        game.run(1);
        assertNotNull(game.label("Game Resumed"));
        assertEquals(game.player1().getMaxHealth(), game.player1().getHealth());
    }

    @Test
    public void pauseResumeAndBackButton() throws Exception {
        // An array cell lets the lambda hand back the shadow of the music player created during
        // the launch.
        final ShadowMediaPlayer[] music = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> music[0] = shadow);
        MyAudioEngine.getInstance().releaseAllSounds(); // tracks of earlier tests in this JVM
        game.launchPastTutorials();
        // Device id 7 is registered so the test can see onPause clear the list;
        // removePlayerDeviceId then returns false.
        state().addPlayerDeviceId(7);

        game.activity.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, music[0].getState());
        assertFalse("device ids are cleared", state().removePlayerDeviceId(7));
        // timeMapPlayed is the game clock: it must not move during 2 s of frames while paused, and
        // must grow after onResume.
        double played = state().getStats().timeMapPlayed;
        game.run(2);
        assertEquals("the game clock stands", played, state().getStats().timeMapPlayed, 0);

        game.activity.onResume();
        assertEquals(ShadowMediaPlayer.State.STARTED, music[0].getState());
        game.run(2);
        assertTrue(state().getStats().timeMapPlayed > played);

        // Back starts a HOME-category intent and finishes the activity.
        game.activity.onBackPressed();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(game.activity.isFinishing());
    }
}
