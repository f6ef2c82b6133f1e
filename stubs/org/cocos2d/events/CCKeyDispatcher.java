// Stand-in for cocos2d-android's org.cocos2d.events.CCKeyDispatcher: queued keys are delivered each
// frame to key-enabled layers (newest first, until one handles it), else to CCMenuManager.
package org.cocos2d.events;

import android.view.KeyEvent;
import java.util.ArrayList;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenuManager;

public class CCKeyDispatcher {
    private static final CCKeyDispatcher shared = new CCKeyDispatcher();
    private final ArrayList<CCLayer> delegates = new ArrayList<CCLayer>();
    private final ArrayList<KeyEvent> queue = new ArrayList<KeyEvent>();

    public static CCKeyDispatcher sharedDispatcher() { return shared; }

    public synchronized void queueMotionEvent(KeyEvent e) { queue.add(new KeyEvent(e)); }

    public synchronized void addDelegate(CCLayer d) {
        delegates.remove(d);
        delegates.add(0, d);
    }

    public synchronized void removeDelegate(CCLayer d) { delegates.remove(d); }
    public synchronized void removeAllDelegates() { delegates.clear(); }

    /** Called by CCDirector once per frame on the main looper. */
    public void dispatchQueued() {
        ArrayList<KeyEvent> events;
        ArrayList<CCLayer> layers;
        synchronized (this) {
            events = new ArrayList<KeyEvent>(queue);
            queue.clear();
        }
        for (KeyEvent e : events) {
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            if (!down && e.getAction() != KeyEvent.ACTION_UP) continue;
            synchronized (this) {
                layers = new ArrayList<CCLayer>(delegates);
            }
            boolean handled = false;
            for (CCLayer l : layers) {
                handled = down ? l.ccKeyDown(e.getKeyCode(), e) : l.ccKeyUp(e.getKeyCode(), e);
                if (handled) break;
            }
            if (!handled) {
                if (down) CCMenuManager.sharedManager().ccKeyDown(e.getKeyCode(), e);
                else CCMenuManager.sharedManager().ccKeyUp(e.getKeyCode(), e);
            }
        }
    }
}
