// Stand-in for cocos2d-android's org.cocos2d.types.ccColor4F (particle colours, stored only).
package org.cocos2d.types;

public class ccColor4F {
    public float r, g, b, a;

    public ccColor4F() {}
}
