// Stand-in for cocos2d-android's org.cocos2d.events.CCControllerDispatcher: queued generic motion is
// delivered each frame to controller-enabled layers, newest first, until one handles it.
package org.cocos2d.events;

import android.view.MotionEvent;
import java.util.ArrayList;
import org.cocos2d.protocols.CCControllerDelegateProtocol;

public class CCControllerDispatcher {
    private static final CCControllerDispatcher shared = new CCControllerDispatcher();
    private final ArrayList<CCControllerDelegateProtocol> delegates = new ArrayList<CCControllerDelegateProtocol>();
    private final ArrayList<MotionEvent> queue = new ArrayList<MotionEvent>();

    public static CCControllerDispatcher sharedDispatcher() { return shared; }

    public synchronized void queueMotionEvent(MotionEvent e) { queue.add(MotionEvent.obtain(e)); }

    public synchronized void addDelegate(CCControllerDelegateProtocol d) {
        delegates.remove(d);
        delegates.add(0, d);
    }

    public synchronized void removeDelegate(CCControllerDelegateProtocol d) { delegates.remove(d); }
    public synchronized void removeAllDelegates() { delegates.clear(); }

    /** Called by CCDirector once per frame on the main looper. */
    public void dispatchQueued() {
        ArrayList<MotionEvent> events;
        ArrayList<CCControllerDelegateProtocol> targets;
        synchronized (this) {
            events = new ArrayList<MotionEvent>(queue);
            queue.clear();
        }
        for (MotionEvent e : events) {
            synchronized (this) {
                targets = new ArrayList<CCControllerDelegateProtocol>(delegates);
            }
            for (CCControllerDelegateProtocol d : targets) if (d.ccGenericMotion(e)) break;
            e.recycle();
        }
    }
}
