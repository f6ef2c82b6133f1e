// Stand-in for cocos2d-android's CCMenuItemSprite: shows its normal, selected or
// disabled image (children at (0,0), anchor (0,0)); colour and opacity apply to all images.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCRGBAProtocol;
import org.cocos2d.types.ccColor3B;

public class CCMenuItemSprite extends CCMenuItem implements CCRGBAProtocol {
    private final CCNode normalImage, selectedImage, disabledImage;
    private final ccColor3B color = ccColor3B.ccc3(255, 255, 255);
    private int opacity = 255;

    protected CCMenuItemSprite(CCNode normal, CCNode selected, CCNode disabled, Object target, String selector) {
        super(target, selector);
        normalImage = normal;
        selectedImage = selected;
        disabledImage = disabled;
        for (CCNode n : new CCNode[] {normal, selected, disabled}) {
            if (n != null && n.getParent() != this) {
                n.setAnchorPoint(0, 0);
                n.setPosition(0, 0);
                addChild(n);
            }
        }
        if (normal != null) setContentSize(normal.getContentSize());
        showImage();
    }

    public static CCMenuItemSprite item(CCNode normal) { return item(normal, null, null, null); }

    public static CCMenuItemSprite item(CCNode normal, CCNode selected) { return item(normal, selected, null, null); }

    public static CCMenuItemSprite item(CCNode normal, CCNode selected, Object target, String selector) {
        return new CCMenuItemSprite(normal, selected, null, target, selector);
    }

    public CCNode getNormalImage() { return normalImage; }

    public CCNode getSelectedImage() { return selectedImage; }

    private void showImage() {
        CCNode shown = !isEnabled() && disabledImage != null ? disabledImage
                : isSelected && selectedImage != null ? selectedImage : normalImage;
        for (CCNode n : new CCNode[] {normalImage, selectedImage, disabledImage}) {
            if (n != null) n.setVisible(n == shown);
        }
    }

    @Override
    public void selected() {
        super.selected();
        showImage();
    }

    @Override
    public void unselected() {
        super.unselected();
        showImage();
    }

    @Override
    public void setIsEnabled(boolean b) {
        super.setIsEnabled(b);
        showImage();
    }

    public void setColor(ccColor3B c) {
        color.set(c);
        for (CCNode n : new CCNode[] {normalImage, selectedImage, disabledImage}) {
            if (n instanceof CCRGBAProtocol) ((CCRGBAProtocol) n).setColor(c);
        }
    }

    public ccColor3B getColor() { return ccColor3B.ccc3(color.r, color.g, color.b); }

    public void setOpacity(int o) {
        opacity = o;
        for (CCNode n : new CCNode[] {normalImage, selectedImage, disabledImage}) {
            if (n instanceof CCRGBAProtocol) ((CCRGBAProtocol) n).setOpacity(o);
        }
    }

    public int getOpacity() { return opacity; }
}
