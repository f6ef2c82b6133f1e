// Stand-in for cocos2d-android's CCFadeOut: opacity 255 -> 0 on an RGBA target.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCRGBAProtocol;

/**
 * reverse throws here, while cocos2d-android returns a CCFadeIn.
 */
public class CCFadeOut extends CCIntervalAction {
    protected CCFadeOut(float d) { super(d); }

    public static CCFadeOut action(float d) { return new CCFadeOut(d); }

    @Override
    public CCFadeOut copy() { return new CCFadeOut(duration); }

    @Override
    public void update(float t) { ((CCRGBAProtocol) target).setOpacity((int) (255 * (1 - t))); }
}
