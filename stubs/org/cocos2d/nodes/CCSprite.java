// Stand-in for cocos2d-android's org.cocos2d.nodes.CCSprite: a node showing a texture rect or a
// sprite frame; sizes come from the texture/frame, nothing is drawn.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.*;

public class CCSprite extends CCNode implements CCRGBAProtocol {
    protected boolean rectRotated_;
    private CCTexture2D texture;
    private CCSpriteFrame frame;
    private boolean flipX, flipY;
    private final ccColor3B color = new ccColor3B(255, 255, 255);
    private int opacity = 255;
    private ccBlendFunc blendFunc;

    public CCSprite() { setAnchorPoint(0.5f, 0.5f); }

    public static CCSprite sprite(String filename) {
        return sprite(CCTextureCache.sharedTextureCache().addImage(filename));
    }

    public static CCSprite sprite(String frameName, boolean isFrame) {
        CCSprite s = new CCSprite();
        s.init(CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(frameName));
        return s;
    }

    /** A null texture (a missing image, already logged) gives an empty sprite. */
    public static CCSprite sprite(CCTexture2D tex) {
        CCSprite s = new CCSprite();
        CGSize size = tex == null ? CGSize.zero() : tex.getContentSize();
        s.init(tex, CGRect.make(0, 0, size.width, size.height));
        return s;
    }

    protected void init(CCTexture2D tex, CGRect rect) {
        texture = tex;
        setTextureRect(rect);
    }

    protected void init(CCSpriteFrame frame) { setDisplayFrame(frame); }

    public void setTexture(CCTexture2D t) { texture = t; }
    public CCTexture2D getTexture() { return texture; }
    /**
     * Only the content size follows the rect. cocos2d-android's CCSprite also derives texture
     * coordinates and vertices from it, and its flips change those coordinates; none of that is
     * kept here.
     */
    public void setTextureRect(CGRect r) { setContentSize(r.size); }

    public void setDisplayFrame(CCSpriteFrame f) {
        frame = f;
        texture = f.getTexture();
        rectRotated_ = f.getRotated();
        setTextureRect(f.getRect());
    }

    public CCSpriteFrame displayedFrame() { return frame; }
    public void setFlipX(boolean b) { flipX = b; }
    public void setFlipY(boolean b) { flipY = b; }
    public boolean getFlipX() { return flipX; }
    public void setColor(ccColor3B c) { color.set(c); }
    public ccColor3B getColor() { return ccColor3B.ccc3(color.r, color.g, color.b); }
    public void setOpacity(int o) { opacity = o; }
    public int getOpacity() { return opacity; }
    public void setBlendFunc(ccBlendFunc b) { blendFunc = b; }
}
