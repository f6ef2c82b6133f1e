/*
 * Extends cocos2d's SoundEngine as a lazily created singleton that plays sound effects through the
 * inherited SoundPool sp, with caching and throttling. loadedSounds maps asset names to sample
 * ids. playEffectWithVolume loads an unknown name first and plays it from a load-complete
 * listener. streamStartTimes keeps up to streams recent start times and is used to refuse new
 * effects while every slot started less than 0.8 s ago. On API level 10 and below, effects are
 * disabled and the stored effect volume is forced to zero.
 */
package com.quarino.battlebow;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.sound.SoundEngine;
import org.cocos2d.utils.collections.IntMap;
import org.cocos2d.utils.javolution.MathLib;

public class MyAudioEngine extends SoundEngine {
    static MyAudioEngine instance = null;

    HashMap loadedSounds = new HashMap();
    HashMap streamIds = new HashMap();
    ArrayList streamStartTimes = new ArrayList();

    /**
     * Music players keyed by music id; isMusicPlaying looks up currentMusicId here.
     */
    IntMap/*<MediaPlayer>*/ musicPlayers = new IntMap();

    int currentMusicId = -1;
    public boolean soundEnabled = true;

    /**
     * Creation happens under the class lock, so concurrent first calls still yield a single
     * instance.
     */
    static public MyAudioEngine getInstance() {
        synchronized(MyAudioEngine.class) {
            if (instance == null)
                instance = new MyAudioEngine();
        }
        return instance;
    }

    static public MyAudioEngine sharedEngine() {
        return getInstance();
    }

    protected MyAudioEngine() {

        // disable sound effects on API level 10 and below
        if (Build.VERSION.SDK_INT <= 10) {
            soundEnabled = false;
        }
    }

    /**
     * The listener plays whatever sample finishes loading, at effectsVolume × volume, and stays
     * installed until clearLoadListener removes it.
     */
    private void playOnLoad(final float volume) {
        // play when loaded
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                sp.play(sampleId, effectsVolume * volume, effectsVolume * volume, 1, 0, 1.0f);
            }
        });
    }

    /**
     * Returns 0 when effects are disabled and -1 when the name is already cached. Otherwise it
     * returns the new sample id, which is cached under the name. The lock on loadedSounds stops
     * two threads from loading the same name twice.
     */
    public int loadEffect(String soundName, int channel) {
        int soundId;
        if (!soundEnabled) {
            soundId = 0;
            return soundId;
        }

        synchronized (loadedSounds) {
            Integer cachedId = (Integer) loadedSounds.get(soundName);
            if (cachedId != null) {
                soundId = -1;
                return soundId;  // already loaded
            }

            Context cx = CCDirector.sharedDirector().getActivity();

            // loading from asset
            AssetFileDescriptor afd = null;

            try {
                afd = cx.getAssets().openFd(soundName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            soundId = sp.load(afd, 1);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            cachedId = new Integer(soundId);
            loadedSounds.put(soundName, cachedId);
        }

        return soundId;
    }

    public void playEffectWithVolume(String soundName, int channel, float volume) {

        if (!soundEnabled) return;

        Integer soundId = new Integer(-1);
        synchronized (loadedSounds) {
            soundId = (Integer) loadedSounds.get(soundName);

            // On first use of a name, the sound is loaded and the load listener plays it, instead
            // of playing now.
            if (soundId == null) {
                playOnLoad(volume);
                soundId = loadEffect(soundName, channel);
                return;
            }
        }
        // min ends up holding the age, in seconds, of the oldest recorded start, and the effect is
        // dropped if even that is under 0.8 s. For example, with streams at 4 and starts 0.1, 0.3,
        // 0.5 and 0.7 s ago, 0.7 < 0.8 and nothing plays.
        if (streamStartTimes.size() >= streams) {
            float min = 0;
            Iterator it = streamStartTimes.iterator();
            while (it.hasNext()) {
                long startTime = (Long) it.next();
                min = MathLib.max(min, (SystemClock.uptimeMillis() - startTime) * 0.001f);
            }
            if (min < 0.8f) {
                return;
            }
        }

        // clear the load listener before playing
        clearLoadListener();

        // SoundPool returns 0 when play fails, in which case nothing is recorded.
        int streamId = sp.play(soundId, volume, volume, 1, 0, 1f);

        if (streamId != 0) {
            if (this.effectsVolume != null)
                sp.setVolume(streamId, effectsVolume * volume, effectsVolume * volume);
            streamIds.put(soundName, streamId);
            // Drops the oldest start time so the list never holds more than streams entries.
            if (streamStartTimes.size() >= streams)
                streamStartTimes.remove(0);
            streamStartTimes.add(SystemClock.uptimeMillis());
        }
    }

    public void clearLoadListener() {
        sp.setOnLoadCompleteListener(null);
    }

    public void playEffect(String soundName, int channel) {
        playEffectWithVolume(soundName, channel, 1.0f);
    }

    /**
     * Reports only that a player is registered under currentMusicId; the player's playback state
     * is not queried.
     */
    public boolean isMusicPlaying() {
        if (currentMusicId == -1)
            return false;

        int musicId = currentMusicId;

        synchronized (musicPlayers) {
            MediaPlayer mp = (MediaPlayer) musicPlayers.get(musicId);
            if (mp == null)
                return false;

            return true;
        }
    }

    /**
     * Settings hold volumes as Double. In the disabled case 0.0 is written back into the settings
     * before it is applied.
     */
    public void applyVolumeSettings() {
        if (!soundEnabled) { // if sound disabled, set effect volume to zero
            GameState.getInstance().getSettings().put("kSettingSoundVolume", 0.0);
        }

        setEffectsVolume(((Double) GameState.getInstance().getSettings().get("kSettingSoundVolume")).floatValue());
        setSoundVolume(((Double) GameState.getInstance().getSettings().get("kSettingMusicVolume")).floatValue());
    }

    /**
     * Clearing the caches means later plays load and cache each effect again after the pool is
     * released.
     */
    public void releaseAllEffects() {

        loadedSounds.clear();
        streamIds.clear();
        streamStartTimes.clear();

        super.releaseAllEffects();
    }

}
