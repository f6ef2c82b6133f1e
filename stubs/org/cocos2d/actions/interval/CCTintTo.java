// Stand-in for cocos2d-android's CCTintTo: colour from the current one to a given one on an RGBA target.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

public class CCTintTo extends CCIntervalAction {
    private final ccColor3B to;
    private ccColor3B from;

    protected CCTintTo(float d, ccColor3B c) {
        super(d);
        to = ccColor3B.ccc3(c.r, c.g, c.b);
    }

    public static CCTintTo action(float d, ccColor3B c) { return new CCTintTo(d, c); }

    @Override
    public CCTintTo copy() { return new CCTintTo(duration, to); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        from = ((CCRGBAProtocol) t).getColor();
    }

    @Override
    public void update(float t) {
        ((CCRGBAProtocol) target).setColor(ccColor3B.ccc3((int) (from.r + (to.r - from.r) * t),
                (int) (from.g + (to.g - from.g) * t), (int) (from.b + (to.b - from.b) * t)));
    }
}
