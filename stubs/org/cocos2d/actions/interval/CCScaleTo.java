// Stand-in for cocos2d-android's CCScaleTo: scales the target from its scaleX/Y to a value.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCIntervalAction {
    protected final float scale;
    protected float startX, startY, endX, endY;

    protected CCScaleTo(float d, float s) {
        super(d);
        scale = s;
    }

    public static CCScaleTo action(float d, float s) { return new CCScaleTo(d, s); }

    @Override
    public CCScaleTo copy() { return new CCScaleTo(duration, scale); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        startX = t.getScaleX();
        startY = t.getScaleY();
        endX = endY = scale;
    }

    @Override
    public void update(float t) {
        target.setScaleX(startX + (endX - startX) * t);
        target.setScaleY(startY + (endY - startY) * t);
    }
}
