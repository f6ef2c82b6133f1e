// Stand-in for cocos2d-android's CCEaseExponentialIn: 2^(10 (t - 1)), 0 at t = 0.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialIn extends CCEaseAction {
    protected CCEaseExponentialIn(CCIntervalAction a) { super(a); }

    public static CCEaseExponentialIn action(CCIntervalAction a) { return new CCEaseExponentialIn(a); }

    @Override
    public CCEaseExponentialIn copy() { return new CCEaseExponentialIn(other.copy()); }

    @Override
    protected float ease(float t) { return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1)); }
}
