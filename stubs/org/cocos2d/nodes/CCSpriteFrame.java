// Stand-in for cocos2d-android's org.cocos2d.nodes.CCSpriteFrame: a texture and a rect in it.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.*;

public class CCSpriteFrame {
    private final CCTexture2D texture;
    private final CGRect rect;
    private final boolean rotated;

    /**
     * No offset or original size is stored, unlike cocos2d-android's sprite frames.
     */
    CCSpriteFrame(CCTexture2D texture, CGRect rect, boolean rotated) {
        this.texture = texture;
        this.rect = rect;
        this.rotated = rotated;
    }

    public CGRect getRect() { return CGRect.make(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height); }
    public boolean getRotated() { return rotated; }
    public CCTexture2D getTexture() { return texture; }
}
