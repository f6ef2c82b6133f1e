/*
 * Checks the services under the screens. items.sqlite must be copied from assets into the app's
 * database folder on every load, and ItemData must list the items by falling rank. The level music
 * and button sounds must go through MediaPlayer and the audio engine. Robolectric shadows report
 * which players were created and what state they are in.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;

import com.quarino.battlebow.items.EquippableItem;
import com.quarino.battlebow.items.ItemData;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 52-53: the item database from assets/items.sqlite, music and sound effects. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void itemDatabaseIsCopiedFromAssetsOnEveryLoad() throws Exception {
        // A stale copy with every item deleted is replaced by the asset.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("items.sqlite");
        // The stale copy is made by copying the asset to the database path, counting its rows and
        // then deleting every one of them.
        db.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("items.sqlite")) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase stale = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        long rows = stale.compileStatement("SELECT COUNT(*) FROM items").simpleQueryForLong();
        stale.delete("items", null, null);
        stale.close();

        // Reusing the emptied file would give 0 items, so an item count equal to the original row
        // count shows the asset was copied again.
        game.launchHub(0x1000);
        ItemData data = GameState.getInstance().getItemData();

        assertEquals(rows, data.items.size());
        List<Integer> ranks = new ArrayList<Integer>();
        for (Object item : data.items) ranks.add(((EquippableItem) item).rank);
        // Each rank is at least the next, so the list runs from the highest rank down.
        for (int i = 1; i < ranks.size(); i++) assertTrue("highest rank first", ranks.get(i - 1) >= ranks.get(i));
    }

    @Test
    public void levelTrackLoopsAndButtonClickIsLoadedThenPlayed() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        final List<MediaPlayer> tracks = new ArrayList<MediaPlayer>();
        // Collects every player created from here on, so the test can check that exactly one track
        // starts at launch.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            players.add(shadow);
            tracks.add(mp);
        });
        MyAudioEngine.getInstance().releaseAllSounds(); // tracks of earlier tests in this JVM
        game.launch(null);

        // A single player, for the war drums track, is started and set to loop.
        assertEquals(1, players.size());
        assertEquals(R.raw.wardrumsarmageddon, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(tracks.get(0).isLooping());

        // The first click only loads the effect; the next one plays it.
        MyAudioEngine audio = MyAudioEngine.getInstance();
        // After the PLAY tap loadedSounds holds the click but streamIds does not; after the OK tap
        // it is in streamIds, meaning it played.
        game.tap(game.label("PLAY"));
        game.run(1);
        assertTrue(audio.loadedSounds.containsKey("SoundFX/ButtonPressed.wav"));
        assertFalse(audio.streamIds.containsKey("SoundFX/ButtonPressed.wav"));
        game.tap(game.label("OK"));
        assertTrue(audio.streamIds.containsKey("SoundFX/ButtonPressed.wav"));
    }
}
