// Engine-internal interface of the cocos2d-android stand-in: nodes with a colour and an opacity
// (CCSprite, CCBitmapFontAtlas, CCColorLayer, CCMenuItemSprite), for fade and tint actions.
package org.cocos2d.nodes;

import org.cocos2d.types.ccColor3B;

/**
 * Has no opacity-modifies-RGB methods, which cocos2d-android's CCRGBAProtocol also declares.
 */
public interface CCRGBAProtocol {
    void setColor(ccColor3B color);
    ccColor3B getColor();
    void setOpacity(int opacity);
    int getOpacity();
}
