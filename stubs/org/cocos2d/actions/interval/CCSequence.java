// Stand-in for cocos2d-android's CCSequence: runs its actions one after another,
// passing each one's surplus time to the next; an instant action fires when the sequence reaches it.
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCIntervalAction {
    private final CCFiniteTimeAction[] actions;
    private int current;

    protected CCSequence(CCFiniteTimeAction[] a) {
        super(0);
        actions = a;
        for (CCFiniteTimeAction x : a) duration += x.getDuration();
    }

    public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
        CCFiniteTimeAction[] a = new CCFiniteTimeAction[rest.length + 1];
        a[0] = first;
        System.arraycopy(rest, 0, a, 1, rest.length);
        return new CCSequence(a);
    }

    @Override
    public CCSequence copy() {
        CCFiniteTimeAction[] a = new CCFiniteTimeAction[actions.length];
        for (int i = 0; i < a.length; i++) a[i] = actions[i].copy();
        return new CCSequence(a);
    }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        current = 0;
        actions[0].startWithTarget(t);
    }

    @Override
    public void step(float dt) {
        elapsed += dt;
        while (current < actions.length) {
            CCFiniteTimeAction a = actions[current];
            a.step(dt);
            if (!a.isDone()) return;
            dt = a.getElapsed() - a.getDuration();
            a.stop();
            if (++current < actions.length) actions[current].startWithTarget(target);
        }
    }

    @Override
    public boolean isDone() { return current >= actions.length; }

    /**
     * Does nothing here, so an ease action around a sequence, which drives it through update, runs
     * no child; cocos2d-android's update(t) starts, updates and stops the child for fraction t.
     */
    @Override
    public void update(float t) {}

    @Override
    public void stop() {
        if (current < actions.length) actions[current].stop();
    }
}
