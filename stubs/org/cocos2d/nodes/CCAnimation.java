// Stand-in for cocos2d-android's org.cocos2d.nodes.CCAnimation: named frames with a delay, played by CCAnimate.
package org.cocos2d.nodes;

import java.util.ArrayList;

public class CCAnimation {
    private final float delay;
    private final ArrayList<CCSpriteFrame> frames;

    private CCAnimation(float delay, ArrayList<CCSpriteFrame> frames) {
        this.delay = delay;
        this.frames = new ArrayList<CCSpriteFrame>(frames);
    }

    /**
     * The name argument is dropped in this stub, while cocos2d-android's CCAnimation keeps it as
     * the animation's name.
     */
    public static CCAnimation animation(String name, float delay, ArrayList<CCSpriteFrame> frames) {
        return new CCAnimation(delay, frames);
    }

    /** Engine-internal, for CCAnimate. */
    public ArrayList<CCSpriteFrame> frames() { return frames; }
    public float delay() { return delay; }
}
