// Stand-in for cocos2d-android's org.cocos2d.actions.CCActionManager: runs each node's actions,
// paused per target, ticked from CCScheduler.tick.
package org.cocos2d.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.nodes.CCNode;

public class CCActionManager {
    private static final CCActionManager shared = new CCActionManager();

    private static class Entry {
        final ArrayList<CCAction> actions = new ArrayList<CCAction>();
        boolean paused;
    }

    private final LinkedHashMap<CCNode, Entry> targets = new LinkedHashMap<CCNode, Entry>();

    public static CCActionManager sharedManager() { return shared; }

    public void addAction(CCAction a, CCNode target, boolean paused) {
        synchronized (this) {
            Entry e = targets.get(target);
            if (e == null) targets.put(target, e = new Entry());
            // Unlike cocos2d-android, where paused applies only when a target gets its first
            // entry, an existing target's paused state is overwritten here.
            e.paused = paused;
            // A duplicate is skipped here yet restarted below; cocos2d-android asserts that the
            // action is not already running.
            if (!e.actions.contains(a)) e.actions.add(a);
        }
        a.startWithTarget(target);
    }

    public synchronized void removeAction(CCAction a) {
        for (Entry e : targets.values()) e.actions.remove(a);
    }

    public synchronized void removeActionByTag(int tag, CCNode target) {
        Entry e = targets.get(target);
        if (e == null) return;
        for (CCAction a : e.actions) {
            if (a.getTag() == tag) {
                e.actions.remove(a);
                return;
            }
        }
    }

    public synchronized void removeAllActions(CCNode target) {
        Entry e = targets.remove(target);
        if (e != null) e.actions.clear();
    }

    public synchronized void pause(CCNode target) {
        Entry e = targets.get(target);
        if (e != null) e.paused = true;
    }

    public synchronized void resume(CCNode target) {
        Entry e = targets.get(target);
        if (e != null) e.paused = false;
    }

    /** Steps a snapshot, so a step may remove or clean up its node, or add actions. */
    void tick(float dt) {
        ArrayList<Entry> entries;
        synchronized (this) {
            for (Iterator<Map.Entry<CCNode, Entry>> it = targets.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue().actions.isEmpty()) it.remove();
            }
            entries = new ArrayList<Entry>(targets.values());
        }
        for (Entry e : entries) {
            ArrayList<CCAction> actions;
            synchronized (this) {
                actions = new ArrayList<CCAction>(e.actions);
            }
            for (CCAction a : actions) {
                synchronized (this) {
                    if (e.paused || !e.actions.contains(a)) continue;
                }
                a.step(dt);
                if (a.isDone()) {
                    a.stop();
                    synchronized (this) {
                        e.actions.remove(a);
                    }
                }
            }
        }
    }
}
