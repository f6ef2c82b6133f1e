// Stand-in for cocos2d-android's CCRotateBy: rotates the target by an angle in degrees.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

/**
 * reverse throws here, unlike cocos2d-android, where it rotates by -angle.
 */
public class CCRotateBy extends CCIntervalAction {
    private final float angle;
    private float start;

    protected CCRotateBy(float d, float a) {
        super(d);
        angle = a;
    }

    public static CCRotateBy action(float d, float angle) { return new CCRotateBy(d, angle); }

    @Override
    public CCRotateBy copy() { return new CCRotateBy(duration, angle); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        start = t.getRotation();
    }

    @Override
    public void update(float t) { target.setRotation(start + angle * t); }
}
