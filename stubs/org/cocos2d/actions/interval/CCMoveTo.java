// Stand-in for cocos2d-android's CCMoveTo: moves the target from its position to a point.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveTo extends CCIntervalAction {
    private final CGPoint end;
    private CGPoint start;

    protected CCMoveTo(float d, CGPoint p) {
        super(d);
        end = CGPoint.ccp(p.x, p.y);
    }

    public static CCMoveTo action(float d, CGPoint p) { return new CCMoveTo(d, p); }

    @Override
    public CCMoveTo copy() { return new CCMoveTo(duration, end); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        start = t.getPosition();
    }

    @Override
    public void update(float t) {
        target.setPosition(CGPoint.ccp(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t));
    }
}
