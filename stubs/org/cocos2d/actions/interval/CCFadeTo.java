// Stand-in for cocos2d-android's CCFadeTo: opacity from the current value to a given one on an RGBA target.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCRGBAProtocol;

public class CCFadeTo extends CCIntervalAction {
    private final int to;
    private int from;

    protected CCFadeTo(float d, int opacity) {
        super(d);
        to = opacity;
    }

    public static CCFadeTo action(float d, int opacity) { return new CCFadeTo(d, opacity); }

    @Override
    public CCFadeTo copy() { return new CCFadeTo(duration, to); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        from = ((CCRGBAProtocol) t).getOpacity();
    }

    @Override
    public void update(float t) { ((CCRGBAProtocol) target).setOpacity((int) (from + (to - from) * t)); }
}
