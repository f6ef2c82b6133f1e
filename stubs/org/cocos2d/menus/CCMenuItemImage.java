// Stand-in for cocos2d-android's CCMenuItemImage: a CCMenuItemSprite built from image files.
package org.cocos2d.menus;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;

public class CCMenuItemImage extends CCMenuItemSprite {
    protected CCMenuItemImage(CCNode normal, CCNode selected, CCNode disabled, Object target, String selector) {
        super(normal, selected, disabled, target, selector);
    }

    public static CCMenuItemImage item(String normal, String selected, Object target, String selector) {
        return new CCMenuItemImage(CCSprite.sprite(normal), CCSprite.sprite(selected), null, target, selector);
    }
}
