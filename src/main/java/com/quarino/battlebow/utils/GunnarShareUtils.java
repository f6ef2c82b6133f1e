/*
 * Sends text through the system share chooser, built on the director's current activity. The game
 * prompts put the current wave into a message and route it through GameState.share instead of
 * calling share directly.
 */
package com.quarino.battlebow.utils;

import android.app.Activity;
import android.content.Intent;

import com.quarino.battlebow.GameState;
import com.quarino.battlebow.extensions.NSString;

import org.cocos2d.nodes.CCDirector;

/**
 * Sharing through Android's share sheet (ACTION_SEND in a chooser), and the share prompts the game
 * makes on its first pause, at game over and after a wave's XP is counted. GameLayer calls each
 * prompt at most once per game.
 */
public class GunnarShareUtils {

	/**
	 * Nothing to prepare: share looks up the running activity each time.
	 */
	public static void initialize() {
	}

	public static void share(String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Activity activity = CCDirector.sharedDirector().getActivity();
		// The chooser reuses the subject as its title, and the user picks an app each time instead
		// of a default being used.
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static void promptShare() {
		GameState.getInstance().share(NSString.formatString("I reached wave %d %s", GameState.getInstance().getWave(), GameState.shareMessage));
	}

	public static void onGamePaused() {
		// Pausing shares the same wave message as promptShare.
		promptShare();
	}

	public static void onGameOver() {
		GameState.getInstance().share(NSString.formatString("I fell in battle on wave %d %s", GameState.getInstance().getWave(), GameState.shareMessage));
	}
}
