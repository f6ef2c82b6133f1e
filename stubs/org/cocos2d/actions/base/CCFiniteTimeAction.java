// Stand-in for cocos2d-android's CCFiniteTimeAction: an action with a duration;
// step advances the elapsed time and calls update(t) with t = clamp(elapsed/duration).
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCFiniteTimeAction extends CCAction {
    protected float duration;
    protected float elapsed;

    protected CCFiniteTimeAction(float d) { duration = d; }

    public float getDuration() { return duration; }

    public float getElapsed() { return elapsed; }

    @Override
    public abstract CCFiniteTimeAction copy();

    public CCFiniteTimeAction reverse() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no reverse");
    }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        elapsed = 0;
    }

    @Override
    public void step(float dt) {
        // Counts dt even on the first step, unlike cocos2d-android, whose interval actions treat
        // that tick as elapsed 0.
        elapsed += dt;
        update(duration <= 0 ? 1 : Math.min(1, elapsed / duration));
    }

    @Override
    public boolean isDone() { return elapsed >= duration; }

    /** Applies the action at fraction t (0..1) of its duration. */
    public abstract void update(float t);
}
