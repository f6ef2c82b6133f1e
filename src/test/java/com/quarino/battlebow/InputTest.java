/*
 * Drives the game with key and joystick events sent through the activity and its GL surface view.
 * The tests then check the player's shoot and touch flags, the pause dialog's menu and the menu
 * manager's selection rules. A GameHarness launches a first run before each test and closes it
 * after. Every event is followed by a short run of game time, so the game has handled the event
 * before the assertion reads its state.
 */
package com.quarino.battlebow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quarino.battlebow.entity.Player;
import com.quarino.battlebow.loadout.LoadoutLayer;
import com.quarino.battlebow.menu.MenuItemWithLabel;

import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuManager;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6-7: keys and gamepad reaching the game, and the menus navigated with D-pad and A/ENTER. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * One harness per test instance; startGame and tearDown wrap each test so no scene carries
     * over into the next.
     */
    private final GameHarness game = new GameHarness();

    /** A first run into wave 1; A closes the introduction and the aiming tutorial. */
    @Before
    public void startGame() throws Exception {
        game.launchPastTutorials();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * Sends one key event straight to the activity's key listener and returns whether it was
     * consumed, which is how the tests tell game keys from keys left to the system; the 0.05 s run
     * lets the game act on it first.
     */
    private boolean press(int keyCode, int action) {
        boolean consumed = game.activity.onKey(game.activity.glSurfaceView, keyCode, new KeyEvent(action, keyCode));
        game.run(0.05f);
        return consumed;
    }

    /**
     * Builds a single-pointer ACTION_MOVE whose pointer x and y carry the stick axes and
     * dispatches it as a generic motion event, then runs 0.05 s of game time.
     */
    private void stick(float x, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        long t = SystemClock.uptimeMillis();
        // The SOURCE_JOYSTICK source marks the event as stick input for the surface view's generic
        // motion handling.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        game.activity.glSurfaceView.dispatchGenericMotionEvent(e);
        game.run(0.05f);
    }

    @Test
    public void keysAndStickReachThePlayer() {
        Player player = game.player1();
        assertNull(game.label("Ranged Combat"));

        // A tilted stick at (0.7, -0.7) sets the touched flag, A alone drives the shoot flag, and
        // a centred stick at (0, 0) clears the touch again.
        stick(0.7f, -0.7f);
        assertTrue(player.isTouched());
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN));
        assertTrue(player.isShootPressed());
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP));
        assertFalse(player.isShootPressed());
        stick(0f, 0f);
        assertFalse(player.isTouched());

        // Volume and back keys are left to the system.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN));
        assertFalse(press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
    }

    @Test
    public void pauseDialogIsNavigatedWithDpadAndEnter() {
        // START opens the pause dialog with Resume preselected; ENTER plus 0.5 s closes it and
        // leaves the one game layer running.
        game.key(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals("Resume", selectedLabel());
        game.key(KeyEvent.KEYCODE_ENTER);
        game.run(0.5f);
        assertNull(game.label("Game Paused"));
        assertEquals(1, game.find(GameLayer.class).size());

        game.key(KeyEvent.KEYCODE_BUTTON_START);
        // DPAD_LEFT moves the selection from Resume to Exit, and confirming it reaches the loadout
        // hub within a second.
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Exit", selectedLabel());
        game.key(KeyEvent.KEYCODE_ENTER);
        game.run(1);
        assertEquals(1, game.find(LoadoutLayer.class).size());
    }

    @Test
    public void menuManagerKeepsTheCurrentMenuWhenMenusLeave() {
        // Four one-item menus get orderHeight 40, 30, 20 and 10, so the list keeps insertion
        // order: m0 first, m3 last.
        CCMenuManager manager = new CCMenuManager();
        CCMenu[] m = new CCMenu[4];
        for (int i = 0; i < 4; i++) {
            m[i] = CCMenu.menu(MenuItemWithLabel.create(CCBitmapFontAtlas.bitmapFontAtlas("M" + i, "GentiumGunnar20.fnt"), null, null));
            m[i].orderHeight = 40 - 10 * i; // kept in this order
            manager.addMenu(m[i]);
        }
        // A menu before the current one leaves: the current one stays selected.
        manager.setCurrentMenu(2);
        // Current index 2 is m2; removing m0 moves it to index 1, and switchMenu(0) must still
        // select m2, not m3, which now sits at index 2.
        manager.removeMenu(m[0]);
        manager.switchMenu(0);
        assertNotNull(m[2].getSelectedItem());
        assertNull(m[3].getSelectedItem());
        // The current menu, first in the list, leaves: the selection wraps to the last menu.
        manager.setCurrentMenu(0);
        manager.removeMenu(m[1]);
        manager.switchMenu(0);
        assertNotNull(m[3].getSelectedItem());
    }

    /** The label of the selected item of the dialog's menu (tag 30). */
    private String selectedLabel() {
        // Finds a menu tagged 30 with a labelled item selected, then the font-atlas label whose
        // parent is that item; returns null while no such dialog is shown.
        for (CCMenu menu : game.find(CCMenu.class)) {
            if (menu.getTag() == 30 && menu.getSelectedItem() instanceof MenuItemWithLabel) {
                for (CCBitmapFontAtlas l : game.find(CCBitmapFontAtlas.class)) {
                    if (l.getParent() == menu.getSelectedItem()) return l.getString().toString();
                }
            }
        }
        return null;
    }
}
