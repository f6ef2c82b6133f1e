// Stand-in for cocos2d-android's CCEaseSineInOut: -(cos(pi t) - 1) / 2.
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineInOut extends CCEaseAction {
    protected CCEaseSineInOut(CCIntervalAction a) { super(a); }

    public static CCEaseSineInOut action(CCIntervalAction a) { return new CCEaseSineInOut(a); }

    @Override
    public CCEaseSineInOut copy() { return new CCEaseSineInOut(other.copy()); }

    @Override
    protected float ease(float t) { return -0.5f * ((float) Math.cos(Math.PI * t) - 1); }
}
