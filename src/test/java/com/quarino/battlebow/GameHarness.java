package com.quarino.battlebow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the game as a device would: MainActivity created, started and resumed, time on the main looper. */
public class GameHarness {
    public MainActivity activity;

    /** Launches MainActivity; a non-null save is written to files/GameState.json first. */
    public GameHarness launch(String saveJson) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        dir.mkdirs();
        if (saveJson != null) {
            Files.write(new File(dir, "GameState.json").toPath(), saveJson.getBytes(StandardCharsets.UTF_8));
        }
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The start task runs on a background thread; it ends when the GL view joins the layout.
        for (int i = 0; i < 500 && (CCDirector.sharedDirector().getRunningScene() == null
                || activity.glSurfaceView.getParent() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        run(0.5f);
        return this;
    }

    /**
     * Plays the first run into wave 1, then starts again from the game's own save with the given
     * tutorial bits shown and the loadout as the current scene: the loadout hub opens.
     */
    public GameHarness launchHub(int tutorialsShown) throws Exception {
        launch(null);
        GameState.getInstance().setTutorialsShown(tutorialsShown);
        GameState.getInstance().setCurrentGameScene(0);
        GameState.getInstance().storeGameState();
        close();
        return launch(null);
    }

    public File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** The first visible label whose text contains the given string, or null. */
    public CCBitmapFontAtlas label(String text) {
        for (CCBitmapFontAtlas l : find(CCBitmapFontAtlas.class)) {
            if (l.getString().contains(text)) return l;
        }
        return null;
    }

    /** Lets the main looper, and with it the engine's frame loop, run for the given game time. */
    public void run(float seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Ends the engine and the game's shared state, as onStop does short of exiting the process. */
    public void close() {
        MyAudioEngine.getInstance().releaseAllSounds();
        MyAudioEngine.getInstance().releaseAllEffects();
        CCDirector.sharedDirector().end();
        GameState.resetInstance();
        CCMenuManager.purgeSharedManager();
    }

    public CCNode scene() {
        return CCDirector.sharedDirector().getRunningScene();
    }

    /** Every running, visible node below the scene of the given class, in tree order. */
    public <T extends CCNode> List<T> find(Class<T> type) {
        List<T> out = new ArrayList<T>();
        collect(scene(), type, out);
        return out;
    }

    private static <T extends CCNode> void collect(CCNode node, Class<T> type, List<T> out) {
        if (node == null || !node.getVisible()) return;
        if (type.isInstance(node)) out.add(type.cast(node));
        for (CCNode c : new ArrayList<CCNode>(node.getChildren())) collect(c, type, out);
    }

    /** The strings of every visible label on screen. */
    public List<String> labels() {
        List<String> out = new ArrayList<String>();
        for (CCBitmapFontAtlas l : find(CCBitmapFontAtlas.class)) out.add(l.getString().toString());
        return out;
    }

    /** Taps the centre of a node, through the GL view as a finger would. */
    public void tap(CCNode node) {
        CGSize s = node.getContentSize();
        tapAt(node.convertToWorldSpace(s.width / 2, s.height / 2));
    }

    /** Taps a point given in the engine's (GL) coordinates. */
    public void tapAt(CGPoint p) {
        float y = CCDirector.sharedDirector().winSize().height - p.y;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0));
        run(0.1f);
        touch(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p.x, y, 0));
        run(0.1f);
    }

    public void touch(MotionEvent e) {
        activity.glSurfaceView.dispatchTouchEvent(e);
    }

    /** Presses and releases a key through the GL view's key listener. */
    public void key(int keyCode) {
        activity.onKey(activity.glSurfaceView, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        run(0.05f);
        activity.onKey(activity.glSurfaceView, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(0.05f);
    }

    /** One line a node: indentation by depth, class, tag, position, visibility and label text. */
    public static void dump(CCNode node, String indent, StringBuilder out) {
        CGPoint p = node.getPosition();
        out.append(indent).append(node.getClass().getSimpleName()).append(" tag=").append(node.getTag())
                .append(" pos=(").append(Math.round(p.x)).append(',').append(Math.round(p.y)).append(')');
        if (!node.getVisible()) out.append(" hidden");
        if (node instanceof CCBitmapFontAtlas) out.append(" \"").append(((CCBitmapFontAtlas) node).getString()).append('"');
        out.append('\n');
        for (CCNode c : new ArrayList<CCNode>(node.getChildren())) dump(c, indent + "  ", out);
    }
}
