/*
 * Hosts the game in an Android activity built around the cocos2d GL surface view. onCreate builds
 * the view and routes touch, key and controller events. onStart shows a splash dialog and runs
 * StartOperation: its worker thread attaches the director to the view, configures it, finishes
 * loading GameState and runs the start scene, and then the UI thread dismisses the splash and
 * inserts the GL view into the layout. onPause pauses audio and the director and saves state;
 * onStop releases sounds, ends the director, resets GameState and exits the process.
 */
package com.quarino.battlebow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.quarino.battlebow.iap.InAppPurchaseManager;

import org.cocos2d.config.ccMacros;
import org.cocos2d.events.CCControllerDispatcher;
import org.cocos2d.events.CCKeyDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.GLSurfaceView;
import org.cocos2d.types.CGSize;
import org.cocos2d.utils.CCFormatter;

public class MainActivity extends Activity implements DialogInterface.OnClickListener,
		View.OnKeyListener, View.OnTouchListener {
	// Main view
	protected CCGLSurfaceView glSurfaceView;
	static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set by onRestart; while true, attachGLView does not add the GL view to the layout.
	 */
	private boolean restarted = false;
	public boolean resumed;
	/**
	 * Non-null only while the splash is showing. dismissSplash clears it, so both the timer and
	 * the start task can call dismissSplash.
	 */
	protected Dialog splashDialog = null;
	/**
	 * Lets attachGLView run its body only once per activity instance.
	 */
	private boolean glViewAttached = false;

	/**
	 * Startup off the UI thread: initializeGame runs on a worker thread, and onStartFinished runs
	 * on the UI thread after it returns.
	 */
	class StartOperation extends AsyncTask<String, Void, String> {
		final MainActivity mainActivity;

		StartOperation(final MainActivity activity) {
			mainActivity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			return initializeGame(params);
		}

		@Override
		protected void onPostExecute(final String result) {
			onStartFinished(result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}

		/**
		 * Exceptions are printed and swallowed and the result is always "Executed", so the splash
		 * is dismissed and the view attached even when startup fails. The director is attached to
		 * the view before it is configured and before the start scene runs.
		 */
		protected String initializeGame(String... params) {
			try {
				CCDirector.sharedDirector().attachInView(
						mainActivity.glSurfaceView);

				CCDirector.sharedDirector().setDeviceOrientation(1);
				CCDirector.sharedDirector().setDisplayFPS(false);
				// About 1/60 s per frame, i.e. 60 frames per second.
				CCDirector.sharedDirector().setAnimationInterval(
						0.01666666753590107);

				GameState.getInstance().setTargetPlatform(
						mainActivity.getTargetPlatform());

				GameState.getInstance().onLoadFinished();
				CCDirector.sharedDirector().runWithScene(GameState.getInstance().getStartScene());
				InAppPurchaseManager.getInstance().registerAmazonObserver();

				CGSize sz = CCDirector.sharedDirector().winSize();
				// Logs the window size and aspect, e.g. 800x480 gives a ratio of about 1.666667.
				ccMacros.CCLOGWARNING(TAG, CCFormatter.format("%fx%f, Ratio: %f", sz.width, sz.height, sz.width / sz.height));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Executed";
		}

		/**
		 * The GL view is attached through the activity the director holds rather than through
		 * mainActivity.
		 */
		protected void onStartFinished(String result) {
			mainActivity.dismissSplash();
			((MainActivity)CCDirector.sharedDirector().getActivity()).attachGLView();
		}

		protected void updateProgress(Void... values) {
		}
	}

	@SuppressLint("NewApi")
	private void attachGLView() {
		if (!glViewAttached) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);

			// opengl view
			GLSurfaceView glView = CCDirector.sharedDirector().getOpenGLView();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			if (!restarted) {
				mainLayout.addView(glView, params);
			}

			if (Build.VERSION.SDK_INT >= 14) {
				mainLayout.setSystemUiVisibility(1);
			}

			glViewAttached = true;
		}
	}

	protected void dismissSplash() {
		if (this.splashDialog != null) {
			this.splashDialog.dismiss();
			this.splashDialog = null;
		}
	}

	/**
	 * Shows a splash that cannot be cancelled and posts a dismissal 10000 ms (10 s) later on the
	 * calling thread's looper. The splash therefore closes after that time even if startup is
	 * still running.
	 */
	protected void showSplash() {
		this.splashDialog = new Dialog(this, R.style.SplashScreen);
		this.splashDialog.setContentView(R.layout.loadlayout);
		this.splashDialog.setCancelable(false);
		this.splashDialog.show();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dismissSplash();
			}
		}, 10000);
	}

	/**
	 * Runs pending finalizers, then ends the whole process with status 0.
	 */
	public void exitApp() {
		Runtime.getRuntime().runFinalization();
		System.exit(0);
	}

	public int getTargetPlatform() {
		return 1;
	}

	@Override
	public void onBackPressed() {
		ccMacros.CCLOG(TAG, "Back pressed - Finishing");

		// Jumps to Home
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ccMacros.CCLOGWARNING(TAG, "onGenericMotion: " + which);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			glSurfaceView = new CCGLSurfaceView(this);
		} catch (Exception e) {
			ccMacros.CCLOGERROR("_glSurfaceView", "_glSurfaceView"
					+ e.getMessage());
		}

		// Main layout without GameView
		setContentView(R.layout.activity_main);

		glSurfaceView.setOnTouchListener(this);
		// setOnGenericMotionListener exists from API level 12. Controller motion is queued for
		// CCControllerDispatcher and returning false leaves it unconsumed.
		if (Build.VERSION.SDK_INT >= 12) {
			glSurfaceView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					CCControllerDispatcher.sharedDispatcher()
							.queueMotionEvent(event);
					return false;
				}
			});
		}
		glSurfaceView.setOnKeyListener(this);
	}

	protected void onDestroy() {
		ccMacros.CCLOG(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every key event is first queued for CCKeyDispatcher. Volume, mute, back, home and power
		// fall through to the power case and return false, so the system still acts on them; all
		// other keys are consumed.
		boolean consumeEvent = true;

		CCKeyDispatcher.sharedDispatcher().queueMotionEvent(event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:

		case KeyEvent.KEYCODE_POWER:
			consumeEvent = false;
			break;
		}

		return consumeEvent;
	}

	/**
	 * Game state is saved on each pause, after audio and the director are paused.
	 */
	public void onPause() {
		ccMacros.CCLOGWARNING(TAG, "onPause");
		super.onPause();
		MyAudioEngine.getInstance().pauseSound();
		CCDirector.sharedDirector().pause();
		GameState.getInstance().storeGameState();
		GameState.getInstance().clearPlayerDeviceIds();
	}

	@Override
	protected void onRestart() {
		ccMacros.CCLOGWARNING(TAG, "onRestart");
		super.onRestart();
		restarted = true;
	}

	@Override
	public void onResume() {
		ccMacros.CCLOGWARNING(TAG, "onResume");
		super.onResume();
		MyAudioEngine.getInstance().resumeSound();
		CCDirector.sharedDirector().resume();
		this.resumed = false;
	}

	@Override
	public void onStart() {
		// The splash is shown before the start task runs so that the task's completion can dismiss
		// it. A new task starts on every onStart.
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);

		showSplash();
		new StartOperation(this).execute("");
	}

	@Override
	public void onStop() {
		// Tears down in order: the analytics sessions, the sounds, the director, the GameState
		// singleton, and last the process itself through exitApp.
		ccMacros.CCLOGWARNING(TAG, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);

		MyAudioEngine.getInstance().releaseAllSounds();
		CCDirector.sharedDirector().end();
		GameState.resetInstance();
		exitApp();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
