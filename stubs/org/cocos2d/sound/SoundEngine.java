// Stand-in for cocos2d-android's org.cocos2d.sound.SoundEngine on Android's SoundPool (effects from
// assets) and MediaPlayer (music by R.raw id, one track at a time).
package org.cocos2d.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import java.io.IOException;
import java.util.HashMap;
import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;

public class SoundEngine {
    private static SoundEngine shared;

    protected SoundPool sp;
    protected Float effectsVolume = 1f;
    /** Maximum simultaneous effect streams. */
    protected int streams = 5;

    private final HashMap<String, Integer> effectIds = new HashMap<String, Integer>();
    private final HashMap<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();
    private MediaPlayer current;
    private float soundVolume = 1f;

    /** The first engine made becomes the shared one. */
    protected SoundEngine() {
        sp = new SoundPool.Builder().setMaxStreams(streams).build();
        synchronized (SoundEngine.class) {
            if (shared == null) shared = this;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends SoundEngine> T sharedEngine() { return (T) shared; }

    public void playEffect(String path, int channel) { playEffectWithVolume(path, channel, 1f); }

    public void playEffectWithVolume(String path, int channel, float volume) {
        Integer id = effectIds.get(path);
        if (id == null) {
            try {
                AssetFileDescriptor afd = CCDirector.sharedDirector().getActivity().getAssets().openFd(path);
                effectIds.put(path, id = sp.load(afd, 1)); // left open, as MyAudioEngine does
            } catch (IOException e) {
                ccMacros.CCLOGERROR("SoundEngine", "Missing sound asset: " + path);
                return;
            }
        }
        sp.play(id, effectsVolume * volume, effectsVolume * volume, 1, 0, 1f);
    }

    public void playEffectAtVolume(String path, int channel, float volume) { playEffectWithVolume(path, channel, volume); }

    /** Stops the previous track; a track Android cannot create (null) is logged and skipped. */
    public void playSound(Context ctx, int resId, boolean loop) {
        MediaPlayer mp = players.get(resId);
        if (current != null && current != mp && current.isPlaying()) {
            current.pause();
            current.seekTo(0);
        }
        if (mp == null) {
            mp = MediaPlayer.create(ctx, resId);
            if (mp == null) {
                ccMacros.CCLOGERROR("SoundEngine", "Cannot play music resource 0x" + Integer.toHexString(resId));
                current = null;
                return;
            }
            players.put(resId, mp);
        }
        current = mp;
        mp.setLooping(loop);
        mp.setVolume(soundVolume, soundVolume);
        mp.start();
    }

    public void pauseSound() {
        if (current != null && current.isPlaying()) current.pause();
    }

    public void resumeSound() {
        if (current != null) current.start();
    }

    public void releaseAllSounds() {
        for (MediaPlayer mp : players.values()) {
            mp.stop();
            mp.release();
        }
        players.clear();
        current = null;
    }

    /** Releases the pool and makes a fresh one, which subclasses keep using. */
    public void releaseAllEffects() {
        sp.release();
        sp = new SoundPool.Builder().setMaxStreams(streams).build();
        effectIds.clear();
    }

    public void setEffectsVolume(Float v) { effectsVolume = Math.max(0f, Math.min(1f, v)); }

    public void setSoundVolume(Float v) {
        soundVolume = Math.max(0f, Math.min(1f, v));
        if (current != null) current.setVolume(soundVolume, soundVolume);
    }
}
