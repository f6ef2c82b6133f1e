// Stand-in for cocos2d-android's org.cocos2d.events.CCTouchDispatcher (engine-internal): queued touches
// are drained each frame, to targeted (menu) handlers first, then to standard layers.
package org.cocos2d.events;

import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import org.cocos2d.layers.CCLayer;

public class CCTouchDispatcher {
    private static final CCTouchDispatcher shared = new CCTouchDispatcher();

    private static class Handler {
        final CCLayer delegate;
        final int priority;
        final boolean swallows;

        Handler(CCLayer delegate, int priority, boolean swallows) {
            this.delegate = delegate;
            this.priority = priority;
            this.swallows = swallows;
        }
    }

    private final ArrayList<Handler> targeted = new ArrayList<Handler>(), standard = new ArrayList<Handler>();
    /** Pointer id → the targeted handler that claimed it in ccTouchesBegan. */
    private final HashMap<Integer, Handler> claims = new HashMap<Integer, Handler>();
    private final ArrayList<MotionEvent> queue = new ArrayList<MotionEvent>();

    public static CCTouchDispatcher sharedDispatcher() { return shared; }

    public synchronized void addTargetedDelegate(CCLayer d, int priority, boolean swallows) {
        removeDelegate(d);
        insert(targeted, new Handler(d, priority, swallows));
    }

    public synchronized void addDelegate(CCLayer d, int priority) {
        removeDelegate(d);
        insert(standard, new Handler(d, priority, false));
    }

    /** Lower priority first; a new handler goes before existing ones of equal priority. */
    private static void insert(ArrayList<Handler> list, Handler h) {
        int i = 0;
        while (i < list.size() && list.get(i).priority < h.priority) i++;
        list.add(i, h);
    }

    public synchronized void removeDelegate(CCLayer d) {
        for (ArrayList<Handler> list : java.util.Arrays.asList(targeted, standard)) {
            for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).delegate == d) list.remove(i);
        }
        claims.values().removeIf(h -> h.delegate == d);
    }

    public synchronized void removeAllDelegates() {
        targeted.clear();
        standard.clear();
        claims.clear();
    }

    public synchronized void queueMotionEvent(MotionEvent e) { queue.add(MotionEvent.obtain(e)); }

    /** Called by CCDirector once per frame on the main looper. */
    public void dispatchQueued() {
        ArrayList<MotionEvent> events;
        synchronized (this) {
            events = new ArrayList<MotionEvent>(queue);
            queue.clear();
        }
        for (MotionEvent e : events) {
            dispatch(e);
            e.recycle();
        }
    }

    private void dispatch(MotionEvent e) {
        int action = e.getActionMasked();
        boolean swallowed = false;
        ArrayList<Handler> targets, others;
        synchronized (this) {
            targets = new ArrayList<Handler>(targeted);
            others = new ArrayList<Handler>(standard);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int id = e.getPointerId(e.getActionIndex());
            for (Handler h : targets) {
                if (h.delegate.ccTouchesBegan(e)) {
                    synchronized (this) {
                        claims.put(id, h);
                    }
                    if (h.swallows) {
                        swallowed = true;
                        break;
                    }
                }
            }
        } else {
            int id = e.getPointerId(action == MotionEvent.ACTION_MOVE ? 0 : e.getActionIndex());
            boolean release = action != MotionEvent.ACTION_MOVE;
            Handler h;
            synchronized (this) {
                h = release ? claims.remove(id) : claims.get(id);
            }
            if (h != null) {
                send(h.delegate, action, e);
                swallowed = h.swallows;
            }
        }
        if (!swallowed) for (Handler h : others) send(h.delegate, action, e);
    }

    private static void send(CCLayer d, int action, MotionEvent e) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                d.ccTouchesBegan(e);
                break;
            case MotionEvent.ACTION_MOVE:
                d.ccTouchesMoved(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                d.ccTouchesEnded(e);
                break;
            case MotionEvent.ACTION_CANCEL:
                d.ccTouchesCancelled(e);
                break;
        }
    }
}
