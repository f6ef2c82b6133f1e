// Stand-in for cocos2d-android's CCScaleBy: scales the target by a factor; reverse scales by its inverse.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleBy extends CCScaleTo {
    protected CCScaleBy(float d, float s) { super(d, s); }

    public static CCScaleBy action(float d, float s) { return new CCScaleBy(d, s); }

    @Override
    public CCScaleBy copy() { return new CCScaleBy(duration, scale); }

    @Override
    public CCScaleBy reverse() { return new CCScaleBy(duration, 1 / scale); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        endX = startX * scale;
        endY = startY * scale;
    }
}
