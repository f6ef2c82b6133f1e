/*
 * Runs MainActivity under Robolectric and drives it like a device. launch builds the activity and
 * waits for the engine's first scene, and run advances the main looper, and with it the frame
 * loop. The input helpers turn GL coordinates into Android touch and key events sent to the GL
 * view, while the queries walk the running scene's visible nodes. close must follow every launch:
 * it ends the director and resets GameState and the menu manager, so the next launch starts fresh,
 * and it fails the test if anything was logged at error level.
 */
package com.quarino.battlebow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.loadout.CCMenuAdvanced;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the game as a device would: MainActivity created, started and resumed, time on the main looper. */
public class GameHarness {
    /**
     * Set by launch; the input and pause helpers use it, so launch must come first.
     */
    public MainActivity activity;

    /** Launches MainActivity; a non-null save is written to files/GameState.json first. */
    public GameHarness launch(String saveJson) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The files directory may not exist yet on a fresh Robolectric application.
        dir.mkdirs();
        if (saveJson != null) {
            // The file is written before the activity starts, so the game finds it when loading
            // its save; null keeps whatever is already there.
            Files.write(new File(dir, "GameState.json").toPath(), saveJson.getBytes(StandardCharsets.UTF_8));
        }
        // The host plays the raw tracks as a device would.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // create, start and resume run the activity lifecycle as a device launch would.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // The start task runs on a background thread; it ends when the GL view joins the layout.
        for (int i = 0; i < 500 && (CCDirector.sharedDirector().getRunningScene() == null
                || activity.glSurfaceView.getParent() == null); i++) {
            // The real sleep gives the background start task time to work, and idleFor then runs
            // whatever it posted to the main looper.
            Thread.sleep(10);
            // The wait lasts at most 500 rounds of 10 ms real time and 20 ms looper time, and ends
            // sooner once both conditions hold.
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
        // Marks the tutorials as given, picks scene 0 and stores the save, so the relaunch reads
        // them back.
        GameState.getInstance().setTutorialsShown(tutorialsShown);
        GameState.getInstance().setCurrentGameScene(0);
        GameState.getInstance().storeGameState();
        // close resets GameState, so the second launch must load everything from the save file.
        close();
        return launch(null);
    }

    /** A first run into wave 1; A closes the introduction and the aiming tutorial. */
    public GameHarness launchPastTutorials() throws Exception {
        launch(null);
        key(KeyEvent.KEYCODE_BUTTON_A);
        run(1);
        // The second A closes the aiming tutorial; the second of game time after each press lets
        // the screen change.
        key(KeyEvent.KEYCODE_BUTTON_A);
        run(1);
        return this;
    }

    public File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** The text of a file in the files directory. */
    public String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** A JSON file of the files directory as a map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> json(String name) throws Exception {
        return new ObjectMapper().readValue(file(name), Map.class);
    }

    /** The save as the game writes it when the activity pauses. */
    public JsonNode savedOnPause() throws Exception {
        activity.onPause();
        return new ObjectMapper().readTree(file("GameState.json"));
    }

    /** Player 1 of the running game layer. */
    public Player player1() {
        return (Player) find(GameLayer.class).get(0).getPlayers().get(0);
    }

    /** The first visible label whose text contains the given string, or null. */
    public CCBitmapFontAtlas label(String text) {
        // The search runs in tree order over visible nodes, so the first matching label wins.
        for (CCBitmapFontAtlas l : find(CCBitmapFontAtlas.class)) {
            if (l.getString().contains(text)) return l;
        }
        return null;
    }

    /** The visible label reading exactly the text. */
    public CCBitmapFontAtlas button(String text) {
        for (CCBitmapFontAtlas l : find(CCBitmapFontAtlas.class)) {
            if (l.getString().toString().equals(text)) return l;
        }
        // The message lists every visible label, to show what was on screen instead.
        throw new AssertionError("no button " + text + " in " + labels());
    }

    /** Taps the button whose label reads exactly the text, once its dialog has enabled it (after 0.5 s). */
    public void press(String text) {
        // The extra 0.1 s beyond the enabling delay is a margin, and the 0.3 s afterwards lets the
        // tap take effect.
        run(0.6f);
        tap(button(text));
        run(0.3f);
    }

    /** The button of the hub's tab bar with the given tag. */
    public MenuItemWithLabel tabButton(int tag) {
        for (MenuItemWithLabel m : find(MenuItemWithLabel.class)) {
            // Requiring a CCMenuAdvanced parent singles out the tab bar from other
            // MenuItemWithLabel items that share a tag.
            if (m.getParent() instanceof CCMenuAdvanced && m.getTag() == tag) return m;
        }
        throw new AssertionError("no tab " + tag);
    }

    /** Taps a tab of the hub's tab bar, first dragging the bar until the tab is on screen. */
    public void tab(int tag) {
        MenuItemWithLabel item = tabButton(tag);
        float w = CCDirector.sharedDirector().winSize().width;
        // Up to four drags are made while the tab's centre lies within 30 points of either edge.
        for (int i = 0; i < 4 && (centre(item).x > w - 30 || centre(item).x < 30); i++) {
            // The drag starts 20 points inside the edge the tab is near and ends at the mirrored
            // point. On a 480-point screen with the tab at x 470, it goes from 460 to 20, pulling
            // the bar 440 points left.
            float from = centre(item).x > w - 30 ? w - 20 : 20;
            drag(from, centre(item).y, w - from, centre(item).y);
        }
        tap(item);
        run(0.6f);
    }

