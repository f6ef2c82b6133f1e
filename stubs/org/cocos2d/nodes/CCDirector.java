// Stand-in for cocos2d-android's org.cocos2d.nodes.CCDirector: holds the view and the scenes, and runs
// a frame loop on the Android main looper (scene changes, input queues, then timers and actions);
// nothing is rendered.
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.events.CCControllerDispatcher;
import org.cocos2d.events.CCKeyDispatcher;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.GLSurfaceView;
import org.cocos2d.types.*;

public class CCDirector {
    private static CCDirector shared;

    private View view;
    private float winWidth = 480, winHeight = 320;
    private int orientation;
    private double animationInterval = 1 / 60.0;
    private CCScene runningScene, nextScene;
    private boolean pushNext, paused, looping;
    private final ArrayList<CCScene> sceneStack = new ArrayList<CCScene>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastFrame;
    private final Runnable frame = new Runnable() {
        public void run() {
            if (!looping) return;
            long now = SystemClock.uptimeMillis();
            float dt = (now - lastFrame) / 1000f;
            lastFrame = now;
            drawScene(dt);
            if (looping) handler.postDelayed(this, Math.max(1, Math.round(animationInterval * 1000)));
        }
    };

    public static synchronized CCDirector sharedDirector() {
        if (shared == null) shared = new CCDirector();
        return shared;
    }

    /** May be called off the main thread; winSize becomes the display size. */
    public synchronized boolean attachInView(View view) {
        this.view = view;
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        winWidth = dm.widthPixels;
        winHeight = dm.heightPixels;
        setDeviceOrientation(orientation);
        return true;
    }

    public Activity getActivity() { return view == null ? null : (Activity) view.getContext(); }
    public GLSurfaceView getOpenGLView() { return (GLSurfaceView) view; }

    /** Engine-internal: opens an asset of the attached activity. */
    public InputStream openAsset(String path) throws IOException {
        Activity a = getActivity();
        if (a == null) throw new FileNotFoundException(path + " (no view attached)");
        return a.getAssets().open(path);
    }

    /** 1 = landscape: winSize is made wider than high. */
    public synchronized void setDeviceOrientation(int o) {
        orientation = o;
        if (o == 1 && winHeight > winWidth) {
            float w = winWidth;
            winWidth = winHeight;
            winHeight = w;
        }
    }

    /**
     * This stub ignores the flag and never shows a frame-rate counter, while cocos2d-android's
     * CCDirector draws one when it is set to true.
     */
    public void setDisplayFPS(boolean b) {}
    public void setAnimationInterval(double interval) { animationInterval = interval; }

    public void runWithScene(CCScene s) { replaceScene(s); }

    /** Applied at the next frame. */
    public synchronized void replaceScene(CCScene s) {
        nextScene = s;
        pushNext = false;
        startLoop();
    }

    public synchronized void pushScene(CCScene s) {
        nextScene = s;
        pushNext = true;
        startLoop();
    }

    private void startLoop() {
        if (looping) return;
        looping = true;
        lastFrame = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    private void drawScene(float dt) {
        CCScene next;
        boolean push;
        synchronized (this) {
            next = nextScene;
            push = pushNext;
            nextScene = null;
        }
        if (next != null) {
            if (runningScene != null) {
                runningScene.onExit();
                if (push) sceneStack.add(runningScene);
                else runningScene.cleanup();
            }
            runningScene = next;
            next.onEnter();
        }
        CCTouchDispatcher.sharedDispatcher().dispatchQueued();
        CCKeyDispatcher.sharedDispatcher().dispatchQueued();
        CCControllerDispatcher.sharedDispatcher().dispatchQueued();
        if (!paused) CCScheduler.sharedScheduler().tick(dt);
    }

    public CCScene getRunningScene() { return runningScene; }

    public void pause() { paused = true; }

    /** The time base restarts, so the next dt leaves out the pause. */
    public void resume() {
        paused = false;
        lastFrame = SystemClock.uptimeMillis();
    }

    /** Stops the loop, exits and cleans up the scenes, drops all input delegates and resets the singleton. */
    public void end() {
        synchronized (this) {
            looping = false;
            nextScene = null;
        }
        handler.removeCallbacks(frame);
        if (runningScene != null) {
            runningScene.onExit();
            runningScene.cleanup();
        }
        runningScene = null;
        sceneStack.clear();
        CCTouchDispatcher.sharedDispatcher().removeAllDelegates();
        CCKeyDispatcher.sharedDispatcher().removeAllDelegates();
        CCControllerDispatcher.sharedDispatcher().removeAllDelegates();
        synchronized (CCDirector.class) {
            if (shared == this) shared = null;
        }
    }

    public synchronized CGSize winSize() { return CGSize.make(winWidth, winHeight); }

    public CGPoint convertToGL(CGPoint p) { return CGPoint.ccp(p.x, winSize().height - p.y); }
}
