/*
 * Exercises the hub's quests, stats, social and options tabs through taps, D-pad keys and dialog
 * buttons. The tests check GameState, the intents the activity starts, the audio engine and the
 * JSON written on pause. Each test opens the hub with chosen tutorials still unseen, switches tabs
 * by index and acts as a player would. Sapphire counts follow from the starting 12, which a
 * cancelled reload confirms. tearDown turns sound back on in the shared audio singleton, because
 * one test switches it off.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.quarino.battlebow.hudelements.SegmentedSlider;
import com.quarino.battlebow.loadout.SocialSubView;
import com.quarino.battlebow.loadout.StatsSubView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.sound.SoundEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 28-31 and 37: quests, stats, options and the Social tab of the loadout hub. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final GameHarness game = new GameHarness();
    /**
     * Assigned in hub after each launch, so it always refers to the current game's state.
     */
    private GameState gs;

    @After
    public void tearDown() {
        // MyAudioEngine is a singleton that outlives the test; soundSliderWithoutSoundEffects
        // turns sound off, and later tests need it back on.
        MyAudioEngine.getInstance().soundEnabled = true;
        game.close();
    }

    /** The hub with every tutorial but the given bits shown. */
    private void hub(int tutorialsNotShown) throws Exception {
        // The mask sets the low 24 bits except those passed in, so hub(0x10) leaves only that
        // tutorial to show and hub(0) leaves none.
        game.launchHub(0xFFFFFF & ~tutorialsNotShown);
        gs = GameState.getInstance();
    }

    /** Moves the selection with the D-pad, as a gamepad player does, onto the item; then confirms. */
    private void choose(String text) {
        // A button's label sits on a menu item inside a CCMenu, so two parent steps reach the item
        // and then its menu.
        CCMenuItem item = (CCMenuItem) game.button(text).getParent();
        CCMenu menu = (CCMenu) item.getParent();
        // Up to 30 presses: right moves along a horizontal menu that already has a selection, down
        // is used otherwise to bring focus into the menu; the bound stops the loop if the item is
        // never reached.
        for (int i = 0; i < 30 && menu.getSelectedItem() != item; i++) {
            boolean inMenu = menu.getSelectedItem() != null && !menu.getVerticallyAligned();
            game.key(inMenu ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // ENTER activates the selected item, and 0.5 s lets what it opens finish appearing.
        game.key(KeyEvent.KEYCODE_ENTER);
        game.run(0.5f);
    }

    // Job 28: the quests tab lists the active quests; Reload swaps all four for 1 sapphire.
    @Test
    public void questsReloadForOneSapphire() throws Exception {
        hub(0);
        // Quest 1 is made to pay no gold, so its line shows the XP-only reward format asserted
        // below.
        Quest xpOnly = (Quest) gs.getActiveQuests().get(1);
        xpOnly.goldReward = 0;
        game.tab(5);
        List<Quest> before = new ArrayList<Quest>(gs.getActiveQuests());
        assertNotNull(game.label(before.get(0).questName));
        // A quest that pays only XP still shows its progress and reward.
        assertNotNull(game.label("Progress:" + xpOnly.count + "/" + xpOnly.totalCount + "    Reward: " + xpOnly.xpReward + " XP"));

        // YES pays one sapphire, 12 - 1 = 11, and each of the four quests becomes a new object.
        game.tap(game.button("Reload"));
        game.press("YES");

        assertEquals(11, gs.getJewels(), 0);
        for (int i = 0; i < 4; i++) assertNotSame(before.get(i), gs.getActiveQuests().get(i));
        Quest first = (Quest) gs.getActiveQuests().get(0);
        assertNotNull(game.label(first.questName));
        // The JSON written on pause must carry the new sapphire count and the new first quest.
        JsonNode save = game.savedOnPause();
        assertEquals(11, save.get("jewels").asInt());
        assertEquals(first.questName, save.get("activeQuests").get(0).get("questName").asText());
    }

    // Job 28: the first visit shows the quest tutorial once; a cancelled or unaffordable reload
    // keeps the quests and the sapphires.
    @Test
    public void questsReloadCancelledOrUnaffordable() throws Exception {
        // Only bit 0x10 is left unseen, so the quests tab shows its tutorial and sets that bit at
        // once.
        hub(0x10);
        game.tab(5);
        assertNotNull(game.label("Here you can find a list of active quests."));
        assertTrue((gs.getTutorialsShown() & 0x10) != 0);
        game.press("OK");
        List<Quest> before = new ArrayList<Quest>(gs.getActiveQuests());

        game.tap(game.button("Reload"));
        game.press("CANCEL");
        assertEquals(12, gs.getJewels(), 0);

        // With 0 sapphires Reload shows the shortage message without a YES button; nothing is
        // spent, and the quest list equals the one before.
        gs.setJewels(0);
        game.tap(game.button("Reload"));
        game.run(0.6f);
        assertNotNull(game.label("Not enough Sapphires."));
        assertNull(game.label("YES"));
        game.press("OK");
        game.run(0.5f);
        assertEquals(0, gs.getJewels(), 0);
        assertEquals(before, gs.getActiveQuests());
    }

    // Job 29: Social -> Stats shows the totals, rank and loot bonus, and shares them; Back returns to Social.
    @Test
    public void statsScreenAndBack() throws Exception {
        hub(0);
        // Worked values: 45 hits out of 60 shots give 75.00%, and 7384 s is 2 h 3 min 4 s, shown
        // as 2:03 h.
        gs.getStats().totalWaves = 7;
        gs.getStats().totalShotsFired = 60;
        gs.getStats().totalShotsHit = 45;
        gs.getStats().timePlayed = 7384;
        game.tab(6);
        // Stats is an item in the Social tab's menu, reached by D-pad moves.
        choose("Stats");
        assertEquals(1, game.find(StatsSubView.class).size());
        String stats = game.label("Waves survived").getString().toString();
        assertTrue(stats, stats.contains("Waves survived: 7\nAccuracy: 75.00%"));
        assertTrue(stats, stats.contains("Time played: 2:03 h"));
        assertTrue(stats, stats.contains("Rank: " + gs.getRankTitle() + " (" + gs.getRank() + ")"));

        // Tweet shares the stats through the chooser and shows "Sharing..."; OK resumes the hub.
        gs.getStats().totalKills = 30;
        gs.getStats().questsFinished = 2;
        gs.getStats().demonlordKills = 1;
        game.tap(game.button("Tweet"));
        Intent chooser = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the totals set just above: 7 waves, 30 kills, 2 quests and 1
        // demonlord kill.
        assertTrue(text, text.contains(" 7 waves, 30 demons, 2 quests, 1 demonlords, rank:" + gs.getRankTitle()));
        assertNotNull(game.label("Sharing..."));
        game.press("OK");
        assertNull(game.label("Sharing..."));

        // Back swaps the stats view for the social view, and opening tab 7 afterwards shows
        // sliders, so tab switching still works.
        game.tap(game.button("Back"));
        game.run(0.5f);
        assertEquals(1, game.find(SocialSubView.class).size());
        assertEquals(0, game.find(StatsSubView.class).size());
        game.tab(7);
        assertTrue(game.find(SegmentedSlider.class).size() > 0);
    }

    // Job 30: the sliders set the music and sound volumes, which the audio engine applies and
    // the save keeps; the sound slider plays a sample.
    @Test
    public void volumeSliders() throws Exception {
        hub(0);
        game.tab(7);
        List<SegmentedSlider> sliders = game.find(SegmentedSlider.class);
        // Taps at 20% of the music slider and 50% of the sound slider, 5 points above their base,
        // converted to world space for tapAt.
        game.tapAt(sliders.get(0).convertToWorldSpace(sliders.get(0).getContentSize().width * 0.2f, 5));
        game.tapAt(sliders.get(1).convertToWorldSpace(sliders.get(1).getContentSize().width * 0.5f, 5));

        Map settings = gs.getSettings();
        double music = (Double) settings.get("kSettingMusicVolume");
        double sound = (Double) settings.get("kSettingSoundVolume");
        // The bounds follow the tap positions: music below half, sound above music and below full.
        assertTrue("music " + music, music < 0.5);
        assertTrue("sound " + sound, sound > music && sound < 1);
        // effectsVolume shows the engine itself took the sound value, and the loaded RageEffect
        // sample shows the slider played a sound.
        assertEquals(sound, effectsVolume(), 1e-6);
        assertTrue(((Map) MyAudioEngine.getInstance().loadedSounds).containsKey("SoundFX/RageEffect.wav"));
        assertEquals(music, game.savedOnPause().get("settings").get("kSettingMusicVolume").asDouble(), 1e-6);
    }

    // Job 30: without sound effects on the device the sound slider stays at 0 and says so.
    @Test
    public void soundSliderWithoutSoundEffects() throws Exception {
        hub(0);
        game.tab(7);
        // A tap at 80% of the slider with sound off still leaves the setting at 0 and brings up
        // the Sorry! message.
        MyAudioEngine.getInstance().soundEnabled = false;
        SegmentedSlider sound = game.find(SegmentedSlider.class).get(1);
        game.tapAt(sound.convertToWorldSpace(sound.getContentSize().width * 0.8f, 5));
        assertEquals(0.0, (Double) gs.getSettings().get("kSettingSoundVolume"), 0);
        assertNotNull(game.label("Sorry!"));
    }

    // Job 31: the toggles flip the damage numbers and aiming settings; Enable resets the
    // tutorials; Credits opens the credits.
    @Test
    public void displayTogglesTutorialsAndCredits() throws Exception {
        hub(0);
        game.tab(7);
        // The starting values decide which label to tap, so the test works whatever the default
        // settings are.
        boolean damage = (Boolean) gs.getSettings().get("kSettingDisplayDamageNumbers");
        boolean inverse = (Boolean) gs.getSettings().get("kSettingInverseAiming");
        game.tap(game.button(damage ? "ON" : "OFF"));
        game.tap(game.button(inverse ? "Inverse" : "Standard"));
        assertEquals(!damage, gs.getSettings().get("kSettingDisplayDamageNumbers"));
        assertEquals(!inverse, gs.getSettings().get("kSettingInverseAiming"));
        // These lookups expect the toggles to show the opposite texts now.
        game.button(damage ? "OFF" : "ON");
        game.button(inverse ? "Standard" : "Inverse");

        // Enable clears tutorialsShown to 0, and the save written on pause keeps that.
        game.tap(game.button("Enable"));
        assertEquals(0, gs.getTutorialsShown());
        assertNotNull(game.label("Tutorials are now enabled."));
        game.press("OK");

        choose("Credits");
        assertNotNull(game.label("CREDITS"));
        JsonNode save = game.savedOnPause();
        assertEquals(0, save.get("tutorialsShown").asInt());
        assertEquals(!damage, save.get("settings").get("kSettingDisplayDamageNumbers").asBoolean());
    }

    // Job 37: Social shares through the chooser and pays one sapphire once per action; Rate
    // opens the store page; Contact opens a mail.
    @Test
    public void socialButtons() throws Exception {
        hub(0);
        game.tab(6);
        // The first share pays one sapphire, 12 + 1 = 13; a second tweet pays nothing.
        game.tap(game.button("Tweet"));
        Intent chooser = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(GameState.appLinkUrl));
        assertEquals(13, gs.getJewels(), 0);

        game.tap(game.button("Tweet"));
        assertEquals(13, gs.getJewels(), 0);

        // Rate opens the app link with ACTION_VIEW and pays its own sapphire, 13 + 1 = 14.
        game.tap(game.button("Rate"));
        Intent rate = shadowOf(game.activity).getNextStartedActivity();
        assertNotNull(rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(GameState.appLinkUrl, rate.getDataString());
        assertEquals(14, gs.getJewels(), 0);

        // Contact starts a SENDTO mail and pays nothing, so socialActionsTaken has two bits set,
        // 0b11, one for each paid action.
        game.tap(game.button("Contact"));
        Intent mail = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(14, gs.getJewels(), 0);
        assertEquals(0b11, game.savedOnPause().get("socialActionsTaken").asInt());
    }

    /**
     * Reads SoundEngine's private effectsVolume field by reflection from the MyAudioEngine
     * singleton, giving the value the engine actually holds.
     */
    private static float effectsVolume() throws Exception {
        java.lang.reflect.Field f = SoundEngine.class.getDeclaredField("effectsVolume");
        f.setAccessible(true);
        return (Float) f.get(MyAudioEngine.getInstance());
    }
}
