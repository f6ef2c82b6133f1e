// Stand-in for cocos2d-android's CCEaseSineOut: sin(t pi / 2).
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseSineOut extends CCEaseAction {
    protected CCEaseSineOut(CCIntervalAction a) { super(a); }

    public static CCEaseSineOut action(CCIntervalAction a) { return new CCEaseSineOut(a); }

    @Override
    public CCEaseSineOut copy() { return new CCEaseSineOut(other.copy()); }

    @Override
    protected float ease(float t) { return (float) Math.sin(t * Math.PI / 2); }
}
