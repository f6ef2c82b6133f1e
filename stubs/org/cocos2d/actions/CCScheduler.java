// Stand-in for cocos2d-android's org.cocos2d.actions.CCScheduler: timers calling public `x(float dt)`
// selectors by name, ticked by CCDirector's frame loop.
package org.cocos2d.actions;

import java.util.ArrayList;
import org.cocos2d.utils.CCReflect;

public class CCScheduler {
    private static final CCScheduler shared = new CCScheduler();

    private static class Timer {
        final Object target;
        final String selector;
        float interval, elapsed;
        boolean paused, dead;

        Timer(Object target, String selector) {
            this.target = target;
            this.selector = selector;
        }
    }

    private final ArrayList<Timer> timers = new ArrayList<Timer>();

    public static CCScheduler sharedScheduler() { return shared; }

    /** Re-scheduling a (target, selector) pair only updates its interval. */
    public synchronized void schedule(String selector, Object target, float interval, boolean paused) {
        for (Timer t : timers) {
            if (t.target == target && t.selector.equals(selector)) {
                t.interval = interval;
                return;
            }
        }
        Timer t = new Timer(target, selector);
        t.interval = interval;
        t.paused = paused;
        timers.add(t);
    }

    public synchronized void unschedule(String selector, Object target) {
        for (int i = timers.size() - 1; i >= 0; i--) {
            Timer t = timers.get(i);
            if (t.target == target && t.selector.equals(selector)) {
                t.dead = true;
                timers.remove(i);
            }
        }
    }

    public synchronized void unscheduleAllSelectors(Object target) {
        for (int i = timers.size() - 1; i >= 0; i--) {
            if (timers.get(i).target == target) timers.remove(i).dead = true;
        }
    }

    public synchronized void pause(Object target) { setPaused(target, true); }
    public synchronized void resume(Object target) { setPaused(target, false); }

    private void setPaused(Object target, boolean paused) {
        for (Timer t : timers) if (t.target == target) t.paused = paused;
    }

    /** One frame: the action manager, then every unpaused timer that is due. */
    public void tick(float dt) {
        CCActionManager.sharedManager().tick(dt);
        ArrayList<Timer> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Timer>(timers);
        }
        for (Timer t : snapshot) {
            if (t.dead || t.paused) continue;
            // No time scale is applied to dt here, unlike cocos2d-android's scheduler, which
            // multiplies dt by its timeScale.
            float arg = dt;
            if (t.interval > 0) {
                t.elapsed += dt;
                if (t.elapsed < t.interval) continue;
                arg = t.elapsed;
                t.elapsed = 0;
            }
            CCReflect.invoke(t.target, t.selector, float.class, arg);
        }
    }
}
