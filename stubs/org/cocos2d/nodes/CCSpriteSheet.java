// Stand-in for cocos2d-android's org.cocos2d.nodes.CCSpriteSheet (batch node): a plain container
// that keeps its texture; nothing is batched or drawn.
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;

public class CCSpriteSheet extends CCNode {
    private final CCTexture2D texture;

    /**
     * The capacity is ignored; cocos2d-android sizes the sheet's texture atlas by it.
     */
    protected CCSpriteSheet(CCTexture2D tex, int capacity) { texture = tex; }

    public static CCSpriteSheet spriteSheet(String fileImage) {
        return new CCSpriteSheet(CCTextureCache.sharedTextureCache().addImage(fileImage), 29);
    }
}
