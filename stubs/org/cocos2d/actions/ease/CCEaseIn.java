// Stand-in for cocos2d-android's CCEaseIn: t^rate; reverse eases the reversed
// inner action with 1/rate.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseIn extends CCEaseAction {
    private final float rate;

    protected CCEaseIn(CCIntervalAction a, float r) {
        super(a);
        rate = r;
    }

    public static CCEaseIn action(CCIntervalAction a, float rate) { return new CCEaseIn(a, rate); }

    @Override
    public CCEaseIn copy() { return new CCEaseIn(other.copy(), rate); }

    @Override
    public CCEaseIn reverse() { return new CCEaseIn((CCIntervalAction) other.reverse(), 1 / rate); }

    @Override
    protected float ease(float t) { return (float) Math.pow(t, rate); }
}
