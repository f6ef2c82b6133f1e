// Stand-in for cocos2d-android's CCAnimate: shows an animation's frames on a CCSprite through setDisplayFrame.
package org.cocos2d.actions.interval;

import java.util.List;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;

public class CCAnimate extends CCIntervalAction {
    private final CCAnimation animation;
    private final boolean restoreOriginalFrame;
    private CCSpriteFrame original;
    private int shown;

    protected CCAnimate(CCAnimation anim, boolean restore) {
        super(anim.frames().size() * anim.delay());
        animation = anim;
        restoreOriginalFrame = restore;
    }

    public static CCAnimate action(CCAnimation anim, boolean restoreOriginalFrame) {
        return new CCAnimate(anim, restoreOriginalFrame);
    }

    @Override
    public CCAnimate copy() { return new CCAnimate(animation, restoreOriginalFrame); }

    @Override
    public void startWithTarget(CCNode t) {
        super.startWithTarget(t);
        original = ((CCSprite) t).displayedFrame();
        shown = -1;
    }

    @Override
    public void update(float t) {
        List<CCSpriteFrame> frames = animation.frames();
        int i = Math.min(frames.size() - 1, (int) (t * frames.size()));
        if (i != shown && i >= 0) {
            shown = i;
            ((CCSprite) target).setDisplayFrame(frames.get(i));
        }
    }

    @Override
    public void stop() {
        if (restoreOriginalFrame) ((CCSprite) target).setDisplayFrame(original);
    }
}
