/*
 * Sprite sheet whose texture comes from the shared texture cache and whose draw call wraps the
 * batch in OpenGL alpha testing, switched off again afterwards so later nodes are unaffected.
 */
package com.quarino.battlebow.entity;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;

/** A CCSpriteSheet drawn with alpha testing, so only pixels with alpha above 0.5 are rendered. */

public class AlphaSpriteBatchNode extends CCSpriteSheet
{
	/**
	 * Loads or reuses the cached texture for fileImage and delegates to the texture constructor.
	 */
	protected AlphaSpriteBatchNode(String fileImage, int capacity)
	{
		this(CCTextureCache.sharedTextureCache().addImage(fileImage), capacity);
	}
	protected AlphaSpriteBatchNode(CCTexture2D tex, int capacity)
	{
		super(tex, capacity);
	}
	
	public static AlphaSpriteBatchNode createFromFile(String fileImage)
	{
	    // Without a given capacity, the sheet is created with capacity 29.
	    return new AlphaSpriteBatchNode(fileImage, 29);
    }
	public static AlphaSpriteBatchNode createFromFileWithCapacity(String fileImage, int capacity)
	{
	    return new AlphaSpriteBatchNode(fileImage, capacity);
    }
	
	@Override
	public void draw(GL10 gl)
	{
	   	gl.glEnable(GL10.GL_ALPHA_TEST);
		
		gl.glAlphaFunc(GL10.GL_GREATER, 0.5f);
		
        super.draw(gl);
        
        gl.glDisable(GL10.GL_ALPHA_TEST);
    }
    
    
}
