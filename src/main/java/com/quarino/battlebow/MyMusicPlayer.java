/*
 * Keeps one shared player that starts a looping sound through the audio engine only when the
 * requested id changes or nothing is playing, and reapplies volume settings on every call.
 */
package com.quarino.battlebow;

import android.app.Activity;

import org.cocos2d.nodes.CCDirector;

public class MyMusicPlayer {
	static MyMusicPlayer instance = null;
	int lastSoundId;
	
	public static MyMusicPlayer getInstance() {
        synchronized (MyAudioEngine.class) {
            if (instance == null) {
                instance = new MyMusicPlayer();
            }
        }
        return instance;
    }
	
	public void playMusic(int soundId){
		if(soundId == 0)
			return;
		Activity activity = CCDirector.sharedDirector().getActivity();
		// Skipping the call while the same id is still playing keeps a repeated request from
		// restarting the track.
		if(lastSoundId != soundId || !MyAudioEngine.getInstance().isMusicPlaying()){
			MyAudioEngine.getInstance().playSound(activity, soundId, true);
		}
		lastSoundId = soundId;
		MyAudioEngine.getInstance().applyVolumeSettings();
	}
}
