// Stand-in for cocos2d-android's CCFadeIn: opacity 0 -> 255 on an RGBA target.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCRGBAProtocol;

/**
 * reverse throws here, while cocos2d-android returns a CCFadeOut.
 */
public class CCFadeIn extends CCIntervalAction {
    protected CCFadeIn(float d) { super(d); }

    public static CCFadeIn action(float d) { return new CCFadeIn(d); }

    @Override
    public CCFadeIn copy() { return new CCFadeIn(duration); }

    @Override
    public void update(float t) { ((CCRGBAProtocol) target).setOpacity((int) (255 * t)); }
}