    /** Lets the main looper, and with it the engine's frame loop, run for the given game time. */
    public void run(float seconds) {
        // idleFor advances the looper's clock and runs every task due in that span, frames
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Ends the engine and the game's shared state, as onStop does short of exiting the process;
     * fails if the run logged an error, such as an asset missing.
     */
    public void close() {
        MyAudioEngine.getInstance().releaseAllSounds();
        MyAudioEngine.getInstance().releaseAllEffects();
        // Sounds are released before the director ends, and GameState and the menu manager are
        // reset afterwards, so no state leaks into the next launch.
        CCDirector.sharedDirector().end();
        GameState.resetInstance();
        CCMenuManager.purgeSharedManager();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any log at ERROR or above, ASSERT included, fails the test with its tag and message.
            if (item.type >= Log.ERROR) throw new AssertionError(item.tag + ": " + item.msg);
        }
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
        // A hidden node hides its whole subtree, so visible children of a hidden parent are never
        // found.
        if (node == null || !node.getVisible()) return;
        if (type.isInstance(node)) out.add(type.cast(node));
        // Iterating over a copy keeps the walk valid if a child list changes meanwhile.
        for (CCNode c : new ArrayList<CCNode>(node.getChildren())) collect(c, type, out);
    }

    /** The strings of every visible label on screen. */
    public List<String> labels() {
        List<String> out = new ArrayList<String>();
        for (CCBitmapFontAtlas l : find(CCBitmapFontAtlas.class)) out.add(l.getString().toString());
        return out;
    }

    /** The centre of a node in world (GL) coordinates. */
    public CGPoint centre(CCNode node) {
        CGSize s = node.getContentSize();
        // Takes the centre of the content size in node space and converts it through all the
        // parents' transforms.
        return node.convertToWorldSpace(s.width / 2, s.height / 2);
    }

    /** Taps the centre of a node, through the GL view as a finger would. */
    public void tap(CCNode node) {
        tapAt(centre(node));
    }

    /** Taps a point given in the engine's (GL) coordinates. */
    public void tapAt(CGPoint p) {
        // Android's y runs down from the top and GL's y runs up from the bottom, so on a
        // 320-point-high window GL y 300 becomes 20.
        float y = CCDirector.sharedDirector().winSize().height - p.y;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0));
        run(0.1f);
        // The up event comes 80 ms after the down in event time, and game time runs between them.
        touch(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p.x, y, 0));
        run(0.1f);
    }

    /** A finger moved across the screen in steps of 10 points (GL coordinates). */
    public void drag(float fromX, float fromY, float toX, float toY) {
        float h = CCDirector.sharedDirector().winSize().height;
        // The step count follows the longer axis: a 140-point drag makes 14 moves, and a drag
        // under 10 points makes none, only down and up.
        int steps = (int) (Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 10);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, h - fromY, 0));
        for (int i = 1; i <= steps; i++) {
            float x = fromX + (toX - fromX) * i / steps, y = fromY + (toY - fromY) * i / steps;
            touch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, h - y, 0));
            run(0.02f);
        }
        touch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, h - toY, 0));
        // A full second after release lets any movement that continues after release settle.
        run(1f);
    }

    /** One finger event (down, move or up) at a point given in GL coordinates. */
    public void touch(int action, CGPoint p) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(t, t, action, p.x, CCDirector.sharedDirector().winSize().height - p.y, 0));
    }

    public void touch(MotionEvent e) {
        activity.glSurfaceView.dispatchTouchEvent(e);
    }

    /** Presses and releases a key through the GL view's key listener. */
    public void key(int keyCode) {
        // VIRTUAL_KEYBOARD is the device id used when no particular gamepad is meant.
        key(KeyCharacterMap.VIRTUAL_KEYBOARD, keyCode);
    }

    /** Presses and releases a key from the given input device (a gamepad's device id). */
    public void key(int device, int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Events go through the activity's key listener rather than view dispatch. The seventh
            // constructor argument is the device id, which tells the players' pads apart.
            activity.onKey(activity.glSurfaceView, keyCode, new KeyEvent(0, 0, action, keyCode, 0, 0, device, 0));
            run(0.05f);
        }
    }

    /** One line a node: indentation by depth, class, tag, position, visibility and label text. */
    public static void dump(CCNode node, String indent, StringBuilder out) {
        CGPoint p = node.getPosition();
        out.append(indent).append(node.getClass().getSimpleName()).append(" tag=").append(node.getTag())
                .append(" pos=(").append(Math.round(p.x)).append(',').append(Math.round(p.y)).append(')');
        if (!node.getVisible()) out.append(" hidden");
        if (node instanceof CCBitmapFontAtlas) out.append(" \"").append(((CCBitmapFontAtlas) node).getString()).append('"');
        out.append('\n');
        // Unlike find, dump also walks hidden nodes, marking them, and indents two more spaces per
        // level.
        for (CCNode c : new ArrayList<CCNode>(node.getChildren())) dump(c, indent + "  ", out);
    }
}
