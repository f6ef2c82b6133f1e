// Stand-in for cocos2d-android's CCMoveBy: moves the target by a delta; reverse moves back.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;

public class CCMoveBy extends CCIntervalAction {
    private final CGPoint delta;
    private CGPoint start;

    protected CCMoveBy(float d, CGPoint p) {
        super(d);
        delta = CGPoint.ccp(p.x, p.y);
    }

    public static CCMoveBy action(float d, CGPoint p) { return new CCMoveBy(d, p); }

    @Override
    public CCMoveBy copy() { return new CCMoveBy(duration, delta); }

    @Override
    public CCMoveBy reverse() { return new CCMoveBy(duration, CGPoint.ccp(-delta.x, -delta.y)); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        start = t.getPosition();
    }

    @Override
    public void update(float t) { target.setPosition(CGPoint.ccp(start.x + delta.x * t, start.y + delta.y * t)); }
}
