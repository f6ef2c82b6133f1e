// Stand-in for cocos2d-android's org.cocos2d.nodes.CCTextureCache: one CCTexture2D per asset path,
// sized from the image bounds (BitmapFactory inJustDecodeBounds); nothing is decoded or uploaded.
package org.cocos2d.nodes;

import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import org.cocos2d.config.ccMacros;
import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
    private static final CCTextureCache shared = new CCTextureCache();
    private final HashMap<String, CCTexture2D> textures = new HashMap<String, CCTexture2D>();

    public static CCTextureCache sharedTextureCache() { return shared; }

    /** Null (and an error naming the file) when the asset is missing or not an image. */
    public synchronized CCTexture2D addImage(String path) {
        CCTexture2D t = textures.get(path);
        if (t != null) return t;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = CCDirector.sharedDirector().openAsset(path)) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            ccMacros.CCLOGERROR("CCTextureCache", "Missing image asset: " + path);
            return null;
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            ccMacros.CCLOGERROR("CCTextureCache", "Not an image: " + path);
            return null;
        }
        // Only the bounds are kept; cocos2d-android decodes the whole bitmap to make a GL texture.
        t = new CCTexture2D(o.outWidth, o.outHeight);
        textures.put(path, t);
        return t;
    }
}
