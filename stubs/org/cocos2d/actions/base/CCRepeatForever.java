// Stand-in for cocos2d-android's CCRepeatForever: restarts its inner action,
// carrying over the surplus time; never done.
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
    private final CCFiniteTimeAction other;

    protected CCRepeatForever(CCFiniteTimeAction a) { other = a; }

    public static CCRepeatForever action(CCFiniteTimeAction a) { return new CCRepeatForever(a); }

    @Override
    public CCRepeatForever copy() { return new CCRepeatForever(other.copy()); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        other.startWithTarget(t);
    }

    @Override
    public void step(float dt) {
        other.step(dt);
        if (other.isDone()) {
            float surplus = other.elapsed - other.duration;
            other.startWithTarget(target);
            if (surplus > 0) other.step(surplus);
        }
    }

    @Override
    public boolean isDone() { return false; }

    @Override
    public void stop() { other.stop(); }
}
