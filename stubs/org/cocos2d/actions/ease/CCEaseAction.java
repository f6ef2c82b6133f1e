// Stand-in for cocos2d-android's CCEaseAction: runs an inner interval action with
// its time fraction passed through an easing curve.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public abstract class CCEaseAction extends CCIntervalAction {
    protected final CCIntervalAction other;

    protected CCEaseAction(CCIntervalAction a) {
        super(a.getDuration());
        other = a;
    }

    protected abstract float ease(float t);

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        other.startWithTarget(t);
    }

    @Override
    public void update(float t) { other.update(ease(t)); }

    @Override
    public void stop() { other.stop(); }
}
