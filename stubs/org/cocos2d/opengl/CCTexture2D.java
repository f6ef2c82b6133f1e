// Stand-in for cocos2d-android's org.cocos2d.opengl.CCTexture2D: only the image size, read from the
// asset's bounds by CCTextureCache (nothing is uploaded or drawn).
package org.cocos2d.opengl;

import org.cocos2d.types.CGSize;

public class CCTexture2D {
    private final float width, height;

    /** Engine-internal: made by CCTextureCache. */
    public CCTexture2D(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public CGSize getContentSize() { return CGSize.make(width, height); }
}
