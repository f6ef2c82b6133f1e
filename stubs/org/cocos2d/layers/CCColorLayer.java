// Stand-in for cocos2d-android's org.cocos2d.layers.CCColorLayer: a layer with a colour and an
// opacity (stored; nothing is drawn).
package org.cocos2d.layers;

import org.cocos2d.nodes.CCRGBAProtocol;
import org.cocos2d.types.*;

public class CCColorLayer extends CCLayer implements CCRGBAProtocol {
    private final ccColor3B color;
    private int opacity;

    /** Null means transparent black. */
    protected CCColorLayer(ccColor4B color) {
        this.color = color == null ? new ccColor3B(0, 0, 0) : new ccColor3B(color.r, color.g, color.b);
        opacity = color == null ? 0 : color.a;
    }

    public static CCColorLayer node(ccColor4B color) { return new CCColorLayer(color); }

    public static CCColorLayer node(ccColor4B color, float w, float h) {
        CCColorLayer l = new CCColorLayer(color);
        l.setContentSize(CGSize.make(w, h));
        return l;
    }

    public void setColor(ccColor3B c) { color.set(c); }
    public ccColor3B getColor() { return ccColor3B.ccc3(color.r, color.g, color.b); }
    public void setOpacity(int o) { opacity = o; }
    public int getOpacity() { return opacity; }
}
